package ru.evrania.sad;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches the app's launcher activity under Robolectric, with the portal
 * stand-in running, and prints what the screen loaded. Not a test; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends PortalTestCase {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        WebView view = (WebView) shadowOf(activity).getContentView();
        System.out.println("MainActivity loaded " + shadowOf(view).getLastLoadedUrl());
    }
}

package ru.evrania.sad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PortalTestCase {
    @Test
    public void launcherLoadsPortal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage("ru.evrania.sad")).setup().get();
        WebView view = (WebView) shadowOf(activity).getContentView();
        assertEquals("https://garden-portal.example", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
    }

    @Test
    public void urlPolicyTrustsThePortalHostsOverHttpsOnly() {
        assertTrue(UrlPolicy.trusted("https://garden-portal.example/garden"));
        assertTrue(UrlPolicy.trusted("https://app.example:443/messages/1"));
        assertFalse(UrlPolicy.trusted("https://example.org/"));
        assertFalse(UrlPolicy.trusted("http://garden-portal.example/"));
        assertFalse(UrlPolicy.trusted("https://app.example:8443/"));
        assertFalse(UrlPolicy.trusted(null));
    }
}

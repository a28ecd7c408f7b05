/*
 * Drives MainActivity under Robolectric on PortalTestCase's setup, covering launch, link routing,
 * the upload chooser with camera output, the guide download and save, and UrlPolicy. Clicks are
 * simulated by calling the installed WebViewClient with a mocked request, and activity results are
 * fed back with receiveResult. Work queued on PushController.IO is flushed with idle before the
 * assertions that depend on it.
 */
package ru.evrania.sad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.mockito.MockedStatic;
import org.robolectric.shadows.ShadowToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PortalTestCase {
    @Test
    public void launcherLoadsPortal() {
        // The launcher intent must load the portal origin with scripts and DOM storage on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage("ru.evrania.sad")).setup().get();
        WebView view = (WebView) shadowOf(activity).getContentView();
        assertEquals("https://garden-portal.example", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
    }

    private MainActivity start() {
        // Starts the activity with a default intent and brings it to the resumed state.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns shouldOverrideUrlLoading's answer. False means the view loads the URL itself, and
     * true means the activity handled it.
     */
    private static boolean click(WebView view, String url) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void trustedLinksStayInTheViewOthersGoToTheSystem() {
        MainActivity activity = start();
        WebView view = (WebView) shadowOf(activity).getContentView();
        // An app.example link stays in the view and starts nothing.
        assertFalse(click(view, "https://app.example/messages/12"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A foreign host, plain http and a non-default port must each start an ACTION_VIEW intent
        // carrying the same URL.
        for (String url : new String[] { "https://example.org/", "http://app.example/", "https://app.example:8443/" }) {
            assertTrue(click(view, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
    }

    @Test
    public void fileChooserOffersPickerAndCameraAndReturnsTheResult() throws Exception {
        MainActivity activity = start();
        WebView view = (WebView) shadowOf(activity).getContentView();
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        AtomicReference<Uri[]> result = new AtomicReference<>();
        ValueCallback<Uri[]> callback = result::set;

        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params));
        // The chooser wraps the page's GET_CONTENT intent and lists the camera as its first
        // initial intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output must be a 36-character lowercase hex-and-dash name with .jpg under
        // the app's authority, with read and write grants.
        assertTrue(photo.toString().matches("content://ru\\.evrania\\.sad\\.files/[a-f0-9-]{36}\\.jpg"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, camera.getFlags());
        // The camera writes the photo through CaptureProvider.
        try (OutputStream output = app.getContentResolver().openOutputStream(photo, "w")) {
            output.write(new byte[] { 1, 2, 3 });
        }
        // The columns come back as display name, then size. Three bytes were written, so size is
        // 3.
        try (Cursor cursor = app.getContentResolver().query(photo, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(photo.getLastPathSegment(), cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        // RESULT_OK with no data takes the camera branch and hands the page the capture URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { photo }, result.get());

        Uri picked = Uri.parse("content://media/external/images/1");
        // A second chooser on the same callback, where the picked URI must come back through
        // parseResult.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // parseResult belongs to Chromium's WebView provider, which Robolectric lacks: stood in for here.
        try (MockedStatic<WebChromeClient.FileChooserParams> chromium = mockStatic(WebChromeClient.FileChooserParams.class)) {
            // The mock answers with the result intent's data URI as a one-element array.
            chromium.when(() -> WebChromeClient.FileChooserParams.parseResult(anyInt(), any()))
                    .thenAnswer(call -> new Uri[] { ((Intent) call.getArgument(1)).getData() });
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        }
        assertArrayEquals(new Uri[] { picked }, result.get());

        // A cancelled third chooser must set the callback's value to null, replacing the picked
        // URI.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(result.get());
    }

    @Test
    public void gardenGuideIsSavedWhereTheMemberChooses() throws Exception {
        // The session cookie is set before launch so that fetchGuide can send it.
        CookieManager.getInstance().setCookie("https://garden-portal.example", portal.cookie);
        MainActivity activity = start();
        WebView view = (WebView) shadowOf(activity).getContentView();
        assertTrue(click(view, GardenGuide.URL_STRING));
        // Flushing IO runs the fetch, and idling the main looper lets the posted picker start.
        idle(PushController.IO);
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/pdf", create.getType());
        assertEquals(GardenGuide.FILE_NAME, create.getStringExtra(Intent.EXTRA_TITLE));

        // A file: URI in the app's files directory serves as the chosen document.
        File destination = new File(app.getFilesDir(), "chosen.pdf");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        idle(PushController.IO);
        assertArrayEquals(portal.guide, Files.readAllBytes(destination.toPath()));
        assertEquals("Файл сохранён", ShadowToast.getTextOfLatestToast());
        // Files named with the garden-guide- prefix must be gone from the cache after the save.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("garden-guide-")).length);
        // The guide link never loaded in the view, so the last URL is still the portal origin.
        assertEquals("https://garden-portal.example", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void gardenGuideWithoutTheSessionFails() {
        MainActivity activity = start();
        // With no cookie the fetch fails, so no picker starts and the failure toast shows.
        assertTrue(click((WebView) shadowOf(activity).getContentView(), GardenGuide.URL_STRING));
        idle(PushController.IO);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("Не удалось сохранить файл", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlPolicyTrustsThePortalHostsOverHttpsOnly() {
        // Port 443 counts as the default, and null returns false instead of throwing.
        assertTrue(UrlPolicy.trusted("https://garden-portal.example/garden"));
        assertTrue(UrlPolicy.trusted("https://app.example:443/messages/1"));
        assertFalse(UrlPolicy.trusted("https://example.org/"));
        assertFalse(UrlPolicy.trusted("http://garden-portal.example/"));
        assertFalse(UrlPolicy.trusted("https://app.example:8443/"));
        assertFalse(UrlPolicy.trusted(null));
    }
}

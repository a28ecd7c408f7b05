/*
 * Hosts the portal in a WebView created in code and routes its navigation, uploads and guide
 * downloads. Link clicks pass through shouldOverrideUrlLoading: the guide URL starts a fetch on
 * PushController.IO, links UrlPolicy.trusted accepts load in place, and the rest go to the system.
 * File inputs open a chooser that also offers the camera, with fileCallback and capture held until
 * onActivityResult answers the page. The fetched guide waits in guide while the user picks a
 * destination, then is copied off the UI thread and deleted. Launch and new intents go to
 * PushController.open.
 */
package ru.evrania.sad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import ru.syvano.SelfUpdate;

/**
 * The portal in a WebView built in code. Trusted links stay in the view, the garden guide is saved
 * to a document the user picks, and any other link goes to the system.
 */
public class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell the upload
     * chooser from the guide save, so the two must differ.
     */
    private static final int CHOOSE_FILE = 71;
    private static final int SAVE_GUIDE = 72;

    private WebView webView;
    private PushController push;
    /**
     * The page's pending upload callback, answered in onActivityResult or with null when a newer
     * chooser replaces it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Output URI handed to the camera, and returned to the page when the chooser succeeds without
     * picked data.
     */
    private Uri capture;
    /**
     * Cached guide file waiting for a destination. It is cleared as soon as the SAVE_GUIDE result
     * arrives.
     */
    private File guide;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The guide link must match as an exact string, so a variant with a query or
                // fragment falls through to the URL policy instead of being fetched.
                if (GardenGuide.URL_STRING.equals(url)) {
                    fetchGuide();
                    return true;
                }
                if (UrlPolicy.trusted(url)) {
                    // False lets the WebView load the link itself.
                    return false;
                }
                // Other URLs go to the system viewer. True is returned even when no app opens
                // them, so the view never loads them.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser left open without a result is cancelled, so the page can ask again.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                // Each chooser gets a new random JPEG name under the app's own authority, so
                // photos from separate uploads don't share a file.
                capture = Uri.parse("content://ru.evrania.sad.files/" + UUID.randomUUID() + ".jpg");
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, capture)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The page's own picker intent is wrapped in a chooser with the camera as an extra
                // choice, and the answer returns under CHOOSE_FILE.
                startActivityForResult(Intent.createChooser(params.createIntent(), null)
                        .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera }), CHOOSE_FILE);
                return true;
            }
        });
        setContentView(webView);
        push = new PushController(this, webView);
        webView.loadUrl(PushController.ORIGIN);
        push.open(getIntent());
    }

    private void fetchGuide() {
        // The session cookie is read here before the work moves to PushController.IO, where
        // GardenGuide.fetch sends it with the request.
        String cookie = CookieManager.getInstance().getCookie(GardenGuide.URL_STRING);
        PushController.IO.execute(() -> {
            try {
                File file = GardenGuide.fetch(getCacheDir(), cookie);
                // Control returns to the UI thread before guide is set and the document picker
                // starts.
                runOnUiThread(() -> {
                    guide = file;
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
                            .putExtra(Intent.EXTRA_TITLE, GardenGuide.FILE_NAME), SAVE_GUIDE);
                });
            } catch (IOException error) {
                // A failed fetch shows only the failure toast. No picker opens and guide is left
                // unchanged.
                runOnUiThread(() -> toast(false));
            }
        });
    }

    private void toast(boolean saved) {
        Toast.makeText(this, saved ? "Файл сохранён" : "Не удалось сохранить файл", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check ignores a result for a chooser that was already answered or replaced.
        if (requestCode == CHOOSE_FILE && fileCallback != null) {
            // A picked file comes back as the picker's result; a camera result carries no data.
            boolean picked = data != null && (data.getData() != null || data.getClipData() != null);
            fileCallback.onReceiveValue(resultCode != RESULT_OK ? null : picked
                    ? WebChromeClient.FileChooserParams.parseResult(resultCode, data) : new Uri[] { capture });
            fileCallback = null;
        } else if (requestCode == SAVE_GUIDE && guide != null) {
            // guide is cleared before the copy starts, so a repeated result for the same request
            // finds nothing to save.
            File source = guide;
            guide = null;
            Uri destination = resultCode == RESULT_OK && data != null ? data.getData() : null;
            // A cancelled picker, or one with no URI, discards the cached PDF at once.
            if (destination == null) {
                source.delete();
                return;
            }
            PushController.IO.execute(() -> {
                boolean saved = false;
                try {
                    GardenGuide.save(getContentResolver(), destination, source);
                    saved = true;
                } catch (IOException ignored) {
                }
                // The cached copy is deleted whether or not the save succeeded.
                source.delete();
                // The result goes into a final local so the UI-thread lambda can capture it.
                boolean result = saved;
                runOnUiThread(() -> toast(result));
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current with the latest push intent.
        setIntent(intent);
        push.open(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == PushController.PERMISSION_REQUEST) {
            push.permissionResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SelfUpdate.onResume(this);
    }

    @Override
    protected void onDestroy() {
        push.close();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Loads the given URL straight into the portal view, without the link rules in
     * shouldOverrideUrlLoading.
     */
    void openPushUrl(String url) {
        webView.loadUrl(url);
    }
}

/*
 * Native side of the page's push settings for one activity. The listener parses JSON requests and
 * handles settings and read at once. It routes enable through the Android permission dialog when
 * needed and passes sync, enable and disable to run, which works on IO and answers on the UI
 * thread. Device state (device id, binding, enabled flag) lives in the evrania_push preferences,
 * and the binding and flag are written while holding PushHistory.LOCK. After close, post drops
 * replies and open no longer navigates.
 */
package ru.evrania.sad;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Bridges EvraniaPush page messages to notification permission, the FCM token and server device
 * registration. IO has one thread, so its tasks run one at a time in submission order.
 */
final class PushController {
    static final String ORIGIN = "https://garden-portal.example";
    static final String CHANNEL = "evrania_updates";
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /** The request code of the notification permission dialog; its result goes to permissionResult. */
    static final int PERMISSION_REQUEST = 73;

    private final MainActivity activity;
    /**
     * Reply channel and request id of the enable request that is waiting on the permission dialog.
     * They are set and cleared together, and at most one such request is pending at a time.
     */
    private JavaScriptReplyProxy permissionReply;
    private String permissionRequestId;
    private boolean closed;

    /**
     * Clears the pending request, so a permission result arriving after close does nothing.
     */
    void close() {
        closed = true;
        permissionReply = null;
        permissionRequestId = null;
    }

    /**
     * Replies only while the controller and activity are alive. Any RuntimeException from
     * postMessage is ignored.
     */
    private void post(JavaScriptReplyProxy reply, String message) {
        if (!closed && !activity.isDestroyed() && !activity.isFinishing()) {
            try {
                reply.postMessage(message);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The notification channel is created first so that allowed can read its importance. Without
     * web message listener support, no bridge is installed and the page gets no answers.
     */
    PushController(MainActivity activity, WebView webView) {
        this.activity = activity;
        channel(activity);
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        WebViewCompat.addWebMessageListener(webView, "EvraniaPush", Collections.singleton(ORIGIN),
                (view, message, source, mainFrame, reply) -> {
                    // Accept messages only from the trusted main frame over HTTPS
                    if (!mainFrame || !"https".equals(source.getScheme()) ||
                            !"garden-portal.example".equals(source.getHost()) ||
                            source.getPort() != -1 && source.getPort() != 443 ||
                            !UrlPolicy.trusted(view.getUrl())) {
                        return;
                    }
                    try {
                        // Malformed JSON and any other exception in the handler are swallowed, and
                        // the page then gets no reply.
                        JSONObject request = new JSONObject(message.getData());
                        String action = request.optString("action");
                        String requestId = request.optString("requestId");
                        // A missing requestId becomes the empty string through optString. Ids
                        // longer than 80 characters are dropped without a reply.
                        if (requestId.length() > 80) {
                            return;
                        }
                        if ("settings".equals(action)) {
                            // From Android O the app's notification settings page opens directly.
                            // Earlier versions open the app details screen, and the reply carries
                            // only the requestId.
                            activity.startActivity(
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                                            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + activity.getPackageName()))
                            );
                            reply.postMessage(new JSONObject().put("requestId", requestId).toString());
                            return;
                        }
                        if ("read".equals(action)) {
                            // read gets no reply. reconcile runs on IO after any registration work
                            // already queued.
                            IO.execute(() -> PushEvents.reconcile(activity));
                            return;
                        }
                        if (!"sync".equals(action) && !"enable".equals(action) && !"disable".equals(action)) {
                            return;
                        }
                        // The dialog is shown only for enable on Android 13 or later without
                        // POST_NOTIFICATIONS. sync, disable and enable on older versions go
                        // straight to run, where allowed decides.
                        if ("enable".equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            // A second enable while the dialog is open fails at once instead of
                            // replacing the first reply channel.
                            if (permissionRequestId != null) {
                                replyError(reply, requestId, "Запрос разрешения уже открыт");
                                return;
                            }
                            permissionRequestId = requestId;
                            permissionReply = reply;
                            activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                                    PERMISSION_REQUEST);
                            return;
                        }
                        run(action, requestId, reply);
                    } catch (Exception ignored) {
                    }
                });
    }

    /**
     * If notifications are now allowed, the waiting enable runs as though no dialog had been
     * needed; otherwise it gets an error. The pending state is cleared either way so a later
     * enable can ask again. Without a pending request this does nothing.
     */
    void permissionResult() {
        if (permissionReply == null) {
            return;
        }
        if (allowed(activity)) {
            run("enable", permissionRequestId, permissionReply);
        } else {
            replyError(permissionReply, permissionRequestId,
                    "Разрешите уведомления в настройках Android");
        }
        permissionReply = null;
        permissionRequestId = null;
    }

    /**
     * disable first clears local state, deletes the server registration, turns off Firebase
     * auto-init and deletes the token, then reports the result of sync(false). sync and enable
     * call sync directly, with request true only for enable. Any exception, including a 15-second
     * token timeout, produces the single generic error.
     */
    private void run(String action, String requestId, JavaScriptReplyProxy reply) {
        IO.execute(() -> {
            try {
                JSONObject result;
                if ("disable".equals(action)) {
                    clear(activity);
                    api(activity, "DELETE", new JSONObject().put("id", deviceId(activity)));
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    Tasks.await(FirebaseMessaging.getInstance().deleteToken(), 15, TimeUnit.SECONDS);
                    result = sync(activity, false);
                } else {
                    result = sync(activity, "enable".equals(action));
                }
                result.put("requestId", requestId);
                String output = result.toString();
                // The JSON text is built on IO and handed to the UI thread, where post rechecks
                // closed and the activity state.
                activity.runOnUiThread(() -> post(reply, output));
            } catch (Exception error) {
                activity.runOnUiThread(() -> replyError(reply, requestId,
                        "Не удалось подключить push. Проверьте интернет, разрешение уведомлений и сервисы Google Play."));
            }
        });
    }

    /**
     * The error payload has the form {requestId, error}; failures while posting it are ignored.
     */
    private static void replyError(JavaScriptReplyProxy reply, String requestId, String message) {
        try {
            reply.postMessage(new JSONObject().put("requestId", requestId).put("error", message).toString());
        } catch (Exception ignored) {
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("evrania_push", Context.MODE_PRIVATE);
    }

    /**
     * Creates a random UUID on first use and keeps it, so every later registration sends the same
     * id. commit writes it synchronously before the id is returned.
     */
    static String deviceId(Context context) {
        String id = prefs(context).getString("device", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("device", id).commit();
        }
        return id;
    }

    /**
     * Three conditions must all hold: app notifications are on, POST_NOTIFICATIONS is granted on
     * Android 13 or later, and on Android O or later the channel is not set to none. A channel
     * that does not exist counts as allowed.
     */
    static boolean allowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * Creating a channel that already exists keeps the user's importance setting, so calling this
     * on every construction does not undo a user's choice.
     */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Сообщения и напоминания",
                            NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Turns push off, forgets the binding and removes shown notifications, all while holding
     * PushHistory.LOCK so these steps are not interleaved with other code that takes the same
     * lock.
     */
    static void clear(Context context) {
        synchronized (PushHistory.LOCK) {
            prefs(context).edit().putBoolean("enabled", false).remove("binding").commit();
            context.getSystemService(NotificationManager.class).cancelAll();
        }
    }

    /**
     * Calls the device endpoint with the WebView cookie for ORIGIN. GET puts the device id in the
     * query, and other methods send the body as JSON. Any status other than 200, redirects
     * included, throws. A response is rejected once more than 16,000 bytes have been read.
     */
    static JSONObject api(Context context, String method, JSONObject body) throws Exception {
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        HttpURLConnection http = (HttpURLConnection) new URL(ORIGIN + "/api/push/device" +
                ("GET".equals(method) ? "?id=" + deviceId(context) : "")).openConnection();
        try {
            http.setConnectTimeout(8_000);
            http.setReadTimeout(8_000);
            http.setInstanceFollowRedirects(false);
            http.setRequestMethod(method);
            http.setRequestProperty("Origin", ORIGIN);
            http.setRequestProperty("Accept", "application/json");
            if (cookie != null) {
                http.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                http.setRequestProperty("Content-Type", "application/json");
                http.setDoOutput(true);
                try (OutputStream output = http.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            if (http.getResponseCode() != 200) {
                throw new IOException("Push registration rejected");
            }
            try (InputStream input = http.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; -1 != (read = input.read(buffer));) {
                    output.write(buffer, 0, read);
                    if (output.size() > 16_000) {
                        throw new IOException("Response too large");
                    }
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * Reconciles the server state with the local permission and returns the server's state with
     * permission added. The cases are checked in order: no user or service unavailable clears
     * local state; a request while not allowed throws; not allowed deletes an enabled
     * registration, clears local state and reports the device as null; a non-request with no
     * enabled device clears; otherwise the token is registered.
     */
    static JSONObject sync(Context context, boolean request) throws Exception {
        JSONObject state = api(context, "GET", null);
        JSONObject device = state.optJSONObject("device");
        boolean allowed = allowed(context);
        state.put("permission", allowed ? "granted" : "denied");
        // isNull is true both for a missing userId and for a JSON null one.
        if (state.isNull("userId") || !state.optBoolean("available")) {
            clear(context);
            return state;
        }
        if (request && !allowed) {
            throw new IllegalStateException("Permission required");
        }
        if (!allowed) {
            if (device != null && device.optBoolean("enabled")) {
                api(context, "DELETE", new JSONObject().put("id", deviceId(context)));
            }
            clear(context);
            state.put("device", JSONObject.NULL);
            return state;
        }
        if (!request && (device == null || !device.optBoolean("enabled"))) {
            clear(context);
            return state;
        }
        // disable turns auto-init off, so it is switched back on before the token is fetched.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 15, TimeUnit.SECONDS);
        // intent tells the server whether the user asked to enable or the registration is only
        // being refreshed.
        device = api(context, "POST", new JSONObject().put("id", deviceId(context))
                .put("platform", "android").put("intent", request ? "enable" : "refresh")
                .put("token", token)).optJSONObject("device");
        state.put("device", device == null ? JSONObject.NULL : device);
        // A missing device becomes the empty binding.
        String binding = device == null ? "" : device.optString("binding");
        synchronized (PushHistory.LOCK) {
            // A changed binding invalidates notifications shown for the previous one
            if (!binding.equals(prefs(context).getString("binding", ""))) {
                context.getSystemService(NotificationManager.class).cancelAll();
            }
            // enabled also needs the server's top-level allowed flag. For example, an enabled
            // device with allowed false or missing stores false but keeps the binding.
            prefs(context).edit().putString("binding", binding)
                    .putBoolean("enabled", device != null && device.optBoolean("enabled") &&
                            state.optBoolean("allowed")).commit();
        }
        // Runs after the preferences are committed, so reconcile sees the new binding and flag.
        PushEvents.reconcile(context);
        return state;
    }

    /**
     * Re-registers with the new token. sync decides whether there is anything to refresh, and a
     * failure waits for the next sync.
     */
    static void tokenChanged(Context context) {
        IO.execute(() -> {
            try {
                // The application context is used so the queued task does not hold on to the
                // calling service.
                sync(context.getApplicationContext(), false);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Handles a notification tap. Both extras are required, and they are removed first so the same
     * intent is not handled twice. On IO the device record is fetched, and the page navigates only
     * if the device is enabled, its binding matches the tapped one and UrlPolicy.trusted returns
     * true for the target. Any failure drops the tap silently.
     */
    void open(Intent intent) {
        String binding = intent.getStringExtra("push_binding");
        String target = intent.getStringExtra("push_href");
        if (binding == null || target == null) {
            return;
        }
        intent.removeExtra("push_binding");
        intent.removeExtra("push_href");
        IO.execute(() -> {
            try {
                JSONObject device = api(activity, "GET", null).optJSONObject("device");
                if (device != null && device.optBoolean("enabled") &&
                        binding.equals(device.optString("binding")) && UrlPolicy.trusted(target)) {
                    activity.runOnUiThread(() -> {
                        // closed is checked again because the controller may have been closed
                        // while the request ran.
                        if (!closed) {
                            activity.openPushUrl(target);
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        });
    }
}

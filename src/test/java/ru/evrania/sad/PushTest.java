/*
 * Robolectric tests for push in MainActivity and its services: the "EvraniaPush" page bridge
 * (sync, enable, disable, read, settings), token refresh through EvraniaMessagingService, delivery
 * of FCM messages as WorkManager work that posts notices, and opening a tapped notice. start must
 * run before page or answerPermission, because it sets the activity and captures the bridge
 * listener that those helpers drive. page posts one bridge message and returns the newest reply
 * from the shared replies list. answerPermission plays the system's side of the permission dialog.
 * deliver hands a data map to the messaging service and returns the state of the unique work it
 * queued, after that work has run.
 */
package ru.evrania.sad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends PortalTestCase {
    /**
     * Every reply the bridge posts through the mocked proxy, parsed as JSON. page clears this list
     * and answerPermission does not, so answers that arrive once the dialog closes are appended
     * after the replies page already saw.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    private final JavaScriptReplyProxy reply = mock(JavaScriptReplyProxy.class);
    /**
     * Set by start; page throws NullPointerException until a test has started the activity.
     */
    private WebViewCompat.WebMessageListener listener;
    private MainActivity activity;
    private ShadowNotificationManager notices;

    @Before
    public void signIn() {
        // Runs before each test, so any request that carries the WebView's cookies for
        // PushController.ORIGIN holds the portal session cookie that marks a signed-in member.
        CookieManager.getInstance().setCookie(PushController.ORIGIN, portal.cookie);
        // Shadow of the system notification manager; tests count posted notices through it and
        // look them up by tag and id.
        notices = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * The static mocks live only inside the try block. The activity is built while
     * WEB_MESSAGE_LISTENER reads as supported, and the listener it registers is captured instead
     * of reaching a real WebView.
     */
    private MainActivity start(Intent intent) {
        try (MockedStatic<WebViewFeature> feature = mockStatic(WebViewFeature.class);
                MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class)) {
            feature.when(() -> WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)).thenReturn(true);
            activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            ArgumentCaptor<WebViewCompat.WebMessageListener> captor = ArgumentCaptor.forClass(WebViewCompat.WebMessageListener.class);
            // Fails the test unless setup registered the listener exactly once under the name
            // "EvraniaPush", because verify checks for a single call by default.
            compat.verify(() -> WebViewCompat.addWebMessageListener(any(), eq("EvraniaPush"), any(), captor.capture()));
            listener = captor.getValue();
        }
        return activity;
    }

    private WebView view() {
        // The activity's content view must be the WebView; it is also passed to the listener as
        // the sending view.
        return (WebView) shadowOf(activity).getContentView();
    }

    /**
     * Defaults to a message from the portal's own origin in the main frame, which is the case the
     * bridge answers.
     */
    private JSONObject page(String action, String requestId) throws Exception {
        return page(action, requestId, "https://garden-portal.example", true);
    }

    private JSONObject page(String action, String requestId, String source, boolean mainFrame) throws Exception {
        replies.clear();
        // Re-stubbed on each call, so every string given to postMessage is parsed and lands in
        // replies.
        doAnswer(call -> replies.add(new JSONObject((String) call.getArgument(0)))).when(reply).postMessage(anyString());
        // Sends {"action", "requestId"} as the page would, together with the source origin and the
        // main-frame flag that the bridge filters on.
        listener.onPostMessage(view(), new WebMessageCompat(new JSONObject().put("action", action)
                .put("requestId", requestId).toString()), Uri.parse(source), mainFrame, reply);
        idle(PushController.IO);
        // Null when the bridge posted nothing, as for enable while the permission dialog is still
        // open. Otherwise it is the last reply, such as the error for a second enable.
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    /** The system's part: the permission dialog's answer, delivered as Android delivers it. */
    private void answerPermission(boolean granted) {
        // The grant is made before the result is delivered, so any permission check made while the
        // result is handled already sees it.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Taking the started intent removes it from the shadow's queue, so each answer needs a
        // request still pending, and the result is routed back through that intent.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The extras pair the permission names with their results, using 0 for granted and -1 for
        // denied as PackageManager does.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.POST_NOTIFICATIONS })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { granted ? 0 : -1 }));
        idle(PushController.IO);
    }

    /**
     * FCM data for a chat message. href with conversationId 12 gives the notice tag
     * "evrania-chat-12" checked by the tests, and both timestamps are now, so the message is
     * fresh.
     */
    private static Map<String, String> chat(String binding, String notificationId) {
        Map<String, String> values = new HashMap<>();
        values.put("binding", binding);
        values.put("notificationId", notificationId);
        values.put("href", "/messages/12#message-7");
        values.put("conversationId", "12");
        values.put("senderName", "Анна Петрова");
        values.put("body", "Рассада готова");
        values.put("sentAt", String.valueOf(System.currentTimeMillis()));
        values.put("issuedAt", String.valueOf(System.currentTimeMillis()));
        return values;
    }

    /** Delivers an FCM message and, once its network is there, runs the work it enqueued. */
    private WorkInfo deliver(Map<String, String> values) throws Exception {
        // RemoteMessage reads its data from string extras, so each map entry becomes one extra.
        Bundle bundle = new Bundle();
        values.forEach(bundle::putString);
        Robolectric.setupService(EvraniaMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        WorkManager work = WorkManager.getInstance(app);
        // Work is unique per binding and notice, for example "push:" + binding + ":101". An empty
        // list means the service queued nothing, and deliver then returns null.
        List<WorkInfo> queued = work.getWorkInfosForUniqueWork("push:" + values.get("binding") + ":" + values.get("notificationId")).get();
        if (queued.isEmpty()) {
            return null;
        }
        // Marking the first item's constraints met lets the test WorkManager run it. The state
        // read next is SUCCEEDED when the work finished, or ENQUEUED when it asked for a retry.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(queued.get(0).getId());
        return work.getWorkInfoById(queued.get(0).getId()).get();
    }

    @Test
    public void bridgeSyncsEnablesAndDisables() throws Exception {
        start(new Intent());
        JSONObject sync = page("sync", "s1");
        assertEquals("s1", sync.getString("requestId"));
        assertEquals("denied", sync.getString("permission"));
        assertTrue(sync.isNull("device"));

        // Without the permission, enable sends no reply and waits for the dialog, which is
        // requested under code 73. A second enable is refused while that dialog is open.
        assertNull(page("enable", "e1"));
        assertEquals(73, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("Запрос разрешения уже открыт", page("enable", "e2").getString("error"));
        answerPermission(false);
        // Index 1, not 0: replies still holds e2's error from page, and e1's denial is appended
        // after it.
        assertEquals("e1", replies.get(1).getString("requestId"));
        assertEquals("Разрешите уведомления в настройках Android", replies.get(1).getString("error"));

        // page clears replies, so after the grant, index 0 holds e3's answer carrying the
        // registered device.
        page("enable", "e3");
        answerPermission(true);
        JSONObject device = replies.get(0).getJSONObject("device");
        // The portal keeps devices under PushController.deviceId. The token is the one the
        // messaging mock returns, and the binding the portal issued is also stored in
        // PushController.prefs.
        JSONObject registered = portal.devices.get(PushController.deviceId(app));
        assertEquals("enable", registered.getString("intent"));
        assertEquals("token-1", registered.getString("token"));
        assertEquals(registered.getString("binding"), device.getString("binding"));
        assertEquals(device.getString("binding"), PushController.prefs(app).getString("binding", null));
        assertTrue(PushController.prefs(app).getBoolean("enabled", false));

        // Disable answers with only its requestId. It deletes the device on the portal, clears the
        // binding and the enabled flag, and turns off FCM auto-init and the token.
        assertEquals("d1", page("disable", "d1").getString("requestId"));
        assertTrue(portal.devices.isEmpty());
        assertFalse(PushController.prefs(app).contains("binding"));
        assertFalse(PushController.prefs(app).getBoolean("enabled", true));
        verify(messaging).setAutoInitEnabled(false);
        verify(messaging).deleteToken();
    }

    @Test
    public void bridgeOpensSettingsAndDropsReadNotices() throws Exception {
        start(new Intent());
        String binding = register();
        portal.unread.put("101", true);
        // Both notices are posted directly, without the worker's portal calls; only 101 is marked
        // unread on the portal.
        PushDeliveryWorker.display(app, chat(binding, "101"), null);
        Map<String, String> other = chat(binding, "102");
        other.put("href", "/notifications");
        other.remove("conversationId");
        PushDeliveryWorker.display(app, other, null);
        assertEquals(2, notices.size());
        // read sends no reply and keeps only the notice that portal.unread still marks. 102 is
        // removed and 101's chat notice stays, so the count drops from 2 to 1.
        assertNull(page("read", "r1"));
        assertEquals(1, notices.size());
        assertNotNull(notices.getNotification("evrania-chat-12", 0));

        // settings answers with just the requestId and opens the app's notification settings for
        // this package.
        assertEquals(new JSONObject().put("requestId", "o1").toString(), page("settings", "o1").toString());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("ru.evrania.sad", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void bridgeIgnoresSubframesOtherHostsAndLongRequestIds() throws Exception {
        start(new Intent());
        assertNull(page("sync", "s1", "https://garden-portal.example", false));
        assertNull(page("sync", "s1", "https://app.example", true));
        assertNull(page("sync", "s".repeat(81), "https://garden-portal.example", true));
    }

    @Test
    public void newTokenReRegistersAnEnabledDeviceOnly() throws Exception {
        EvraniaMessagingService service = Robolectric.setupService(EvraniaMessagingService.class);
        // Before any registration, a new token posts nothing, because push is not enabled.
        service.onNewToken("token-1");
        idle(PushController.IO);
        assertTrue(portal.devices.isEmpty());

        String binding = register();
        // getToken is stubbed to agree with the token passed in. The portal keeps the binding for
        // intent "refresh", so the device ends up with the old binding and the new token.
        when(messaging.getToken()).thenReturn(Tasks.forResult("token-2"));
        service.onNewToken("token-2");
        idle(PushController.IO);
        JSONObject device = portal.devices.get(PushController.deviceId(app));
        assertEquals("refresh", device.getString("intent"));
        assertEquals("token-2", device.getString("token"));
        assertEquals(binding, device.getString("binding"));
    }

    @Test
    public void deliveryPostsTheNoticesTheServerWantsShown() throws Exception {
        String binding = register();
        portal.unread.put("101", true);
        // 101 is unread, so the portal's event reply asks for display. The worker reports
        // received, then displayed, and posts a MessagingStyle notice titled with the sender.
        assertEquals(WorkInfo.State.SUCCEEDED, deliver(chat(binding, "101")).getState());
        Notification shown = notices.getNotification("evrania-chat-12", 0);
        assertEquals("Анна Петрова", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.MessagingStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(shown.getLargeIcon());
        assertEquals(List.of("101:received", "101:displayed"), portal.events);
        // Delivering 101 a second time shows nothing new and reports no event: the tests still see
        // one notice and two events.
        deliver(chat(binding, "101"));
        assertEquals(1, notices.size());
        assertEquals(2, portal.events.size());

        // Without conversationId and senderName, the notice is tagged by its id as "evrania-102"
        // and uses BigTextStyle.
        Map<String, String> notice = chat(binding, "102");
        notice.put("href", "/notifications");
        notice.remove("conversationId");
        notice.remove("senderName");
        portal.unread.put("102", true);
        deliver(notice);
        assertEquals(Notification.BigTextStyle.class.getName(),
                notices.getNotification("evrania-102", 0).extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void deliveryDropsStaleUnwantedAndRefusedNoticesAndRetriesFailures() throws Exception {
        String binding = register();
        Map<String, String> stale = chat(binding, "103");
        // An issuedAt 3,700,000 ms in the past is 61 min 40 s old. The work succeeds without
        // posting or reporting anything.
        stale.put("issuedAt", String.valueOf(System.currentTimeMillis() - 3_700_000));
        portal.unread.put("103", true);
        assertEquals(WorkInfo.State.SUCCEEDED, deliver(stale).getState());
        // 104 is not in unread, so the portal answers display false. "104:received" is reported
        // and nothing is shown.
        assertEquals(WorkInfo.State.SUCCEEDED, deliver(chat(binding, "104")).getState());
        // While failing is set, the portal answers 500 before it records any event, and the work
        // stays ENQUEUED for a retry.
        portal.failing = true;
        portal.unread.put("105", true);
        assertEquals(WorkInfo.State.ENQUEUED, deliver(chat(binding, "105")).getState());
        portal.failing = false;
        // With no devices on the portal, the binding gets 401. The work ends as SUCCEEDED without
        // posting a notice.
        portal.devices.clear();
        assertEquals(WorkInfo.State.SUCCEEDED, deliver(chat(binding, "106")).getState());
        assertEquals(0, notices.size());
        // Only 104 reached the event log; the stale 103, the failed 105 and the refused 106 left
        // nothing there.
        assertEquals(List.of("104:received"), portal.events);
    }

    @Test
    public void tapOpensTheTargetWhileTheServerHoldsTheBinding() throws Exception {
        String binding = register();
        portal.unread.put("101", true);
        deliver(chat(binding, "101"));
        // The intent saved in the chat notice's content PendingIntent; it is replayed below as a
        // new intent to the running activity.
        Intent tap = shadowOf(notices.getNotification("evrania-chat-12", 0).contentIntent).getSavedIntent();
        start(new Intent());
        // With the device gone from the portal, the device lookup answers null, and the tap loads
        // the portal root instead of the target.
        JSONObject device = portal.devices.remove(PushController.deviceId(app));
        activity.onNewIntent(new Intent(tap));
        idle(PushController.IO);
        assertEquals("https://garden-portal.example", shadowOf(view()).getLastLoadedUrl());
        portal.devices.put(PushController.deviceId(app), device);
        // Once the device is back with its binding, the tap loads the notice's href on the app
        // origin.
        activity.onNewIntent(new Intent(tap));
        idle(PushController.IO);
        assertEquals("https://app.example/messages/12#message-7", shadowOf(view()).getLastLoadedUrl());
    }
}

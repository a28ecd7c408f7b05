/*
 * Checks the push rules of PushHistory, PushNotification, PushController.sync and PushEvents.check
 * against PortalTestCase's portal. Calls that reach the portal run on PushController.IO through
 * onIo and are awaited. current sets up the state many rules depend on: push enabled under a given
 * binding, with notification permission granted.
 */
package ru.evrania.sad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest extends PortalTestCase {
    /**
     * Pairs alternating key and value arguments into a map, so it expects an even count.
     */
    private static Map<String, String> values(String... pairs) {
        Map<String, String> values = new HashMap<>();
        for (int index = 0; index < pairs.length; index += 2) {
            values.put(pairs[index], pairs[index + 1]);
        }
        return values;
    }

    private <T> T onIo(Callable<T> task) throws Exception {
        return PushController.IO.submit(task).get();
    }

    /**
     * commit writes synchronously, so the state is in place before the next assertion reads it.
     */
    private void current(String binding) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushController.prefs(app).edit().putBoolean("enabled", true).putString("binding", binding).commit();
    }

    @Test
    public void historyKeysSequencesAndSeen() throws Exception {
        Map<String, String> chat = values("binding", "b", "notificationId", "x", "href", "/messages/12#message-7");
        // A /messages/12 href gives a chat key, and the #message-7 fragment gives sequence 7.
        assertEquals("chat:12", PushHistory.key(chat));
        assertEquals(7, PushHistory.sequence(chat));
        // Conversation 0 isn't taken as a chat, so the key falls back to the notification id.
        assertEquals("notice:5", PushHistory.key(values("notificationId", "5", "href", "/messages/0#message-1")));
        // With no href the sequence is 1, yet a notification id written as 05 gives 0.
        assertEquals(1, PushHistory.sequence(values("notificationId", "5")));
        assertEquals(0, PushHistory.sequence(values("notificationId", "05")));
        // Before any binding is current the message counts as seen, and once b is current it
        // doesn't.
        assertTrue(PushHistory.seen(app, chat));
        current("b");
        assertFalse(PushHistory.seen(app, chat));
        // A payload with no href counts as seen even under the current binding.
        assertTrue(PushHistory.seen(app, values("binding", "b", "notificationId", "x")));
        // 257 posts to distinct conversations overflow the 256-entry history, so the oldest,
        // conversation 1, drops out while 257 stays seen.
        for (int id = 1; id <= 257; id += 1) {
            assertTrue(PushHistory.post(app, values("binding", "b", "notificationId", "9", "href", "/messages/" + id + "#message-1"), () -> { }));
        }
        assertTrue(PushHistory.seen(app, values("binding", "b", "notificationId", "9", "href", "/messages/257#message-1")));
        assertFalse(PushHistory.seen(app, values("binding", "b", "notificationId", "9", "href", "/messages/1#message-1")));
        assertEquals(256, PushHistory.history(app, "b").length());
    }

    @Test
    public void notificationInitialsTagsAvatarsTimesAndCounts() {
        // Initials are the first letters of the first two words, upper-cased, after leading
        // spaces. An emoji's surrogate pair counts as one letter.
        assertEquals("АМ", PushNotification.initials(" анна мария петрова"));
        assertEquals("\uD83C\uDF3BЛ", PushNotification.initials("\uD83C\uDF3B лиза"));
        // A numeric conversation id gives a chat tag, and x12 falls back to the notification id.
        assertEquals("evrania-chat-12", PushNotification.tag(values("conversationId", "12", "notificationId", "5")));
        assertEquals("evrania-5", PushNotification.tag(values("conversationId", "x12", "notificationId", "5")));
        // Avatar paths must be /media paths ending in -320.webp. Other sizes and protocol-relative
        // URLs are refused.
        assertTrue(PushNotification.avatarPath("/media/2026/05/ab/anna-petrova-320.webp"));
        assertFalse(PushNotification.avatarPath("/media/2026/05/ab/anna-640.webp"));
        assertFalse(PushNotification.avatarPath("//evil.example/media/2026/05/ab/a-320.webp"));
        // A send time two minutes ahead must show over a minute earlier, while a past time of 1000
        // ms is kept as it is.
        long future = System.currentTimeMillis() + 120_000;
        Notification shown = PushNotification.create(app, values("senderName", "Анна", "body", "Привет",
                "sentAt", String.valueOf(future), "messageCount", "3"), null, null);
        assertTrue(shown.when < future - 60_000);
        // A message count of 3 is appended to the sender's name and also set as the badge number.
        assertEquals("Анна · 3", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, shown.number);
        assertEquals(1_000, PushNotification.create(app, values("senderName", "Анна", "sentAt", "1000"), null, null).when);
    }

    @Test
    public void syncClearsWithoutAUserAndDropsARecordWhosePermissionIsGone() throws Exception {
        current("b");
        // With no session cookie, sync reports no user and stores push as switched off.
        JSONObject signedOut = onIo(() -> PushController.sync(app, false));
        assertTrue(signedOut.isNull("userId"));
        assertFalse(PushController.prefs(app).getBoolean("enabled", true));

        CookieManager.getInstance().setCookie(PushController.ORIGIN, portal.cookie);
        // Signed in but never enabled, sync creates no device record on the portal.
        assertTrue(onIo(() -> PushController.sync(app, false)).isNull("device"));
        assertTrue(portal.devices.isEmpty());
        register();
        assertEquals(1, portal.devices.size());
        // With permission revoked, sync reports denied and removes the portal's device record, and
        // a request to enable then throws.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject lost = onIo(() -> PushController.sync(app, false));
        assertEquals("denied", lost.getString("permission"));
        assertTrue(lost.isNull("device"));
        assertTrue(portal.devices.isEmpty());
        assertThrows(Exception.class, () -> onIo(() -> PushController.sync(app, true)));
    }

    @Test
    public void eventCheckRefusesUnknownBindingsAndFailsOnServerErrors() throws Exception {
        // check returns true only while the portal holds this install's device with the binding.
        // Re-keying the device or clearing the list gives false, and a failing portal throws.
        String binding = register();
        portal.unread.put("5", true);
        assertTrue(PushEvents.check(app, binding, "5", "checked"));
        portal.devices.put("another", portal.devices.remove(PushController.deviceId(app)));
        assertFalse(PushEvents.check(app, binding, "5", "checked"));
        portal.devices.clear();
        assertFalse(PushEvents.check(app, binding, "5", "checked"));
        portal.failing = true;
        assertThrows(IOException.class, () -> PushEvents.check(app, binding, "5", "checked"));
        // Of the four checks, the portal records one event.
        assertEquals(1, portal.events.size());
    }
}

/*
 * Reports push outcomes to the server and uses the reply to decide whether a notification may be
 * shown or may stay. check posts the notification id and an outcome label, authenticated by the
 * binding as a bearer token plus the device id, and returns the server's display flag. reconcile
 * checks again each active notification that carries this app's extras and cancels those the
 * server no longer approves.
 */
package ru.evrania.sad;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

final class PushEvents {
  /**
   * Returns false without sending a request when the binding is not current, and returns false on
   * 401 or 403. Any other non-200 code throws, including a redirect, since redirects are not
   * followed. An oversized body or a network error also throws.
   */
  static boolean check(Context context, String binding, String notificationId, String outcome) throws Exception {
    if (!PushHistory.current(context, binding)) return false;
    HttpURLConnection connection = (HttpURLConnection) new URL("https://app.example/api/push/event").openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Authorization", "Bearer " + binding);
    connection.setRequestProperty("X-Push-Device", PushController.deviceId(context));
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    try {
      try (OutputStream body = connection.getOutputStream()) {
        body.write(new JSONObject().put("notificationId", notificationId).put("outcome", outcome)
          .toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      if (code == 401 || code == 403) return false;
      if (code != 200) throw new IOException("Push validation unavailable");
      try (InputStream response = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = response.read(buffer)) != -1) {
          output.write(buffer, 0, read);
          // The size is checked after each write, so any body over 4096 bytes always fails.
          if (output.size() > 4096) throw new IOException("Response too large");
        }
        // optBoolean returns false when the display field is missing.
        return new JSONObject(output.toString("UTF-8")).optBoolean("display");
      }
    } finally {
      connection.disconnect();
    }
  }

  static void reconcile(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      String binding = active.getNotification().extras.getString("evrania_binding");
      String notificationId = active.getNotification().extras.getString("evrania_notice");
      if (binding == null || notificationId == null) continue;
      // Errors for one notification are swallowed so the loop moves on to the rest.
      try {
        if (!check(context, binding, notificationId, "checked")) {
          // The list is read again under PushHistory.LOCK because the network call ran outside the
          // lock. Cancelling only entries that match both the tag and the notice id leaves a newer
          // push posted under the same tag in place.
          synchronized (PushHistory.LOCK) {
            for (StatusBarNotification current : manager.getActiveNotifications()) {
              if (Objects.equals(active.getTag(), current.getTag())
                && notificationId.equals(current.getNotification().extras.getString("evrania_notice"))) {
                manager.cancel(current.getTag(), current.getId());
              }
            }
          }
        }
      } catch (Exception ignored) { }
    }
  }
}

/*
 * Handles one push payload as a WorkManager job. It copies the input into a string map and drops
 * the payload if PushHistory already counts it as seen or if it is over an hour old. It then asks
 * the server through PushEvents.check whether to show it, posts it through display, and reports
 * "displayed". An exception before posting makes the job retry, and the fifth failing run ends in
 * failure.
 */
package ru.evrania.sad;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

public final class PushDeliveryWorker extends Worker {
  public PushDeliveryWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    Map<String, String> values = new HashMap<>();
    // getString returns null for a value that is not a String, so such keys map to null.
    for (String key : getInputData().getKeyValueMap().keySet()) values.put(key, getInputData().getString(key));
    if (PushHistory.seen(context, values)) return Result.success();
    try {
      long issued = Long.parseLong(values.get("issuedAt"));
      // A non-positive issuedAt, or a payload older than 3,600,000 ms, ends as success with no
      // retry. A missing or non-numeric issuedAt throws in parseLong and goes to the retry path.
      if (issued <= 0 || System.currentTimeMillis() - issued > 60 * 60_000) return Result.success();
      String outcome = PushController.allowed(context) ? "received" : "permission_denied";
      // Permission is checked again after reporting, so a device without permission still reports
      // "permission_denied" but shows nothing.
      if (!PushEvents.check(context, values.get("binding"), values.get("notificationId"), outcome) || !PushController.allowed(context)) return Result.success();
      boolean displayed = display(context, values, PushNotification.loadAvatar(values.get("avatar")));
      if (displayed) {
        // A failure here is ignored, so the job still succeeds once the notification is posted.
        try { PushEvents.check(context, values.get("binding"), values.get("notificationId"), "displayed"); } catch (Exception ignored) { }
      }
      return Result.success();
    } catch (Exception ignored) {
      Log.w("AppPush", "Delivery deferred; attempt=" + getRunAttemptCount());
      // Run counts start at 0, so runs 0 to 3 retry and the fifth failing run returns failure.
      return getRunAttemptCount() < 4 ? Result.retry() : Result.failure();
    }
  }

  static boolean display(Context context, Map<String, String> values, Bitmap avatar) throws Exception {
    String binding = values.get("binding");
    String notificationId = values.get("notificationId");
    String href = values.get("href");
    String target = "https://app.example/notifications";
    // Only an href starting with a single slash is appended to the base URL. A null href, an
    // absolute URL or a "//host" value keeps the default target.
    if (href != null && href.startsWith("/") && !href.startsWith("//")) target = "https://app.example" + href;
    if (!UrlPolicy.trusted(target)) target = "https://app.example/notifications";
    Intent intent = new Intent(context, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .setData(Uri.parse("evrania-push:" + notificationId))
      .putExtra("push_binding", binding)
      .putExtra("push_href", target);
    // PendingIntent ignores extras when it matches intents. The data URI for each notification and
    // the request code notificationId.hashCode() keep intents of different notifications from
    // being merged.
    Notification built = PushNotification.create(context, values,
      PendingIntent.getActivity(context, notificationId.hashCode(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), avatar);
    // These extras let PushEvents.reconcile find this notification later and cancel it.
    Bundle extras = built.extras;
    extras.putString("evrania_binding", binding);
    extras.putString("evrania_notice", notificationId);
    // The notification is posted with a fixed id of 0 and the computed tag, so it replaces any
    // earlier notification that has the same tag.
    return PushHistory.post(context, values, () -> context.getSystemService(NotificationManager.class)
      .notify(PushNotification.tag(values), 0, built));
  }

  @Override
  public ForegroundInfo getForegroundInfo() {
    // Builds the silent notification, with id 901, used if the job runs in the foreground. The
    // channel is created first so the builder can use it.
    PushController.channel(getApplicationContext());
    Notification notification = new NotificationCompat.Builder(getApplicationContext(), PushController.CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("Зелёный Двор")
      .setContentText("Проверяем новые сообщения")
      .setSilent(true)
      .build();
    return new ForegroundInfo(901, notification);
  }
}

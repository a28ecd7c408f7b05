/*
 * Builds the notification posted for a push. It fetches an optional sender avatar under strict
 * limits on path, size and dimensions, then crops it into a 128-pixel circle or, when no image is
 * available, draws the sender's initials on a green disc. With a sender name it builds a
 * messaging-style notification, and without one a big-text notification. Failures in avatar
 * loading and in parsing sentAt or messageCount fall back to defaults instead of throwing.
 */
package ru.evrania.sad;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

final class PushNotification {
  private PushNotification() { }

  static boolean avatarPath(String value) {
    // Accepts only paths shaped like /media/NNNN/NN/xx/name-320.webp using digits, lowercase
    // letters and hyphens. This excludes dots, query strings and other hosts before the path is
    // appended to the base URL.
    return value != null && value.matches("/media/[0-9]{4}/[0-9]{2}/[a-z0-9]{2}/[a-z0-9-]+-320\\.webp");
  }

  static Bitmap loadAvatar(String path) {
    if (!avatarPath(path)) return null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL("https://app.example" + path).openConnection();
      connection.setConnectTimeout(1500);
      connection.setReadTimeout(1500);
      connection.setInstanceFollowRedirects(false);
      // A declared length of -1 (unknown) passes this check, so the read loop enforces the same
      // 512 KiB cap before each write.
      if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 512 * 1024) return null;
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (output.size() + read > 512 * 1024) return null;
          output.write(buffer, 0, read);
        }
        byte[] data = output.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first decode reads only the header, so dimensions are checked without allocating
        // pixels. Undecodable data gives a width of -1 and returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 1024 || bounds.outHeight > 1024) return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
      }
    } catch (Exception ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
  /**
   * Takes the first code point of at most two whitespace-separated words, so "ivan petrov" gives
   * "IP". Working in code points keeps surrogate pairs whole, and an empty name gives an empty
   * string.
   */
  static String initials(String name) {
    String[] words = name.trim().split("\\s+");
    StringBuilder value = new StringBuilder();
    for (String word : words) {
      if (!word.isEmpty()) value.appendCodePoint(word.codePointAt(0));
      if (value.codePointCount(0, value.length()) == 2) break;
    }
    return value.toString().toUpperCase(Locale.ROOT);
  }

  static Bitmap avatar(Bitmap source, String name) {
    Bitmap output = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    if (source != null) {
      BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      Matrix matrix = new Matrix();
      // Scales by the shorter side so the image covers the square, then centres the overflow. For
      // example, a 200x100 source scales by 1.28 to 256x128 and is shifted left by 64.
      float scale = 128f / Math.min(source.getWidth(), source.getHeight());
      matrix.setScale(scale, scale);
      matrix.postTranslate((128f - source.getWidth() * scale) / 2f, (128f - source.getHeight() * scale) / 2f);
      shader.setLocalMatrix(matrix);
      paint.setShader(shader);
      canvas.drawCircle(64, 64, 64, paint);
      return output;
    }
    paint.setColor(Color.rgb(47, 93, 58));
    canvas.drawCircle(64, 64, 64, paint);
    paint.setColor(Color.WHITE);
    paint.setTextSize(48);
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    paint.setTextAlign(Paint.Align.CENTER);
    // ascent is negative, so subtracting half of ascent plus descent puts the vertical middle of
    // the text at y = 64.
    canvas.drawText(initials(name), 64, 64 - (paint.ascent() + paint.descent()) / 2, paint);
    return output;
  }

  /**
   * A positive numeric conversationId gives every push in that chat the same tag, so each one
   * replaces the previous notification. Otherwise the tag follows the notification id.
   */
  static String tag(Map<String, String> values) {
    String conversation = values.get("conversationId");
    return "evrania-" + (conversation != null && conversation.matches("[1-9][0-9]*")
      ? "chat-" + conversation : values.get("notificationId"));
  }

  static Notification create(Context context, Map<String, String> values, PendingIntent pending, Bitmap avatar) {
    PushController.channel(context);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(context, PushController.CHANNEL)
      : new Notification.Builder(context);
    String title = values.get("title");
    String body = values.get("body");
    String sender = values.get("senderName");
    if (title == null || title.isEmpty()) title = "Зелёный Двор";
    if (body == null || body.isEmpty()) body = "Новое уведомление";
    builder.setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title).setContentText(body)
      .setContentIntent(pending).setAutoCancel(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE);
    // A blank sender gives a plain big-text notification with no avatar.
    if (sender == null || sender.trim().isEmpty()) {
      builder.setStyle(new Notification.BigTextStyle().bigText(body));
    } else {
      Bitmap resolved = avatar(avatar, sender);
      long timestamp = System.currentTimeMillis();
      try {
        long sent = Long.parseLong(values.get("sentAt"));
        // sentAt is shown as the time only if it is positive and no more than one minute in the
        // future; otherwise the current time is kept.
        if (sent > 0 && sent <= timestamp + 60_000) timestamp = sent;
      } catch (Exception ignored) { }
      builder.setLargeIcon(resolved).setCategory(Notification.CATEGORY_MESSAGE)
        .setWhen(timestamp)
        .setOnlyAlertOnce(true);
      try {
        // With a count of 3 and a sender of "Ivan", the title and the Person name become "Ivan ·
        // 3" and the badge shows 3. A count of 1 or a value that cannot be parsed leaves the name
        // unchanged.
        int count = Integer.parseInt(values.get("messageCount"));
        if (count > 1) {
          builder.setNumber(count);
          sender += " · " + count;
        }
      } catch (Exception ignored) { }
      builder.setContentTitle(sender);
      Notification.MessagingStyle style;
      // From API 28 on, the sender is a Person carrying the avatar icon. Older versions use the
      // MessagingStyle form that takes plain names.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Person person = new Person.Builder().setName(sender).setKey(values.get("senderId"))
          .setIcon(Icon.createWithBitmap(resolved)).build();
        Person self = new Person.Builder().setName("Вы").build();
        style = new Notification.MessagingStyle(self).setGroupConversation(false);
        style.addMessage(body, timestamp, person);
        builder.addPerson(person);
      } else {
        style = new Notification.MessagingStyle("Вы").addMessage(body, timestamp, sender);
      }
      builder.setStyle(style);
    }
    return builder.build();
  }
}

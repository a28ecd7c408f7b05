/*
 * Keeps, for each binding, a JSON map in preferences from a dedup key to the highest sequence
 * already shown, so repeated or older pushes are dropped. Chat pushes share one key per
 * conversation and are ordered by message number; other pushes are keyed by notification id. seen
 * and post both lock on LOCK, and post commits the new sequence before displaying, so concurrent
 * runs of one payload post at most once.
 */
package ru.evrania.sad;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

final class PushHistory {
  static final Object LOCK = new Object();
  static String key(Map<String, String> values) {
    String href = values.get("href");
    // For "/messages/42#message-7" the key is "chat:42", because substring(10) skips the ten
    // characters of "/messages/" and stops at '#'.
    if (href != null && href.matches("/messages/[1-9][0-9]*#message-[1-9][0-9]*"))
      return "chat:" + href.substring(10, href.indexOf('#'));
    return "notice:" + values.get("notificationId");
  }

  static long sequence(Map<String, String> values) {
    try {
      String href = values.get("href");
      // A chat message gives the number after "#message-". Other notices get 1 for a positive
      // numeric id, else 0, and seen() always treats 0 as seen.
      return Long.parseLong(key(values).startsWith("chat:")
        ? href.substring(href.indexOf("#message-") + 9)
        : values.get("notificationId").matches("[1-9][0-9]*") ? "1" : "0");
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * History stored for another binding reads as empty, and the next post overwrites it.
   */
  static JSONObject history(Context context, String binding) {
    try {
      if (binding.equals(PushController.prefs(context).getString("history_binding", "")))
        return new JSONObject(PushController.prefs(context).getString("history", "{}"));
    } catch (Exception ignored) { }
    return new JSONObject();
  }

  static boolean current(Context context, String binding) {
    return binding != null && !binding.isEmpty()
      && PushController.prefs(context).getBoolean("enabled", false)
      && binding.equals(PushController.prefs(context).getString("binding", ""));
  }

  /**
   * With {"chat:42": 7} stored, a push for message 7 counts as seen and a push for message 8 does
   * not.
   */
  static boolean seen(Context context, Map<String, String> values) {
    synchronized (LOCK) {
      return !current(context, values.get("binding")) || sequence(values) <= 0
        || history(context, values.get("binding")).optLong(key(values)) >= sequence(values);
    }
  }

  static boolean post(Context context, Map<String, String> values, Runnable displayer) throws Exception {
    synchronized (LOCK) {
      if (seen(context, values) || !PushController.allowed(context)) return false;
      String binding = values.get("binding");
      JSONObject next = history(context, binding);
      String entry = key(values);
      // Removing the key and putting it back moves it to the end of the order, so the trim drops
      // the keys updated least recently.
      next.remove(entry);
      next.put(entry, sequence(values));
      // Keep at most 256 entries, dropping the earliest ones first
      while (next.length() > 256) {
        next.remove(next.keys().next());
      }
      // A failed commit throws before anything is displayed, so the worker retries rather than
      // showing a push that was never recorded.
      if (!PushController.prefs(context).edit().putString("history_binding", binding)
        .putString("history", next.toString()).commit()) throw new IOException("Push state persistence failed");
      displayer.run();
      return true;
    }
  }
}

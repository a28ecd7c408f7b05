package ru.syvano;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** One release as the update feed describes it. A feed for another package is refused. */
final class Release {
    final String version;
    final long code;
    final long required;
    final int minSdk;
    final long bytes;
    final String sha;
    private final String apk;

    Release(JSONObject feed, String packageName) throws JSONException {
        if (!packageName.equals(feed.getString("package"))) {
            throw new JSONException("Release for another package");
        }
        version = feed.getString("version");
        code = feed.getLong("code");
        required = feed.getLong("required");
        minSdk = feed.getInt("minSdk");
        bytes = feed.getLong("bytes");
        sha = feed.getString("sha256");
        apk = feed.getString("apk");
    }

    static URL feed(Context context) throws MalformedURLException {
        return new URL("https://garden-portal.example/app/" + context.getPackageName() + ".json");
    }

    /** The APK's address, a path or URL resolved against the feed's. */
    String apk(Context context) throws MalformedURLException {
        return new URL(feed(context), apk).toString();
    }
}

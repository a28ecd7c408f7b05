package ru.evrania.sad;

import android.net.Uri;

/** Decides which URLs the portal view may load: HTTPS on the portal's two hosts, default port. */
final class UrlPolicy {
    private UrlPolicy() {
    }

    static boolean trusted(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) &&
                ("garden-portal.example".equals(uri.getHost()) || "app.example".equals(uri.getHost())) &&
                (uri.getPort() == -1 || uri.getPort() == 443);
    }
}

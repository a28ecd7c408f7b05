/*
 * Downloads a PDF guide using a session cookie, checks it, and stores it as a temporary file in
 * the given cache directory; the caller can then copy it to a content URI. fetch requires HTTP 200
 * with a PDF content type. cachePdf checks the signature and the declared size before writing the
 * body, and save streams the cached file out. copy enforces the same byte cap for both the
 * download and the save.
 */
package ru.evrania.sad;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class GardenGuide {
    static final String URL_STRING = "https://garden-portal.example/api/members/garden-guide";
    static final String FILE_NAME = "Evrania-Сад-на-весь-год.pdf";
    /**
     * 32 MiB, or 33,554,432 bytes; a larger declared length or body is rejected.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;

    private GardenGuide() {
    }

    static File fetch(File cache, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL_STRING).openConnection();
        return fetch(cache, cookie, connection);
    }

    /**
     * Takes the connection as a parameter so any prepared connection can be used, and always
     * disconnects it, even on failure.
     */
    static File fetch(File cache, String cookie, HttpURLConnection connection) throws IOException {
        try {
            // Redirects are not followed, so a 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "application/pdf");
            // The content type must match exactly apart from letter case, so a value that carries
            // parameters after the type is rejected.
            boolean pdf = 200 == connection.getResponseCode() &&
                    "application/pdf".equalsIgnoreCase(connection.getHeaderField("Content-Type"));
            if (!pdf) {
                throw new IOException("PDF unavailable");
            }
            try (InputStream body = connection.getInputStream()) {
                // getContentLengthLong returns -1 when the server sends no length.
                return cachePdf(cache, body, connection.getContentLengthLong());
            }
        } finally {
            connection.disconnect();
        }
    }

    static File cachePdf(File cache, InputStream body, long length) throws IOException {
        BufferedInputStream source = new BufferedInputStream(body);
        // PDF files start with the "%PDF-" signature
        byte[] header = { '%', 'P', 'D', 'F', '-' };
        // mark and reset let the five signature bytes be checked and then still be written as part
        // of the file.
        source.mark(header.length);
        for (byte expected : header) {
            if (source.read() != expected) {
                throw new IOException("Invalid PDF");
            }
        }
        source.reset();
        // An unknown length (-1) passes this check, leaving the cap inside copy to stop an
        // oversized body.
        if (length > MAX_BYTES) {
            throw new IOException("Oversized PDF");
        }
        File partial = File.createTempFile("garden-guide-", ".pdf", cache);
        try {
            try (OutputStream output = new FileOutputStream(partial)) {
                long copied = copy(source, output);
                // When the length is known, the copy must match it exactly. For example, a
                // declared 1000 bytes with 900 copied fails.
                if (length >= 0 && length != copied) {
                    throw new IOException("Incomplete PDF");
                }
            }
            return partial;
        } catch (IOException error) {
            partial.delete();
            throw error;
        }
    }

    static void save(ContentResolver resolver, Uri destination, File source) throws IOException {
        try (InputStream input = new FileInputStream(source);
            OutputStream output = resolver.openOutputStream(destination, "wt")) {
            if (output == null) {
                throw new IOException("Destination unavailable");
            }
            copy(input, output);
        }
    }

    private static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        // The total is checked before each write, so the output never holds more than MAX_BYTES
        // when the cap trips.
        for (int read; -1 != (read = input.read(buffer));) {
            total += read;
            if (total > MAX_BYTES) {
                throw new IOException("Oversized PDF");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }
}

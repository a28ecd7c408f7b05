/*
 * Checks a small JSON release feed, caches it, downloads a newer APK through DownloadManager, and
 * copies it into app-private storage only after size, SHA-256 and package identity checks pass.
 * check() fetches and caches the feed, then calls reconcile(), which compares the cached release
 * with DownloadManager's row and moves the stored state among loading, failed and ready. All calls
 * share the "direct_updates" preferences (keys release, download, state, progress) and the
 * in-process lastCheck timestamp. clear() wipes the download, verified files, notice and state
 * when the cached release changes or is no longer newer.
 */
package ru.syvano;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Updates {

    /**
     * Job id that schedule() looks up before scheduling again, so the periodic job exists at most
     * once.
     */
    static final int JOB = 61402;
    /**
     * Used as the notification id and as the PendingIntent request code, so clear() can cancel the
     * same notice that notifyReady() posts.
     */
    static final int NOTICE = 61403;
    static final String CHANNEL = "application_updates";
    /** Single-threaded executor for update work. */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Elapsed-realtime timestamp of the last successful feed check.
    private static long lastCheck;

    /**
     * Every method reads and writes this one file, so keys written here are what reconcile() and
     * status() see later.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("direct_updates", Context.MODE_PRIVATE);
    }

    /** Invalid cache is treated as no release. */
    static Release cached(Context context) {
        // A missing entry defaults to empty text, which is not valid JSON, so a first run before
        // any fetch also returns null here.
        try {
            return new Release(new JSONObject(prefs(context).getString("release", "")),
                    context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On API 28 and later the long version code is read, older devices fall back to the int field;
     * the app's own package must exist, so its absence becomes an unchecked error.
     */
    static long installed(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only for a non-null release the device can run whose code is strictly above the
     * installed one: installed 41, code 42, minSdk 26 on SDK 30 gives true; code 41 gives false.
     */
    static boolean newer(Context context, Release release) {
        return release != null && release.minSdk <= Build.VERSION.SDK_INT
                && installed(context) < release.code;
    }

    /**
     * Adds a second bound on top of newer(): installed 41, code 45, required 43 gives true; with
     * required 41 it gives false.
     */
    static boolean mandatory(Context context, Release release) {
        return newer(context, release) && installed(context) < release.required;
    }

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Leaving a pending job alone keeps repeated calls from restarting its hourly period.
        if (scheduler.getPendingJob(JOB) != null) {
            return;
        }
        // Runs every 3,600,000 ms (one hour) whenever any network is available, and the job
        // survives reboots.
        scheduler.schedule(new JobInfo.Builder(JOB,
                new ComponentName(context, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(3_600_000L)
                .setPersisted(true)
                .build());
    }

    /**
     * Checks the feed once and always reconciles persisted download state.
     * Non-visible polling is skipped if the last successful check was within
     * sixty seconds.
     */
    static void check(Context context, boolean visible) {
        // The feed request is throttled but reconcile() runs on every call, so download progress
        // is refreshed even when no fetch happens.
        SharedPreferences prefs = prefs(context);
        long now = SystemClock.elapsedRealtime();
        // Visible calls always fetch; otherwise a fetch needs no success yet in this process or
        // more than 60,000 ms since one, e.g. lastCheck 100,000 and now 150,000 gives 50,000 and
        // skips the fetch.
        if (visible || lastCheck == 0L || now - lastCheck > 60_000L) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) Release.feed(context).openConnection();
                connection.setConnectTimeout(6_000);
                connection.setReadTimeout(7_000);
                connection.setUseCaches(false);
                // Redirects are not followed, so a 3xx reply fails the status test below like any
                // other non-200 code.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Cache-Control", "no-cache");

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed status");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((count = in.read(buffer)) != -1) {
                        // The limit is checked before writing, so the body never exceeds 8192
                        // bytes: 8000 buffered plus a 1024-byte read gives 9024 and aborts the
                        // fetch.
                        if (out.size() + count > 8192) {
                            throw new IOException("Feed size");
                        }
                        out.write(buffer, 0, count);
                    }
                }
                String body = out.toString("UTF-8");
                // A body that fails to parse throws here, before anything is cleared or stored, so
                // the earlier cached release stays in effect.
                Release parsed = new Release(new JSONObject(body), context.getPackageName());
                Release previous = cached(context);
                // A change of code or digest means any stored download or verified file belongs to
                // another build.
                if (previous == null || previous.code != parsed.code
                        || !previous.sha.equals(parsed.sha)) {
                    // Remove the old file before the new cache becomes visible.
                    clear(context);
                }
                // commit() writes synchronously, so the reconcile() call at the end already sees
                // the new release.
                if (!body.equals(prefs.getString("release", ""))) {
                    prefs.edit().putString("release", body).commit();
                }
                // Set only after a full success, so a failed fetch is tried again on the next call
                // instead of waiting out the sixty seconds.
                lastCheck = now;
            } catch (Exception ignored) {
                // Offline or no release is ordinary; reconcile stale UI below.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // A visible pull turns a recorded failure into another download attempt.
        reconcile(context, visible || !"failed".equals(prefs.getString("state", "")));
    }

    /**
     * The file name joins code and digest, e.g. code 42 gives "42-<sha>.apk", so a file verified
     * for another release never passes the isFile() test in reconcile().
     */
    static File verified(Context context, Release release) {
        return new File(new File(context.getFilesDir(), "verified_updates"),
                release.code + "-" + release.sha + ".apk");
    }

    /** Removes the download, verified files, the notice and the stored state. */
    static void clear(Context context) {
        SharedPreferences prefs = prefs(context);
        long id = prefs.getLong("download", -1);
        // The default of -1 marks that no download id is stored.
        if (id >= 0) {
            context.getSystemService(DownloadManager.class).remove(id);
        }
        // listFiles() returns null when the directory does not exist yet, which the null test
        // covers.
        File[] files = new File(context.getFilesDir(), "verified_updates").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        context.getSystemService(NotificationManager.class).cancel(NOTICE);
        // The release key is kept; only download progress is reset, and commit() makes that
        // visible before the caller continues.
        prefs.edit().remove("download").remove("state").remove("progress").commit();
    }

    /**
     * Reads DownloadManager's authoritative state every time. No broadcast is
     * required for completion, cancellation, no network, or process death.
     */
    static void reconcile(Context context, boolean retry) {
        SharedPreferences prefs = prefs(context);
        Release release = cached(context);
        // Clearing only when a key exists avoids touching the download service and files on every
        // check when nothing is pending.
        if (!newer(context, release)) {
            if (prefs.contains("download") || prefs.contains("state")) {
                clear(context);
            }
            return;
        }

        DownloadManager manager = context.getSystemService(DownloadManager.class);
        long id = prefs.getLong("download", -1);
        try {
            // A verified file wins over any download row; the notice is posted only on the change
            // into ready, not on every call.
            if (verified(context, release).isFile()) {
                if (!"ready".equals(prefs.getString("state", ""))) {
                    status(prefs, "ready", 100);
                    notifyReady(context, release);
                }
                return;
            }
            if (id >= 0) {
                try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                    // A row that has disappeared, for example removed by the user, is treated like
                    // a failed download.
                    if (cursor == null || !cursor.moveToFirst()) {
                        // The download can no longer be found: drop its handle and
                        // record the failure.
                        if (cursor != null) {
                            cursor.close();
                        }
                        manager.remove(id);
                        prefs.edit().remove("download").commit();
                        status(prefs, "failed", 0);
                        // Without retry the failure is kept; with retry control falls through to a
                        // fresh enqueue below.
                        if (!retry) {
                            return;
                        }
                    } else {
                        int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (state == DownloadManager.STATUS_SUCCESSFUL) {
                            // Copy and verify the finished download, then post the
                            // app's own notice.
                            verifyDownload(context, manager, id, release);
                            status(prefs, "ready", 100);
                            notifyReady(context, release);
                            return;
                        }
                        if (state == DownloadManager.STATUS_FAILED) {
                            cursor.close();
                            manager.remove(id);
                            prefs.edit().remove("download").commit();
                            status(prefs, "failed", 0);
                            if (!retry) {
                                return;
                            }
                        } else {
                            long downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            // Progress is capped at 99 so 100 is only reached after verification:
                            // 5,000,000 of 20,000,000 bytes gives 25.
                            status(prefs, "loading", (int) Math.max(0L,
                                    Math.min(99L, downloaded * 100L / release.bytes)));
                            return;
                        }
                    }
                }
            }
            // Reached with no download id or after a failure; without retry a recorded failure
            // stays until a visible check.
            if (!retry && "failed".equals(prefs.getString("state", ""))) {
                return;
            }
            // Null when shared storage is unavailable, which ends in the failure path below.
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) {
                throw new IOException("Download storage unavailable");
            }
            String name = "app-update-" + release.code + "-" + release.sha + ".apk";
            File target = new File(directory, name);
            // Remove a leftover file from an earlier attempt before enqueueing.
            if (target.exists() && !target.delete()) {
                throw new IOException("Download file in use");
            }
            long newId = manager.enqueue(new DownloadManager.Request(Uri.parse(release.apk(context)))
                    .setTitle(words(context, "Обновление приложения", "App update")
                            + " · " + release.version)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name));
            // The new id and loading state are committed together so the next reconcile() queries
            // this download.
            prefs.edit().putLong("download", newId).putString("state", "loading")
                    .putInt("progress", 0).commit();
        } catch (Exception ignored) {
            // Drop any enqueued download and record the failure.
            long broken = prefs.getLong("download", -1);
            // Removes a download that was recorded before the error so no orphaned download keeps
            // running.
            if (broken >= 0) {
                manager.remove(broken);
            }
            prefs.edit().remove("download").commit();
            status(prefs, "failed", 0);
        }
    }

    /**
     * Skips the write when nothing changed; the progress default of -1 makes the first call always
     * write.
     */
    static void status(SharedPreferences prefs, String state, int progress) {
        if (state.equals(prefs.getString("state", "")) && progress == prefs.getInt("progress", -1)) {
            return;
        }
        // apply() writes asynchronously, unlike the commit() calls elsewhere.
        prefs.edit().putString("state", state).putInt("progress", progress).apply();
    }

    // Copies the finished download into private storage, checking size, SHA-256 and APK identity.
    private static void verifyDownload(Context context, DownloadManager manager, long id, Release release)
            throws Exception {
        Uri uri = manager.getUriForDownloadedFile(id);
        if (uri == null) {
            throw new IOException("Missing download");
        }
        File destination = verified(context, release);
        File directory = destination.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Private storage unavailable");
        }
        // The temporary file lives in the destination directory, so renameTo() below moves it
        // within one directory.
        File temporary = File.createTempFile("verify-", ".apk", directory);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(temporary)) {
                if (in == null) {
                    throw new IOException("Unavailable download");
                }
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    copied += count;
                    // Checking while streaming stops an oversized file before it is fully copied.
                    if (copied > release.bytes) {
                        throw new IOException("Unexpected size");
                    }
                    out.write(buffer, 0, count);
                    digest.update(buffer, 0, count);
                }
                // Flushes the copy to disk before it is renamed into place.
                out.getFD().sync();
            }
            StringBuilder actual = new StringBuilder(64);
            for (byte chunk : digest.digest()) {
                // Produces 64 lowercase hex digits, which release.sha must match exactly.
                actual.append(String.format(Locale.ROOT, "%02x", chunk & 0xff));
            }
            // Both an exact byte count and an exact digest are required; a short file passes the
            // loop but fails here.
            if (copied != release.bytes || !release.sha.contentEquals(actual)) {
                throw new IOException("Unexpected update digest");
            }
            // Check package name, version and signing certificate against the installed app.
            verifyIdentity(context, temporary, release);
            // Only a fully checked copy gets the verified name that reconcile() looks for.
            if (!temporary.renameTo(destination)) {
                throw new IOException("Cannot publish private APK");
            }
        } finally {
            // After a successful rename the temporary path no longer exists; after any failure
            // this deletes the partial copy.
            temporary.delete();
        }
    }

    static void verifyIdentity(Context context, File apk, Release release) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(),
                PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        // The archive must parse and match the installed app's package, the release's code and
        // version name, and carry exactly one signature equal to the installed signatures.
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.versionCode != release.code
                || !release.version.equals(archive.versionName)
                || archive.signatures == null || archive.signatures.length != 1
                || !Arrays.equals(archive.signatures, installed.signatures)) {
            throw new IOException("Unexpected APK identity");
        }
    }

    static void notifyReady(Context context, Release release) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists is harmless, so this runs on every notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    words(context, "Обновления приложения", "App updates"),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Returning here leaves the state as ready; only the notice is skipped.
        if (!manager.areNotificationsEnabled()) {
            // The notice is best effort; nothing is posted when notifications are off.
            return;
        }
        // FLAG_UPDATE_CURRENT reuses the one PendingIntent keyed by NOTICE, and the tap and the
        // action button both open InstallUpdate.
        PendingIntent pending = PendingIntent.getActivity(context, NOTICE,
                new Intent(context, InstallUpdate.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        String installText = words(context, "Обновить", "Update");
        // An ongoing notice cannot be swiped away, and alerting once keeps reposts from sounding
        // again.
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(words(context, "Обновление готово", "Update ready"))
                .setContentText(context.getApplicationInfo().loadLabel(context.getPackageManager())
                        + " · " + release.version)
                .setContentIntent(pending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, installText, pending).build());
        try {
            manager.notify(NOTICE, builder.build());
        } catch (SecurityException suppressed) {
            // Posting may be refused; the notice is optional.
        }
    }

    static String words(Context context, String russian, String english) {
        return russian;
    }
}

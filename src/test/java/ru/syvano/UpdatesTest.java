/*
 * Robolectric tests of the in-app update flow through Updates, UpdateJob, InstallUpdate and
 * MainActivity. A check reads the portal's feed, caches a newer release under "release" in
 * Updates.prefs, starts a DownloadManager download whose id is kept under "download", and tracks
 * "state" and "progress". A verified file makes the state ready and posts a notice that opens
 * InstallUpdate, which hands the APK to the system installer. Checks run on Updates.worker, so
 * tests idle it before asserting, and again after each test so that no check carries over.
 */
package ru.syvano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;

import ru.evrania.sad.MainActivity;
import ru.evrania.sad.PortalTestCase;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest extends PortalTestCase {
    /**
     * 28 characters repeated 400 times gives 11,200 bytes, so a quarter is 2,800.
     */
    private final byte[] apk = "an APK of ten thousand bytes".repeat(400).getBytes();

    @After
    public void finishUpdates() {
        idle(Updates.worker);
    }

    private SharedPreferences prefs() {
        return Updates.prefs(app);
    }

    private void check(boolean visible) {
        // visible decides whether a failed download starts again: check(false) leaves the state
        // "failed", and check(true) restarts it.
        Updates.worker.execute(() -> Updates.check(app, visible));
        idle(Updates.worker);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(app.getSystemService(DownloadManager.class));
    }

    private ShadowDownloadManager.ShadowRequest download() {
        return shadowOf(downloads().getRequest(prefs().getLong("download", -1)));
    }

    /** Where Robolectric's DownloadManager stops (it downloads nothing), the verified file stands in. */
    private File verified() throws Exception {
        // Robolectric's DownloadManager writes no file, so an empty file is made at the path
        // Updates.verified gives for the cached release. The checks that follow then treat that
        // release as verified.
        File file = Updates.verified(app, Updates.cached(app));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void foregroundSchedulesTheJobOnceAndDownloadsANewerRelease() throws Exception {
        portal.publish("1.5.0", 15, 12, 26, apk);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle(Updates.worker);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(Updates.JOB);
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15, Updates.cached(app).code);
        assertEquals("Обновление приложения · 1.5.0", download().getTitle());
        // The download file is named from the code and sha, and the relative apk name is resolved
        // under /app/ on the portal origin.
        assertTrue(download().getDestination().toString().endsWith("app-update-15-" + Updates.cached(app).sha + ".apk"));
        assertEquals("https://garden-portal.example/app/ru.evrania.sad-15.apk", download().getUri().toString());
        assertEquals("loading", prefs().getString("state", null));
        // Pause and resume run another check, yet the pending job is the same object and no second
        // download is requested.
        screen.pause().resume();
        idle(Updates.worker);
        assertSame(job, app.getSystemService(JobScheduler.class).getPendingJob(Updates.JOB));
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void jobChecksInTheBackgroundAndFinishes() throws Exception {
        portal.publish("1.5.0", 15, 12, 26, apk);
        check(true);
        portal.publish("1.6.0", 16, 12, 26, apk);
        // A running download at 2,800 of 11,200 bytes is stored as progress 25.
        download().setStatus(DownloadManager.STATUS_RUNNING);
        download().setBytesSoFar(apk.length / 4);
        UpdateJob service = Robolectric.setupService(UpdateJob.class);
        // onStartJob returns true and finishes the job once its check is done. Within that first
        // minute the check keeps the cached 1.5.0 even though 1.6.0 is published.
        assertTrue(service.onStartJob(mock(JobParameters.class)));
        idle(Updates.worker);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(15, Updates.cached(app).code);
        assertEquals(25, prefs().getInt("progress", -1));
        // After 61 seconds, the next job fetches the feed again and caches 1.6.0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        service.onStartJob(mock(JobParameters.class));
        idle(Updates.worker);
        assertEquals(16, Updates.cached(app).code);
    }

    @Test
    public void failedAndVanishedDownloadsStartAgainAndAFinishedOneBecomesReady() throws Exception {
        portal.publish("1.5.0", 15, 12, 26, apk);
        check(true);
        long first = prefs().getLong("download", -1);
        download().setStatus(DownloadManager.STATUS_FAILED);
        // A failed download is removed and replaced by a new one, even by a check that is not
        // visible.
        check(false);
        long second = prefs().getLong("download", -1);
        assertTrue(second != first && downloads().getRequest(first) == null);
        // A download that has vanished from DownloadManager is requested again as well.
        app.getSystemService(DownloadManager.class).remove(second);
        check(true);
        assertTrue(prefs().getLong("download", -1) != second);
        assertEquals("loading", prefs().getString("state", null));

        prefs().edit().remove("download").putString("state", "failed").commit();
        check(false);
        assertEquals("failed", prefs().getString("state", null));
        check(true);
        assertEquals("loading", prefs().getString("state", null));

        // A successful download with its verified file makes the state ready and posts
        // Updates.NOTICE, whose tap opens InstallUpdate.
        download().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        verified();
        check(true);
        assertEquals("ready", prefs().getString("state", null));
        Intent notice = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Updates.NOTICE).contentIntent).getSavedIntent();
        assertEquals(InstallUpdate.class.getName(), notice.getComponent().getClassName());
    }

    @Test
    public void installHandsTheVerifiedApkToTheInstaller() throws Exception {
        portal.publish("1.5.0", 15, 12, 26, apk);
        check(true);
        // Without a verified file, the activity finishes without starting the installer.
        InstallUpdate nothing = Robolectric.setupActivity(InstallUpdate.class);
        idle(Updates.worker);
        assertTrue(nothing.isFinishing());
        assertNull(shadowOf(nothing).getNextStartedActivity());

        verified();
        InstallUpdate install = Robolectric.setupActivity(InstallUpdate.class);
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The installer gets a content URI under the "ru.evrania.sad.updates" authority, named
        // from the code and sha, with read permission granted.
        assertEquals("content://ru.evrania.sad.updates/updates/15-" + Updates.cached(app).sha + ".apk", installer.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue(install.isFinishing());
    }

    @Test
    public void aVerifiedMandatoryReleaseOpensTheInstallerOnTheForeground() throws Exception {
        // Required 15 is above the installed 14, so the release is mandatory. Once its file is
        // verified, the next resume opens InstallUpdate.
        portal.publish("1.5.0", 15, 15, 26, apk);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle(Updates.worker);
        verified();
        screen.pause().resume();
        idle(Updates.worker);
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(InstallUpdate.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aFeedNoLongerNewerClearsAndABadOneKeepsTheCache() throws Exception {
        portal.publish("1.5.0", 15, 12, 26, apk);
        check(true);
        File file = verified();
        check(true);
        String release = prefs().getString("release", null);
        // A truncated feed and a feed for another package both leave the cached release and the
        // ready state unchanged.
        portal.feed = "{\"package\":\"ru.evrania.sad\"";
        check(true);
        portal.feed = release.replace("\"ru.evrania.sad\"", "\"ru.evrania.other\"");
        check(true);
        assertEquals(release, prefs().getString("release", null));
        assertEquals("ready", prefs().getString("state", null));

        // 1.4.0 is no longer newer, so the check deletes the file, drops the state and download,
        // and cancels the notice.
        portal.publish("1.4.0", 14, 12, 26, apk);
        check(true);
        assertFalse(file.exists());
        assertFalse(prefs().contains("state") || prefs().contains("download"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}

/*
 * Checks the update rules without downloading anything. Release refuses a feed for another package
 * or one without sha256, and resolves a relative apk path against the portal origin. Updates.newer
 * and Updates.mandatory compare a release with the installed version code and the device SDK.
 * Failed or oversized feeds keep the cached release, and status skips writing values that have not
 * changed.
 */
package ru.syvano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.evrania.sad.PortalTestCase;

@RunWith(RobolectricTestRunner.class)
public class UpdatesRulesTest extends PortalTestCase {
    /**
     * A valid feed for the app's package; "ab" repeated 32 times gives a digest of 64 hex
     * characters.
     */
    private static JSONObject feed(long code, long required, int minSdk) throws JSONException {
        return new JSONObject().put("package", "ru.evrania.sad").put("version", "1.5.0").put("code", code)
                .put("required", required).put("minSdk", minSdk).put("bytes", 10).put("sha256", "ab".repeat(32))
                .put("apk", "/files/app.apk");
    }

    @Test
    public void releaseParsingRefusesAnotherPackageAndResolvesTheApk() throws Exception {
        assertThrows(JSONException.class, () -> new Release(feed(15, 12, 26), "ru.evrania.other"));
        JSONObject missing = feed(15, 12, 26);
        missing.remove("sha256");
        assertThrows(JSONException.class, () -> new Release(missing, "ru.evrania.sad"));
        assertEquals("https://garden-portal.example/files/app.apk", new Release(feed(15, 12, 26), "ru.evrania.sad").apk(app));
        assertEquals("https://cdn.example/a.apk",
                new Release(feed(15, 12, 26).put("apk", "https://cdn.example/a.apk"), "ru.evrania.sad").apk(app));
    }

    @Test
    public void newerAndMandatoryAgainstTheInstalledCodeAndDevice() throws Exception {
        // These asserts pin the installed code at 14. Required 15 is mandatory and 14 is not; code
        // 15 is newer and 14 is not. A minSdk of 99, above the device's, makes even required 16
        // not mandatory.
        assertTrue(Updates.mandatory(app, new Release(feed(15, 15, 26), "ru.evrania.sad")));
        assertFalse(Updates.mandatory(app, new Release(feed(15, 14, 26), "ru.evrania.sad")));
        assertTrue(Updates.newer(app, new Release(feed(15, 14, 26), "ru.evrania.sad")));
        assertFalse(Updates.newer(app, new Release(feed(14, 15, 26), "ru.evrania.sad")));
        assertFalse(Updates.mandatory(app, new Release(feed(16, 16, 99), "ru.evrania.sad")));
    }

    @Test
    public void feedFailuresAndOversizedFeedsKeepTheCache() throws Exception {
        portal.publish("1.5.0", 15, 12, 26, new byte[10]);
        String published = portal.feed;
        // submit(...).get() runs the check on Updates.worker and waits for it, so the cache is
        // read only after all three checks.
        Updates.worker.submit(() -> Updates.check(app, true)).get();
        portal.publish("1.6.0", 16, 12, 26, new byte[10]);
        // 8192 trailing spaces push the 1.6.0 feed over the size limit, and failing then makes the
        // portal answer 500. The 1.5.0 feed stays cached throughout.
        portal.feed = portal.feed + " ".repeat(8192);
        Updates.worker.submit(() -> Updates.check(app, true)).get();
        portal.failing = true;
        Updates.worker.submit(() -> Updates.check(app, true)).get();
        assertEquals(published, Updates.prefs(app).getString("release", null));
    }

    @Test
    public void statusSkipsAnUnchangedWrite() {
        SharedPreferences prefs = mock(SharedPreferences.class);
        // The mock already holds the same state and progress, so status must not open an editor at
        // all.
        when(prefs.getString("state", "")).thenReturn("loading");
        when(prefs.getInt("progress", -1)).thenReturn(40);
        Updates.status(prefs, "loading", 40);
        verify(prefs, never()).edit();
    }
}

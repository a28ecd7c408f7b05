package ru.evrania.sad;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import portal.Portal;

/**
 * Runs each test against the portal stand-in, with WorkManager's test runtime and FCM's token
 * service stood in for (Google Play services can't run here).
 */
@Config(shadows = PortalTestCase.ShadowFirebaseMessaging.class, instrumentedPackages = "com.google.firebase.messaging")
public abstract class PortalTestCase {
    protected Portal portal;
    protected Application app;
    protected FirebaseMessaging messaging;

    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        static FirebaseMessaging instance;

        @Implementation
        protected static FirebaseMessaging getInstance() {
            return instance;
        }
    }

    @Before
    public void startPortal() throws Exception {
        portal = new Portal();
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        messaging = mock(FirebaseMessaging.class);
        when(messaging.getToken()).thenReturn(Tasks.forResult("token-1"));
        when(messaging.deleteToken()).thenReturn(Tasks.forResult(null));
        ShadowFirebaseMessaging.instance = messaging;
    }

    @After
    public void stopPortal() {
        idle(PushController.IO);
        portal.close();
    }

    /** Signs the member in and enables push as the page's "enable" would; returns the stored binding. */
    protected String register() throws Exception {
        CookieManager.getInstance().setCookie(PushController.ORIGIN, portal.cookie);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushController.IO.submit(() -> PushController.sync(app, true)).get();
        return PushController.prefs(app).getString("binding", null);
    }

    /** Waits until the executor's queued tasks have run, then runs what they posted to the main thread. */
    protected static void idle(ExecutorService executor) {
        try {
            executor.submit(() -> { }).get();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

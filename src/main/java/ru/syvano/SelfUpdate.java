package ru.syvano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** The library's one public entry, called each time the app's activity comes to the foreground. */
public final class SelfUpdate {
    private SelfUpdate() {
    }

    /** Schedules the hourly check, checks now, and opens the installer for a verified mandatory release. */
    public static void onResume(Activity activity) {
        Context context = activity.getApplicationContext();
        Updates.schedule(context);
        Updates.worker.execute(() -> {
            Updates.check(context, true);
            Release release = Updates.cached(context);
            if (Updates.mandatory(context, release) && Updates.verified(context, release).isFile()) {
                activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, InstallUpdate.class)));
            }
        });
    }
}

package ru.syvano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

/** Opened by the "update ready" notice: hands the verified APK to the package installer. */
public class InstallUpdate extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Context context = getApplicationContext();
        Release release = Updates.cached(context);
        File apk = release == null ? null : Updates.verified(context, release);
        if (Updates.newer(context, release) && apk.isFile()) {
            startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(FileProvider.getUriForFile(this, getPackageName() + ".updates", apk))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } else {
            // Nothing to install: bring the stored state and the notice up to date.
            Updates.worker.execute(() -> Updates.reconcile(context, true));
        }
        finish();
    }
}

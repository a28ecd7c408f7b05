/*
 * Handles Firebase token changes and data messages. A token change is handed to PushController.
 * Each data message for which PushHistory.seen returns false is copied into WorkManager input and
 * queued for PushDeliveryWorker, which runs once a network is connected.
 */
package ru.evrania.sad;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class EvraniaMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushController.tokenChanged(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> values = message.getData();
        if (PushHistory.seen(this, values)) {
            return;
        }
        Data.Builder input = new Data.Builder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            input.putString(value.getKey(), value.getValue());
        }
        // An issuedAt value sent by the server is kept. Only when it is absent is the send time,
        // in epoch milliseconds, stored as a string.
        if (!values.containsKey("issuedAt")) {
            input.putString("issuedAt", String.valueOf(message.getSentTime()));
        }
        // The work is expedited when quota allows and falls back to ordinary work instead of
        // failing.
        OneTimeWorkRequest delivery = new OneTimeWorkRequest.Builder(PushDeliveryWorker.class)
                .setInputData(input.build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        // The unique name is built from binding and notificationId, and KEEP drops a duplicate
        // while the first is still queued or running. A missing key appears as "null" inside the
        // name.
        WorkManager.getInstance(this).enqueueUniqueWork(
                "push:" + values.get("binding") + ":" + values.get("notificationId"),
                ExistingWorkPolicy.KEEP,
                delivery
        );
    }
}

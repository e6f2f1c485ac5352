/*
 * Turns each incoming FCM message that has a notification payload into a system notification;
 * data-only payloads are only logged. Tapping the notification starts HomeActivity in a fresh task
 * with title and body as the n_title and n_message extras, which HomeActivity.onCreate shows in a
 * dialog. Every notification uses id 0, so a new message replaces one still on screen.
 */
package com.zenrevio.hitmusicnetwork;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Konstants.DevLog(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Konstants.DevLog(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification mNotification = remoteMessage.getNotification();
            Konstants.DevLog(TAG, "Message Notification Body: " + mNotification.getBody());
            String mTitle = mNotification.getTitle();
            // A missing title gets a fixed default, because HomeActivity.onCreate shows its dialog
            // only when the title extra is non-null.
            if (mTitle == null) {
                mTitle = "yyyyy";
            }
            sendNotification(mTitle, mNotification.getBody());
        }
    }


    private void handleNow() {
        Konstants.DevLog(TAG, "Short lived task is done.");
    }

    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK clears the app's existing task, so a new HomeActivity is
        // created and its onCreate reads these extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("n_message", messageBody);
        intent.putExtra("n_title", title);
        // FLAG_UPDATE_CURRENT puts this message's extras into a live PendingIntent with the same
        // request code, because extras are not part of the match.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // HomeActivity.onCreate creates this channel; from API 26 on, the notification is posted
        // to this channel id.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}

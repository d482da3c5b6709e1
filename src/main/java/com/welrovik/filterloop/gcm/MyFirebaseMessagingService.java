/*
 * Turns each incoming Firebase message into a user-visible notification. A message with a
 * notification body is shown under the app name. A data message takes its title and body from the
 * "title" and "body" keys, with fallbacks. When the Facebook notifications library can present the
 * data as a card, that library shows it instead. Tapping the local notification opens
 * SplashActivity with the payload under the "push" extra. The large icon is decoded once and kept
 * in a field, and any failure is only reported to Crashlytics.
 */
package com.welrovik.filterloop.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.facebook.notifications.NotificationsManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrovik.filterloop.R;
import com.welrovik.filterloop.ui.activity.SplashActivity;

import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "logd";
    /**
     * Null until the first local notification is built; after that it is reused for every later
     * message this service instance handles.
     */
    private Bitmap largeIcon;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage);
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        try {
            String body, title;
            Intent intent = new Intent(this, SplashActivity.class).setAction(Intent.ACTION_VIEW);

            if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                title = getResources().getString(R.string.app_name);
                body = remoteMessage.getNotification().getBody();
                // Here "push" holds a String, while the data branch stores a Bundle under the same
                // key, so whatever reads the extra sees either type.
                intent.putExtra("push", remoteMessage.getNotification().getBody());
            } else if (remoteMessage.getData() != null) {
                // Missing keys fall back to defaults. A data map of only {"title": "Sale"} gives
                // the title "Sale" and the body "<app name> is waiting for you!".
                title = remoteMessage.getData().containsKey("title") ? remoteMessage.getData().get("title") : getResources().getString(R.string.app_name);
                body = remoteMessage.getData().containsKey("body") ? remoteMessage.getData().get("body") : String.format(Locale.getDefault(), "%s is waiting for you!", getResources().getString(R.string.app_name));

                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry: remoteMessage.getData().entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                intent.putExtra("push", bundle);

                // If the card can be shown, the library posts its own notification and the return
                // skips the local one built below.
                if (NotificationsManager.canPresentCard(bundle)) {
                    final Intent receiverIntent = new Intent(getApplicationContext(), SplashActivity.class);
                    NotificationsManager.presentNotification(this, bundle, receiverIntent);
                    return;
                }
            } else {
                title = getResources().getString(R.string.app_name);
                body = String.format(Locale.getDefault(), "%s is waiting for you!", getResources().getString(R.string.app_name));
            }

            if (largeIcon == null) {
                largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means each new message rewrites the extras
            // of the one shared PendingIntent instead of creating another.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_push_logo)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) MyFirebaseMessagingService.this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed ID 0 makes a new notification replace the previous one rather than stack
            // beside it.
            notificationManager.notify(0, notificationBuilder.build());
        } catch (Throwable e) {
            try {
                Crashlytics.logException(e);
            } catch (Throwable ignore) { }
        }
    }
}

/*
 * Checks that a push message becomes a notification, and that tapping it leads through the splash
 * screen to the album screen with the push data. A data message is handed straight to the
 * messaging service. The posted notification is read back through the notification manager shadow.
 * Its saved content intent is replayed into SplashActivity, and the activity that splash started
 * is opened in turn. A second, notification-only message must replace the first under the same id.
 */
package com.welrovik.filterloop.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.welrovik.filterloop.gcm.MyFirebaseMessagingService;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.ui.activity.MainAlbumActivity;
import com.welrovik.filterloop.ui.activity.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A push message (job 15): a notification whose tap starts the app on the album screen. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dataPushNotifiesAndItsTapOpensTheAlbumScreen() throws Exception {
        Application app = Host.start(tmp.newFolder());
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("title", "New filters");
        data.put("body", "Retro pack is out");
        service.onMessageReceived(new RemoteMessage(data, null));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The service posts under id 0 with no tag, which is where the shadow lookup finds it.
        Notification shown = notifications.getNotification(0);
        assertEquals("New filters", shadowOf(shown).getContentTitle());
        assertEquals("Retro pack is out", shadowOf(shown).getContentText());
        // getSavedIntent gives the intent wrapped in the PendingIntent; its "push" extra is a
        // bundle holding the data map.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("Retro pack is out", tap.getBundleExtra("push").getString("body"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // Splash forwards the push extras, so the album screen opened with splash's next intent
        // still carries the title.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainAlbumActivity.class.getName(), next.getComponent().getClassName());
        MainAlbumActivity main = Robolectric.buildActivity(MainAlbumActivity.class, next).setup().get();
        assertEquals("New filters", main.getIntent().getBundleExtra("push").getString("title"));

        // A notification payload: the app's name as title, its body as text and extra; it replaces the first.
        service.onMessageReceived(new RemoteMessage(Collections.<String, String>emptyMap(), new RemoteMessage.Notification("50% off")));
        shown = notifications.getNotification(0);
        // Still one notification: the second message used id 0 too, so it replaced the first.
        assertEquals(1, notifications.size());
        assertEquals("Filterloop", shadowOf(shown).getContentTitle());
        // For a notification payload the "push" extra is the body string, not a bundle as it is
        // for data messages.
        assertEquals("50% off", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("push"));
    }
}

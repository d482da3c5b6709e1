// Stand-in for Facebook in-app notification cards: presents no card, so pushes take the plain notification path.
package com.facebook.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationsManager {
    public static boolean canPresentCard(Bundle payload) {
        return false;
    }

    public static void presentNotification(Context context, Bundle payload, Intent intent) {
        Log.d("NotificationsManager", "presentNotification: " + payload);
    }

    public static boolean presentCardFromNotification(Activity activity) {
        return false;
    }
}

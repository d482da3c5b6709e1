package com.welrovik.ultralabtools.tasks.events;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import java.util.Locale;

/**
 * Store analytics: each event goes to the log and to the Facebook events logger, named after the
 * enum value in lower case ("event_store_open"), with the optional value under "value".
 */
public class EventHandler {

    public enum Events {
        EVENT_STORE_OPEN,
        EVENT_STORE_CLOSE,
        EVENT_PACK_OPEN,
        EVENT_PACK_CLOSE,
        EVENT_PACK_DOWNLOAD,
        EVENT_PACK_IMPRESSION
    }

    public static void event(Events event, Context context, String value) {
        String name = event.name().toLowerCase(Locale.US);
        Log.d("logd", "event: " + name + " = " + value);
        Bundle bundle = new Bundle();
        if (value != null) {
            bundle.putString("value", value);
        }
        AppEventsLogger.newLogger(context).logEvent(name, bundle);
    }
}

/*
 * Makes secure-settings reads answer ANDROID_ID with a fixed string when Robolectric has no value
 * for it. Every other name, and any stored ANDROID_ID, passes through unchanged. The plain lookup
 * and the per-user lookup both go through the same substitution.
 */
package com.welrovik.filterloop.host;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The device's secure settings as a phone has them: Robolectric's own leave ANDROID_ID unset,
 * which no device does.
 */
@Implements(Settings.Secure.class)
public class ShadowDeviceSettings extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return withDeviceId(name, ShadowSettings.ShadowSecure.getString(resolver, name));
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int user) {
        return withDeviceId(name, ShadowSettings.ShadowSecure.getStringForUser(resolver, name, user));
    }

    private static String withDeviceId(String name, String value) {
        // Only a null result for ANDROID_ID is replaced, so a value already put into the settings
        // still wins.
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "9774d56d682e549c" : value;
    }
}

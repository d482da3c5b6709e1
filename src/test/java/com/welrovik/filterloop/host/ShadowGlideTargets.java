package com.welrovik.filterloop.host;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;

/**
 * Each test starts the app as a new process does: Glide's statics, which Robolectric keeps from one
 * test to the next, are cleared, so that the Application can set its view tag id again.
 */
@Implements(ViewTarget.class)
public class ShadowGlideTargets {

    @Resetter
    public static void reset() throws ReflectiveOperationException {
        Glide.tearDown();
        for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
            Field field = ViewTarget.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("tagId") ? null : false);
        }
    }
}

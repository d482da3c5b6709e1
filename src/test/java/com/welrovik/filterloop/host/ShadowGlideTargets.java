package com.welrovik.filterloop.host;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;

/**
 * Each test starts the app as a new process does: Glide's statics, which Robolectric keeps from one
 * test to the next, are cleared, so that the Application can set its view tag id again.
 */
@Implements(ViewTarget.class)
public class ShadowGlideTargets {

    /** The Application's first call; Robolectric runs no @Resetter of a shadow declared here. */
    @Implementation
    protected static void setTagId(int tagId) throws ReflectiveOperationException {
        Glide.tearDown();
        for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
            Field field = ViewTarget.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("tagId") ? (Object) tagId : false);
        }
    }
}

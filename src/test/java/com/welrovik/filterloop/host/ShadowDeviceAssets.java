/*
 * Makes AssetManager.list return only a folder's direct children. Each path from Robolectric's
 * listing is cut at its first slash, and repeated names are dropped while first-seen order is
 * kept. The nested picker makes Robolectric choose this shadow for AssetManager.
 */
package com.welrovik.filterloop.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadow.api.ShadowPicker;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The assets as a device lists them: AssetManager.list gives a folder's direct children, where
 * Robolectric's own lists every file below the folder.
 */
@Implements(value = AssetManager.class, shadowPicker = ShadowDeviceAssets.Picker.class)
public class ShadowDeviceAssets extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // A LinkedHashSet keeps first-seen order and drops repeats, so many files under one
        // subfolder yield that subfolder's name once.
        Set<String> children = new LinkedHashSet<>();
        for (String name : ShadowArscAssetManager14.nativeList(ptr, path)) {
            // For example "packs/a.png" and "packs/b.png" both become "packs"; a name with no
            // slash is kept whole.
            children.add(name.split("/")[0]);
        }
        return children.toArray(new String[0]);
    }

    public static class Picker implements ShadowPicker<ShadowArscAssetManager14> {
        @Override
        public Class<? extends ShadowArscAssetManager14> pickShadowClass() {
            return ShadowDeviceAssets.class;
        }
    }
}

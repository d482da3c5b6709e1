/*
 * Collects the string keys used for bundles, preferences and intent actions, the request codes for
 * activity results and permission prompts, and the permission groups asked for together. It
 * extends the base components interface of the same name, so any class that implements it gets
 * both sets of constants by their plain names.
 */
package com.welrovik.ultralabtools;

import android.Manifest;

public interface BaseConstants extends com.welrovik.basecomponents.BaseConstants {
    public static final String BUNDLE_PACKS_LIST = "bundle.pack.list";
    public static final String BUNDLE_FILTER = "bundle.filter";
    public static final String PREF_DOWNLOADED_PACKS = "pref.downloaded.packs";
    public static final String PREF_SHOW_INFO_MESSAGE = "pref.show.info.message";
    public static final String ACTION_REFRESH = "action.refresh";
    public static final String FORCE_PRODUCT_ID = "bundle.force.product.id";

    /**
     * These are the request codes passed when starting activities or asking for permissions, and
     * they are matched against the code that comes back in the result.
     */
    int REQUEST_PICK_IMAGE = 1;
    int REQUEST_CAMERA_IMAGE = 2;
    int REQUEST_EXTERNAL_STORAGE = 22;
    int REQUEST_CAMERA = 100;
    int REQUEST_ACTION_FEEDBACK = 8;
    int REQUEST_ACTION_FOLLOW = 4;

    /**
     * Read and write storage are asked for as one group, so a single prompt covers both.
     */
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA
    };

    public static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
}

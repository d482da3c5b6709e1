/*
 * Key strings for shared preferences, intent actions, extras and bundle arguments, added to those
 * in BaseConstants. Stored preference values are found only under these exact strings, so changing
 * one loses what was saved.
 */
package com.welrovik.filterloop.common;

import com.welrovik.ultralabtools.BaseConstants;

public interface Constants extends BaseConstants {
    String PREFS_INSTALL_TRACKED = "prefs.install.tracked";

    String EXTRA_MAX_SIZE = "extra.max.size";

    String ACTION_PROCESSING_CANCEL = "action.processing.cancel";

    String BUNDLE_ALBUM_ID = "bundle.album.id";
    String BUNDLE_ALBUM_NAME = "bundle.album.name";
    String BUNDLE_SOURCE_CONTENT = "bundle.source.content";

    String ACTION_SHOW_ADS = "action.show.ads";

    String PREFS_WATCHING_PURCHASE = "prefs.watching.purchase";

    String BUNDLE_BANNER_VIDEO_NUMBER = "bundle.banner.video.number";

    String BUNDLE_OPEN_SUBS_FROM = "bundle.open.subs.from";

    String PREFS_SHOW_LAUNCH_UPGRADE_BANNER = "pres.show.launch.upgrade.banner";

    /**
     * Where the content being processed comes from: the camera, the gallery or a file path.
     */
    enum ContentSources {
        CAMERA, GALLERY, PATH
    }
}

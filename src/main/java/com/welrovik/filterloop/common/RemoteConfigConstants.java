/*
 * Parameter names read from remote config. They switch the launch upgrade banner and start
 * subscription screen, make all packs free, test the subscription button view, choose the ad click
 * action and set fullscreen ad fill, per-screen frequency and limit.
 */
package com.welrovik.filterloop.common;

/**
 * Remote config parameter names; each must match the server key exactly, including the
 * "ad_fullscreen" spellings.
 */
public interface RemoteConfigConstants {
    String KEY_SHOW_LAUNCH_UPGRADE_BANNER = "android_show_launch_upgrade_banner";
    String KEY_MAKE_ALL_PACKS_FREE = "android_make_all_packs_free";
    String KEY_SHOW_START_SUBSCRIPTION = "android_show_start_subscription";
    String KEY_TEST_SUBSCRIPTION_BUTTON_VIEW = "android_test_subscription_button_view";
    String KEY_AD_CLICK_ACTION = "android_ad_click_action";
    String KEY_FULLSCREEN_FILL_DEFAULT = "android_fullscreen_fill_default";
    String KEY_FULLSCREEN_FILL_FIRST_SESSION = "android_fullscreen_fill_first_session";
    String KEY_AD_FULLSCREEN_EVERY_SCREEN = "android_ad_fullscreen_every_screen";
    String KEY_AD_FULLSCREEN_LIMIT = "android_ad_fullscreen_limit";

}

/*
 * Robolectric tests of when the screens ask for ads and how the install referrer gets recorded.
 * Each test starts the host with a fresh temp folder. Purchases are set through the static
 * BillingClient.ownedSkus, which the @After method empties so a paid state cannot carry into the
 * next test. Private ad state on BaseActivity and StoreActivity is reached by reflection. The
 * store test edits the remote config's value map in place and restores it in finally.
 */
package com.welrovik.filterloop.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welrovik.filterloop.common.RemoteConfigManager;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.ui.activity.BaseActivity;
import com.welrovik.filterloop.ui.activity.MainAlbumActivity;
import com.welrovik.filterloop.ui.activity.PreviewActivity;
import com.welrovik.filterloop.ui.activity.StoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/** Ads as the screens ask for them (billing unpaid unless a test says paid), and install referrer tracking. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndReferrerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void start() throws Exception {
        app = Host.start(tmp.newFolder());
    }

    @After
    public void clearPaid() {
        // ownedSkus is static, so without this a purchase put by one test would make the next
        // test's screens behave as paid.
        BillingClient.ownedSkus.clear();
    }

    /**
     * Writes a 40x30 JPEG to a new temp file and opens the preview screen on its file URI through
     * setup, which runs the lifecycle up to resume.
     */
    private PreviewActivity preview() throws Exception {
        File photo = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Robolectric.buildActivity(PreviewActivity.class, new Intent().setData(Uri.fromFile(photo))
                .putExtra("bundle.source.content", 1)).setup().get();
    }

    @Test
    public void bannerIsRequestedOnlyWhileUnpaid() throws Exception {
        // An unpaid user's banner has an ad listener attached, which the test takes as the banner
        // ad being requested.
        assertNotNull(preview().getBannerView().getAdListener());

        // Owning the remove-ads in-app SKU must leave the next preview screen's banner with no
        // listener and GONE.
        BillingClient.ownedSkus.put(BillingClient.SkuType.INAPP, Collections.singletonList("filterloop.remove.ads"));
        PreviewActivity paid = preview();
        assertNull(paid.getBannerView().getAdListener());
        assertEquals(View.GONE, paid.getBannerView().getVisibility());
    }

    /** The album screen's interstitial after "action.show.ads"; firstSessionFill replaces the first-session fill rate. */
    private boolean interstitialShown(Integer firstSessionFill) throws Exception {
        // Only create runs here, so the fill-rate override is in place before start, postCreate
        // and resume run.
        ActivityController<MainAlbumActivity> main = Robolectric.buildActivity(MainAlbumActivity.class,
                new Intent("action.show.ads")).create();
        if (firstSessionFill != null) {
            Method fill = BaseActivity.class.getDeclaredMethod("setFillFirstSession", int.class);
            fill.setAccessible(true);
            fill.invoke(main.get(), firstSessionFill);
        }
        main.start().postCreate(null).resume();
        Method shown = BaseActivity.class.getDeclaredMethod("isFullscreenShowed");
        shown.setAccessible(true);
        return (Boolean) shown.invoke(main.get());
    }

    @Test
    public void interstitialNeedsNoPurchaseAndTheSessionsFillRate() throws Exception {
        // With no override the interstitial shows. A first-session fill of -1 blocks it. Once the
        // sessions count preference is 3, the same -1 no longer applies and it shows again.
        assertTrue(interstitialShown(null));
        assertFalse(interstitialShown(-1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("prefs.sessions.count", 3).commit();
        assertTrue(interstitialShown(-1));

        // A weekly subscription counts as paid and suppresses the interstitial even with the
        // default fill.
        BillingClient.ownedSkus.put(BillingClient.SkuType.SUBS, Collections.singletonList("filterloop.weekly.sub"));
        assertFalse(interstitialShown(null));
    }

    @Test
    public void storeInterstitialFollowsTheConfiguredFillRate() {
        // blockingGet waits for the config instance. Its private values map is edited in place, so
        // later reads see fullscreen ads turned on for every screen.
        FirebaseRemoteConfig config = RemoteConfigManager.INSTANCE.getRemoteConfig().blockingGet();
        Map<String, String> values = ReflectionHelpers.getField(config, "values");
        values.put("android_ad_fullscreen_every_screen", "true");
        try {
            StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
            Host.waitFor(() -> ReflectionHelpers.<Boolean>getField(store, "isFullscreenShowed"));
        } finally {
            // Restored in finally because the config instance is shared, and "true" would
            // otherwise reach later tests.
            values.put("android_ad_fullscreen_every_screen", "false");
        }
    }

    @Test
    public void playStoreReferrerIsTrackedAndTheAlbumScreenStarts() throws Exception {
        // The store package, its referrer service and an intent filter for the bind action are
        // registered, so a bind by that action can resolve to the service.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).installPackage(store);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The bound service answers with a referrer string and the current time in seconds as the
        // click timestamp.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle getInstallReferrer(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=ads&utm_medium=banner&promo");
                details.putLong("referrer_click_timestamp_seconds", System.currentTimeMillis() / 1000);
                return details;
            }
        });

        MainAlbumActivity main = Robolectric.buildActivity(MainAlbumActivity.class).setup().get();
        // Passes once the app has written prefs.install.tracked to the default preferences; the
        // album screen must not have finished meanwhile.
        Host.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getBoolean("prefs.install.tracked", false));
        assertFalse(main.isFinishing());
    }
}

/*
 * Robolectric tests of the subscription screen, with purchases decided by BillingClient.ownedSkus,
 * a static map from SKU type to owned SKUs. The map starts empty and is cleared after every test.
 * open() builds the screen visible, waits until it either finishes or lists four news items, then
 * lays out the window so shown-state checks see a real layout. The tests follow the launch upsell
 * from splash through the main screen, purchase-start events logged under the Answers tag, which
 * entitlements close the screen with a refresh result, restore with nothing owned, and the privacy
 * and close buttons.
 */
package com.welrovik.filterloop.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.welrovik.basecomponents.utils.PrefsUtils;
import com.welrovik.filterloop.app.FilterloopApp;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.ui.activity.MainAlbumActivity;
import com.welrovik.filterloop.ui.activity.SplashActivity;
import com.welrovik.filterloop.ui.activity.SubscriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The subscription screen (job 11) under the unpaid billing stand-in; paid only where a test sets it. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start(tmp.newFolder("photos"));
    }

    @After
    public void clearPaid() {
        // The owned-SKU map is static, so it must be emptied or a paid state would leak into the
        // next test.
        BillingClient.ownedSkus.clear();
    }

    private SubscriptionActivity open(Intent intent) {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().visible().get();
        // A screen whose account already owns a pro entitlement finishes at once without loading,
        // so either condition ends the wait.
        Host.waitFor(() -> screen.isFinishing() || screen.binding.list.getAdapter().getItemCount() == 4);
        View decor = screen.getWindow().getDecorView();
        // Lays out the whole window at 720x1280 so that isShown and the last visible position
        // reflect real sizes.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        return screen;
    }

    private static List<String> texts(Activity screen) {
        List<String> out = new ArrayList<>();
        Host.texts(screen.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Builds the intent with a banner video number and the name of the screen the user came from;
     * the source ends up in the logged events.
     */
    private Intent fromEditorTry(int video, String from) {
        return new Intent(app, SubscriptionActivity.class).putExtra("bundle.banner.video.number", video)
                .putExtra("bundle.open.subs.from", from);
    }

    @Test
    public void launchUpsellOpensScreenWithShippedNewsAndConfiguredButtons() {
        // With this flag stored, the main screen opens the upsell with the "launch" source.
        PrefsUtils.prefsPutBoolean("pres.show.launch.upgrade.banner", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        MainAlbumActivity main = Robolectric.buildActivity(MainAlbumActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        Intent upsell = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), upsell.getComponent().getClassName());
        assertEquals("launch", upsell.getStringExtra("bundle.open.subs.from"));

        SubscriptionActivity screen = open(upsell);
        assertEquals(View.GONE, screen.binding.progress.getVisibility());
        List<String> texts = texts(screen);
        // A news entry is read as its title, followed by its date and then its body text.
        int first = texts.indexOf("Double exposure");
        assertTrue(texts.toString(), first >= 0);
        assertEquals("Mar 12, 2019", texts.get(first + 1));
        assertEquals("Blend two photos into one with the new overlay modes.", texts.get(first + 2));
        assertEquals(4, screen.binding.list.getAdapter().getItemCount());
        ImageView image = screen.binding.list.getChildAt(0).findViewById(com.welrovik.filterloop.R.id.image);
        assertTrue(image.getDrawable() != null);
        // remote config default "two_button_view": the two-button layout, the lifetime button not shown
        assertEquals(View.GONE, screen.binding.buttonsProgress.getVisibility());
        assertEquals(View.VISIBLE, screen.binding.offersFlipper.getVisibility());
        assertEquals(screen.binding.subsButtonsType1.getRoot(), screen.binding.offersFlipper.getCurrentView());
        assertTrue(screen.binding.subsButtonsType1.subsWeekly.isShown());
        assertFalse(screen.binding.subsButtonsType2.purchaseLifetime.isShown());
    }

    @Test
    public void firstLaunchWithoutStoredBannerFlagOpensNothingButStoresTheConfigValue() {
        // Without a stored flag, the main screen opens nothing on first launch but stores the flag
        // as true for later launches.
        MainAlbumActivity main = Robolectric.buildActivity(MainAlbumActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(PrefsUtils.prefsGetBoolean("pres.show.launch.upgrade.banner", false));
    }

    @Test
    public void unpaidSubscribeAndPurchaseStartTheirFlowsButUnlockNothing() {
        SubscriptionActivity screen = open(fromEditorTry(3, "Beautify"));
        // Video number 3 leaves position 3, the fourth item, as the last visible one.
        assertEquals(3, ((LinearLayoutManager) screen.binding.list.getLayoutManager()).findLastVisibleItemPosition());
        // Clears the log so that only events from the three clicks below are counted.
        ShadowLog.clear();
        screen.binding.subsButtonsType1.subsWeekly.performClick();
        screen.binding.subsButtonsType1.subsAnnually.performClick();
        screen.binding.subsButtonsType2.purchaseLifetime.performClick();
        Host.waitFor(() -> true);

        List<String> started = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            if (item.msg.startsWith("event_purchase_started")) started.add(item.msg);
        }
        assertEquals(started.toString(), 3, started.size());
        // Expected events, in click order: weekly and annual subscriptions, then the lifetime
        // in-app product. Each event must also carry from=Beautify.
        String[][] expected = {{"filterloop.weekly.2.sub", "subs"}, {"filterloop.annually.2.sub", "subs"},
                {"filterloop.unlock.pro.content", "inapp"}};
        for (int i = 0; i < 3; i++) {
            assertTrue(started.get(i), started.get(i).contains("product_id=" + expected[i][0])
                    && started.get(i).contains("type=" + expected[i][1]) && started.get(i).contains("from=Beautify"));
        }
        assertFalse(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // With nothing owned, the clicks only start flows: the screen stays open with a cancelled
        // result and pro content stays locked.
        assertFalse(FilterloopApp.Companion.getBillingManager().isProContentUnlocked().blockingGet());
        assertFalse(texts(screen).toString(), texts(screen).contains("Oops, something went wrong"));
    }

    @Test
    public void onlyAProEntitlementClosesTheScreenWithTheRefreshResult() {
        // Each case gives the SKU type, the owned SKU and whether the screen should close. The
        // weekly subscription and the pro-content purchase close it; remove-ads and the monthly
        // subscription do not.
        Object[][] cases = {
                {"subs", "filterloop.weekly.sub", true},
                {"inapp", "filterloop.unlock.pro.content", true},
                {"inapp", "filterloop.remove.ads", false},
                {"subs", "filterloop.monthly.sub", false}};
        for (Object[] c : cases) {
            // Clears the map for each case so that only one SKU is owned at a time.
            BillingClient.ownedSkus.clear();
            BillingClient.ownedSkus.put((String) c[0], Collections.singletonList((String) c[1]));
            SubscriptionActivity screen = open(fromEditorTry(0, "adjust"));
            assertEquals(Arrays.toString(c), c[2], screen.isFinishing());
            if ((Boolean) c[2]) {
                assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
                assertEquals("action.refresh", shadowOf(screen).getResultIntent().getAction());
            }
        }
    }

    @Test
    public void restoreWithNoneFoundSaysSo() {
        SubscriptionActivity screen = open(fromEditorTry(0, "adjust"));
        screen.binding.restore.performClick();
        Host.waitFor(() -> texts(screen).contains("There are no subscription for this account"));
        // Restore shows its message in the screen and leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void privacyOpensThePolicyForTheAppAndCloseLeaves() {
        SubscriptionActivity screen = open(fromEditorTry(0, "adjust"));
        screen.binding.privacy.performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vendor.example/privacy?app=Filterloop", browser.getDataString());

        // Closing finishes the screen with a cancelled result, so the caller does not refresh.
        screen.binding.close.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}

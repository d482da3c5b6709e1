/*
 * Robolectric tests of the album screen's toolbar menu. Each test starts the host and opens the
 * screen visible, then fires items through the menu. After each item it checks the activity
 * started, the messages now on screen, and the SKU the billing manager took up for checkout.
 * Shadows switch connectivity off and make unresolvable intents fail, which reaches the offline
 * and no-app branches. Purchases go through the static BillingClient.ownedSkus, which is cleared
 * after each test.
 */
package com.welrovik.filterloop.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.welrovik.filterloop.R;
import com.welrovik.filterloop.app.FilterloopApp;
import com.welrovik.filterloop.common.BillingManager;
import com.welrovik.filterloop.host.Host;
import com.welrovik.filterloop.ui.activity.MainAlbumActivity;
import com.welrovik.filterloop.ui.activity.StoreActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

/** The album screen's toolbar menu (job 14). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainAlbumActivity main;

    @After
    public void clearPaid() {
        BillingClient.ownedSkus.clear();
    }

    private void open() throws Exception {
        Host.start(tmp.newFolder());
        // visible() attaches the window, whose decor view Host.texts then reads to find shown
        // messages.
        main = Robolectric.buildActivity(MainAlbumActivity.class).setup().visible().get();
    }

    /** Picks the item as the toolbar does; returns what it started, and the texts now on screen. */
    private Intent pick(int item, List<String> texts) {
        // performIdentifierAction returns false when no item has that id, so the assert also
        // catches a missing item.
        assertTrue(main.binding.toolbar.getMenu().performIdentifierAction(item, 0));
        // Idling the main looper runs the work the item posted before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is shared across picks, so it is cleared to hold only what this pick shows.
        texts.clear();
        Host.texts(main.getWindow().getDecorView(), texts);
        // getNextStartedActivity takes the intent off the queue, so each pick sees only what it
        // started, or null.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reads BillingManager's private currentCheckOutSku from the app-wide billing manager. It
     * holds a pair of SKU and screen once a purchase flow starts, and is null when none has.
     */
    private static Object checkout() throws Exception {
        Field sku = BillingManager.class.getDeclaredField("currentCheckOutSku");
        sku.setAccessible(true);
        return sku.get(FilterloopApp.billingManager);
    }

    @Test
    public void menuItemsStartTheirIntents() throws Exception {
        open();
        List<String> texts = new ArrayList<>();
        assertEquals("market://details?id=com.welrovik.filterloop.subs", pick(R.id.rate, texts).getDataString());
        // Feedback goes through a chooser wrapping a mail intent, so the mail details are read
        // from its EXTRA_INTENT.
        Intent chooser = pick(R.id.feedback, texts);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Filterloop feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://vendor.example/privacy?app=Filterloop", pick(R.id.privacy, texts).getDataString());
        assertEquals("market://search?q=pub:Example+Publisher", pick(R.id.more, texts).getDataString());
        assertEquals("http://store.vendor.example", pick(R.id.contribute, texts).getDataString());
        assertEquals(StoreActivity.class.getName(), pick(R.id.store, texts).getComponent().getClassName());

        // Unpaid: the remove-ads purchase flow is launched for its SKU, and it removes nothing.
        assertNull(pick(R.id.remove_ads, texts));
        // The pair holds the SKU and the screen name the purchase was launched from.
        assertEquals(new Pair<>("filterloop.remove.ads", "MainAlbumActivity_screen"), checkout());
        assertTrue(texts.toString(), !texts.contains("Ads has been already removed"));
    }

    @Test
    public void removeAdsSkipsProUsersAndSaysOwned() throws Exception {
        // A subscription alone makes the user paid, so remove-ads launches no checkout.
        BillingClient.ownedSkus.put(BillingClient.SkuType.SUBS, Collections.singletonList("filterloop.weekly.sub"));
        open();
        List<String> texts = new ArrayList<>();
        pick(R.id.remove_ads, texts);
        assertNull(checkout());

        BillingClient.ownedSkus.clear();
        // With only the remove-ads in-app SKU owned, the item shows the already-removed message
        // instead.
        BillingClient.ownedSkus.put(BillingClient.SkuType.INAPP, Collections.singletonList("filterloop.remove.ads"));
        pick(R.id.remove_ads, texts);
        assertTrue(texts.toString(), texts.contains("Ads has been already removed"));
    }

    @Test
    public void offlineAndMissingAppsGiveTheirMessages() throws Exception {
        open();
        List<String> texts = new ArrayList<>();
        // The online network info is kept so it can be restored; setting it to null makes the
        // network-dependent items show the offline message and start nothing.
        ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        for (int item : new int[]{R.id.feedback, R.id.contribute, R.id.store}) {
            assertNull(pick(item, texts));
            assertTrue(texts.toString(), texts.contains("No internet connection"));
        }

        // Back online, checkActivities(true) makes starting an intent that no installed activity
        // resolves fail, which reaches each item's no-app branch.
        shadowOf(net).setActiveNetworkInfo(online);
        shadowOf(main.getApplication()).checkActivities(true);
        assertNull(pick(R.id.rate, texts));
        assertNull(pick(R.id.feedback, texts));
        assertTrue(texts.toString(), texts.contains("There are no email clients installed."));
        assertNull(pick(R.id.privacy, texts));
        assertTrue(texts.toString(), texts.contains("No browsers found"));

        // Registering a browser for the web search address lets "more" fall back to it once the
        // market search link fails to resolve.
        String web = "http://play.google.com/store/search?q=pub:Example+Publisher";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        assertEquals(web, pick(R.id.more, texts).getDataString());
    }
}

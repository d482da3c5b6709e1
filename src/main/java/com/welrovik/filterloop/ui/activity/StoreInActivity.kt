/*
 * Runs the pack store screen on top of the base store activity and decides when ads appear on it.
 * Most overrides only hand the base class layout and view ids. The billing manager supplies owned
 * SKUs, starts in-app purchases, and feeds `cantShowAds`. `cantShowAds` gates every ad step: the
 * banner is set up in `onCreate`, resumed and possibly joined by one interstitial in `onResume`,
 * paused in `onPause`, and a full-screen ad follows `download`.
 */
package com.welrovik.filterloop.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.crashlytics.android.Crashlytics
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.welrovik.basecomponents.utils.*
import com.welrovik.filterloop.R
import com.welrovik.filterloop.app.FilterloopApp
import com.welrovik.filterloop.common.AdsManagerHolder
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.filterloop.common.RemoteConfigManager
import com.welrovik.filterloop.service.ServiceHelper
import com.welrovik.filterloop.ui.adapters.StoreInAdapter
import com.welrovik.ultralabtools.activity.BaseAbstractStoreInActivity
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter
import com.welrovik.ultralabtools.models.Price
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.util.Random

class StoreInActivity : BaseAbstractStoreInActivity() {
    /**
     * Read once in onCreate from preferences (default 1 when the key is absent); a value of 0 or 1
     * selects the first-session remote-config threshold in onResume.
     */
    private var sessionCount: Long = 0
    /**
     * Limits the onResume interstitial to at most one per activity instance, because onResume runs
     * again every time the screen returns to the foreground.
     */
    private var isFullscreenShowed = false

    override fun getActivityId(): Int = R.layout.activity_store_in

    override fun getHeaderViewId(): Int = R.layout.store_in_header

    override fun getTitleId(): Int = R.id.navigation_title

    override fun getBackButtonId(): Int = R.id.navigation_back

    override fun getHeaderImageId(): Int = R.id.header_photo

    override fun getHeaderTitleId(): Int = R.id.detail_title

    override fun getHeaderDescription(): Int = R.id.detail_text

    override fun getDownloadButtonTitleId(): Int = R.id.download_button_title


    override fun getDownloadButtonId(): Int = R.id.download_button

    override fun getListId(): Int = R.id.list

    override fun getAdapter(): BaseAbstractStoreInAdapter = StoreInAdapter(R.layout.store_in_item, this)

    /**
     * measuredHeight stays 0 until actionView has gone through a measure pass, so both deltas are
     * 0 if they are read before layout.
     */
    override fun getFromYDelta(): Int {
        return actionView.measuredHeight
    }

    override fun getToYDelta(): Int {
        return actionView.measuredHeight
    }

    override fun getProgressId(): Int = R.id.progress

    override fun getActionButtonId(): Int = R.id.detail_action

    override fun getRootView(): View {
        return findViewById(R.id.store_in_root)
    }

    override fun getActionViewId(): Int = R.id.action_view


    override fun getOfferViewId(): Int = R.id.pack_offer_view


    override fun getOfferDescriptionId(): Int = R.id.offer_description

    override fun getOfferActionId(): Int = R.id.offer_action


    override fun getCloseOfferButtonId(): Int = R.id.close_offer

    override fun getBackgroundServiceIntent(activity: Activity): Intent {
        return Intent(this, ServiceHelper::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionCount = prefsGetLong("prefs.sessions.count", 1)
        // True means ads are disabled, so the banner is hidden; otherwise a listener logs
        // "ad_banner_show" on every successful load before the banner is requested.
        cantShowAds().subscribe { isSubs ->
            val view: AdView = findViewById(R.id.banner)
            if (isSubs) {
                view.visibility = View.GONE
            } else {
                view.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        val params = Bundle()
                        params.putString("content_id", "ad_mob")
                        AppEventsLogger.newLogger(this@StoreInActivity).logEvent("ad_banner_show", params)
                    }
                }
                AdsManagerHolder.getInstance(this@StoreInActivity).loadBanner(view)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes ownership on every resume so purchases made elsewhere reach the base class as
        // a SKU list; a null purchasesList skips the update, and errors are only logged.
        FilterloopApp.billingManager.allPurchases().subscribe(
                { purchases ->
                    purchases.purchasesList?.let {
                        onPurchasesUpdate(it.map(Purchase::getSku))
                    }
                }, { error ->
            Crashlytics.log(javaClass.simpleName + ":onResume")
            Crashlytics.logException(error)
            error.printStackTrace()
        })
        cantShowAds().subscribe { isSubs ->
            if (isSubs) {
                // A missing banner view ends only this subscriber lambda; the rest of onResume
                // still runs.
                val view: AdView? = findViewById(R.id.banner) ?: return@subscribe
                view?.visibility = View.GONE
            } else {
                val view: AdView? = findViewById(R.id.banner)
                view?.resume()
                AdsManagerHolder.getInstance(this@StoreInActivity).onResume(this@StoreInActivity)
                // The two fill values act as thresholds against a random value from 0 to 100, and
                // the boolean must be true for any interstitial to show.
                RemoteConfigManager.remoteConfig.subscribe { remoteConfig ->

                    val sessionFirsValue = remoteConfig.getLong("android_fullscreen_fill_first_session").toInt()
                    val sessionDefValue = remoteConfig.getLong("android_fullscreen_fill_default").toInt()
                    val sessionEveryScreen = remoteConfig.getBoolean("android_ad_fullscreen_every_screen")
                    if (sessionCount == 0L || sessionCount == 1L) {
                        // Example: a first-session value of 30 passes when getRandom() is 300 or
                        // more (300 × 0.1 = 30). That is 701 of 1001 outcomes, about 70%. A value
                        // of 0 always passes, and any value above 100 never does.
                        if (sessionFirsValue <= getRandom() * 0.1) {
                            if (sessionEveryScreen) {
                                if (!isFullscreenShowed) {
                                    isFullscreenShowed = true
                                    AdsManagerHolder.getInstance(this@StoreInActivity).showInterstitialAds(applicationContext)
                                }

                            }
                        }
                    } else {
                        if (sessionDefValue <= getRandom() * 0.1) {
                            if (sessionEveryScreen) {
                                if (!isFullscreenShowed) {
                                    isFullscreenShowed = true
                                    AdsManagerHolder.getInstance(this@StoreInActivity).showInterstitialAds(applicationContext)
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an integer spread evenly over 0..1000 inclusive, because nextInt(1001) excludes its
     * bound; a new Random is created on each call.
     */
    fun getRandom(): Int {
        val rand = Random()
        val min = 0
        val max = 1000
        return rand.nextInt(max + 1) + min
    }

    /**
     * Flattens the owned purchases into lowercase SKUs. A failure from the billing call or the
     * list mapping becomes an empty list, so the base class always gets a list.
     */
    override fun getAllPurchases(): Single<List<String>> {
        return FilterloopApp.billingManager.allPurchases()
                .map { it.purchasesList }
                .onErrorReturnItem(mutableListOf())
                .toObservable()
                .concatMapIterable { it }
                .map { it.sku.toLowerCase() }
                .toList()
    }

    /**
     * Sends failures reported by the base class to Crashlytics with a class-name tag, so they can
     * be told apart from the onResume and boughtItem logs.
     */
    override fun logException(throwable: Throwable?) {
        Crashlytics.log(javaClass.simpleName + ":logException")
        Crashlytics.logException(throwable)
    }

    override fun onPause() {
        super.onPause()
        // Pauses the banner and the ads manager only when ads are allowed, matching the resume
        // path that only runs in that case.
        cantShowAds()
                .filter { it.not() }
                .subscribe {
                    val view: AdView? = findViewById(R.id.banner)
                    view?.pause()
                    AdsManagerHolder.getInstance(this@StoreInActivity).onPause(this@StoreInActivity)
                }
    }

    /**
     * Starts an in-app (not subscription) purchase, tagged with the pack title or
     * "store_in_screen" when there is no model or title. Only the start is logged here; ownership
     * reaches the screen through the purchase refresh in onResume.
     */
    override fun boughtItem(sku: String) {
        FilterloopApp.billingManager
                .purchase(this@StoreInActivity, sku, BillingClient.SkuType.INAPP, storeModel?.packTitle ?: "store_in_screen")
                .subscribe({ Log.d(TAG, "Purchase started") }, {
                    Crashlytics.log(javaClass.simpleName + ":boughtItem")
                    Crashlytics.logException(it)
                    it.printStackTrace()
                    // A failed purchase start is shown to the user as well as logged.
                    showMessage(it.message)
                })
    }

    override fun download(packQueue: List<String>?, price: Price?) {
        // The base download runs first, and the full-screen ad is requested afterwards only when
        // ads are not disabled.
        super.download(packQueue, price)
        cantShowAds()
                .filter { it.not() }
                .subscribe {
                    AdsManagerHolder.getInstance(this@StoreInActivity).showAnyFullScreenAds(applicationContext)
                }
    }

    override fun canDownloadPaid(): Boolean {
        // Always allows paid packs to be downloaded from this screen.
        return true
    }

    /**
     * PRO builds always emit true. SUBS and FREE builds combine the two billing checks, so either
     * pro content or remove-ads being owned disables ads; for example, false and true gives true.
     * The when covers every Builds value, so it needs no else branch.
     */
    protected fun cantShowAds(): Single<Boolean> {
        return when (AppConfigUtils.currentBuild) {
            AppConfigUtils.Builds.SUBS,
            AppConfigUtils.Builds.FREE -> {
                Single.zip(
                        FilterloopApp.billingManager.isProContentUnlocked(),
                        FilterloopApp.billingManager.isRemoveAdsPurchased(),
                        BiFunction { isSubscriptiblePurchased, isRemoveAdsPurchased ->
                            return@BiFunction isSubscriptiblePurchased || isRemoveAdsPurchased
                        })
            }
            AppConfigUtils.Builds.PRO -> Single.just(true)
        }
    }
}

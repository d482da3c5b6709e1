/*
 * Shows the store list of packs, filters it by tab, and runs banner and interstitial ads and the
 * remove-ads purchase. The base activity loads the data, and onDataReceived keeps it in
 * mStoreModels, which the tab listener rebuilds the adapter from on every selection. cantShowAds
 * is the shared gate that onCreate, onResume and onPause each query before touching ads.
 * isFullscreenShowed and sessionCount, read once in onCreate, decide whether onResume may show an
 * interstitial.
 */
package com.welrovik.filterloop.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.util.Log
import android.view.View
import com.android.billingclient.api.BillingClient
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.welrovik.basecomponents.services.BaseService
import com.welrovik.basecomponents.utils.*
import com.welrovik.filterloop.R
import com.welrovik.filterloop.app.FilterloopApp
import com.welrovik.filterloop.common.AdsManagerHolder
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.filterloop.common.RemoteConfigManager
import com.welrovik.filterloop.service.ServiceHelper
import com.welrovik.filterloop.ui.adapters.StoreAdapter
import com.welrovik.ultralabtools.activity.BaseAbstractStoreActivity
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter
import com.welrovik.ultralabtools.models.StoreModel
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import java.util.Random

class StoreActivity : BaseAbstractStoreActivity() {

    /**
     * Read once in onCreate; the values 0 and 1 both count as the first session when onResume
     * picks the interstitial threshold.
     */
    private var sessionCount: Long = 0

    lateinit var tabLayout: TabLayout

    lateinit var banner: AdView
    lateinit var removeAds: View

    /**
     * Set to true just before an interstitial is requested, so later onResume calls in the same
     * activity instance never show another one.
     */
    private var isFullscreenShowed: Boolean = false


    override fun getActivityId(): Int {
        return R.layout.activity_store
    }

    override fun getBackButtonId(): Int {
        return R.id.navigation_close
    }

    override fun getListId(): Int {
        return R.id.list
    }

    override fun getProgressId(): Int {
        return R.id.progress
    }

    override fun getRootView(): View {
        return findViewById(R.id.store_root)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing key yields 1, so a user with no stored count gets the first-session odds.
        sessionCount = prefsGetLong("prefs.sessions.count", 1L)

        tabLayout = findViewById(R.id.tab_layout)
        // This tab is selected before the listener is attached, so no filtering runs for it here
        // and the adapter keeps whatever the base class loaded.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_all), true)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_filters))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_textures))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Each selection starts again from the full mStoreModels list, so switching tabs
                // never stacks filters; tab 0 keeps the full list unchanged.
                adapter.clear()
                adapter.addAll(mStoreModels)
                val it = adapter.all.listIterator()
                when (tab.position) {
                    0 -> {

                    }
                    1 -> {
                        // "Filters" tab: drop texture packs
                        val all = ArrayList<StoreModel>()
                        // Matches are collected first and removed after the loop, so the adapter
                        // is not changed while its iterator is still walking it.
                        while (it.hasNext()) {
                            val next = it.next()
                            if (next.packType == FilterloopApp.packTextureType) {
                                all.add(next)
                            }
                        }
                        for (next in all) {
                            adapter.remove(next)
                        }
                    }
                    2 -> {
                        // "Textures" tab: drop filter packs
                        val all = ArrayList<StoreModel>()
                        while (it.hasNext()) {
                            val next = it.next()
                            if (next.packType == FilterloopApp.packFilterType) {
                                all.add(next)
                            }
                        }
                        for (next in all) {
                            adapter.remove(next)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })


        // Tabs appear now only if models already exist; otherwise onDataReceived makes them
        // visible when data arrives.
        if (mStoreModels != null && !mStoreModels.isEmpty()) {
            tabLayout.visibility = View.VISIBLE
        }

        banner = findViewById(R.id.banner)
        removeAds = findViewById(R.id.remove_ads)


        // When ads are allowed, the listener is attached before loadBanner so that load and
        // failure callbacks reach it; when they are not, the banner is hidden.
        cantShowAds()
            .subscribe(Consumer { disabled ->
                if (!disabled) {
                    banner.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            val eventParams = Bundle()
                            eventParams.putString("content_id", "ad_mob")
                            AppEventsLogger.newLogger(this@StoreActivity)
                                .logEvent("ad_banner_show", eventParams)

                            // Moves the list's top padding down by the banner's measured height
                            // once an ad has loaded.
                            list?.setPadding(0, banner.measuredHeight, 0, 0)
                            Log.d(TAG, "Banner loaded")
                        }

                        override fun onAdFailedToLoad(i: Int) {
                            super.onAdFailedToLoad(i)
                            Log.d(TAG, "Banner loading failed, response = [$i]")
                            // A failed banner is removed from layout so it leaves no empty space.
                            banner.visibility = View.GONE
                        }
                    }
                    AdsManagerHolder.getInstance(this).loadBanner(banner)
                } else {
                    banner.visibility = View.GONE
                }
            })

        removeAds.setOnClickListener { removeAds() }

    }

    override fun onPause() {
        super.onPause()
        // Pauses the banner and the ads manager only when ads may show, which mirrors the resume
        // calls in onResume.
        cantShowAds()
            .filter { disable -> !disable }
            .subscribe(Consumer {
                banner.pause()
                AdsManagerHolder.getInstance(this).onPause(this)
            })
    }

    /**
     * In the FREE build the remove-ads item is bought directly. In SUBS it is bought only when pro
     * content is still locked. Only ITEM_ALREADY_OWNED and errors produce a message; other
     * response codes stay silent.
     */
    fun removeAds() {
        when (AppConfigUtils.currentBuild) {
            AppConfigUtils.Builds.FREE -> {
                FilterloopApp.billingManager
                    .purchase(this, "filterloop.remove.ads", BillingClient.SkuType.INAPP, "store_screen")
                    .subscribe(Consumer { responseCode ->
                        if (responseCode != null && responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                            showMessage("Ads has been already removed")
                        }
                    }, Consumer { throwable ->
                        throwable.printStackTrace()
                        showMessage("Oops, something went wrong")
                    })
            }
            AppConfigUtils.Builds.SUBS -> {
                // If pro content is already unlocked, the filter makes the chain complete empty,
                // so no purchase starts and no message is shown.
                FilterloopApp.billingManager.isProContentUnlocked()
                    .filter { unlocked -> !unlocked }
                    .flatMap { FilterloopApp.billingManager.purchase(this, "filterloop.remove.ads", BillingClient.SkuType.INAPP, "store_screen").toMaybe() }
                    .subscribe(Consumer { responseCode ->
                        if (responseCode != null && responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                            showMessage("Ads has been already removed")
                        }
                    }, Consumer { throwable ->
                        throwable.printStackTrace()
                        showMessage("Oops, something went wrong")
                    })

            }
            AppConfigUtils.Builds.PRO -> {}
        }
    }

    override fun onResume() {
        super.onResume()

        // Ads disabled hides both the banner and the remove-ads button; otherwise ads resume and
        // the remote config may trigger an interstitial.
        cantShowAds()
            .subscribe(Consumer { disabled ->
                if (disabled) {
                    banner.visibility = View.GONE
                    removeAds.visibility = View.GONE
                } else {
                    banner.resume()
                    AdsManagerHolder.getInstance(this).onResume(this)
                    RemoteConfigManager.remoteConfig.subscribe(Consumer { config ->

                        val firstSessionPercentage = config.getLong("android_fullscreen_fill_first_session").toInt()
                        val fullscreenPercentage = config.getLong("android_fullscreen_fill_default").toInt()
                        val androidAdFullscreenEveryScreen = config.getBoolean("android_ad_fullscreen_every_screen")
                        // Session 0 or 1 uses the first-session value, and any later session uses
                        // the default value.
                        if (sessionCount == 0L || sessionCount == 1L) {
                            // getRandom() * 0.1 spans 0.0 to 100.0, and the ad shows when the
                            // configured value is at or above it. With 30, a draw of 200 gives
                            // 20.0 and shows, while 500 gives 50.0 and does not, so a larger value
                            // raises the chance.
                            if (firstSessionPercentage >= getRandom() * 0.1 && androidAdFullscreenEveryScreen && !isFullscreenShowed) {
                                isFullscreenShowed = true
                                AdsManagerHolder.getInstance(this@StoreActivity).showInterstitialAds(applicationContext)
                            }
                        } else {
                            if (fullscreenPercentage >= getRandom() * 0.1 && androidAdFullscreenEveryScreen && !isFullscreenShowed) {
                                isFullscreenShowed = true
                                AdsManagerHolder.getInstance(this@StoreActivity).showInterstitialAds(applicationContext)
                            }
                        }


                    })
                }
            })

    }

    /**
     * nextInt's bound is exclusive, so nextInt(1001) gives a uniform integer from 0 through 1000
     * inclusive.
     */
    fun getRandom(): Int {
        return Random().nextInt(1000 - 0 + 1) + 0
    }


    override fun getBackgroundServiceIntent(activity: Activity): Intent {
        return Intent(activity, ServiceHelper::class.java)
    }

    /**
     * A failure in allPurchases becomes an empty list, so this Single emits an empty list instead
     * of failing from that source. Each purchase is reduced to its SKU in lower case.
     */
    override fun getAllPurchases(): Single<List<String>> {
        return FilterloopApp.billingManager.allPurchases()
            .map { it -> it.purchasesList }
            .onErrorReturnItem(ArrayList())
            .toObservable()
            .concatMapIterable { entityList -> entityList }
            .map { entity -> entity.sku.toLowerCase() }
            .toList()
    }

    override fun getStoreInIntent(): Intent {
        return Intent(this, StoreInActivity::class.java)
    }

    /**
     * mStoreModels is assigned first because the tab listener rebuilds the adapter from it;
     * findPurchased runs after setData has filled the list.
     */
    override fun onDataReceived(result: List<StoreModel>) {
        mStoreModels = result
        tabLayout.visibility = View.VISIBLE
        setData(result)
        findPurchased()
    }

    override fun onServiceRequested(service: BaseService) {

    }

    /**
     * A new StoreAdapter is built on every call.
     */
    override fun getAdapter(): BaseAbstractStoreAdapter {
        return StoreAdapter(R.layout.store_item, this)
    }

    /**
     * Releases the banner, which onCreate always assigns, when the activity ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        banner.destroy()
    }

    /**
     * if pro build - just return true
     * if free/subs - do billing query
     *
     * @return true if subscribed or ads removal purchased, false otherwise
     */
    protected fun cantShowAds(): Single<Boolean> {
        // The PRO build never queries billing. SUBS and FREE wait for both billing checks, and ads
        // are off when either the subscription or the remove-ads purchase is true; an error in
        // either check fails the whole Single.
        return when (AppConfigUtils.currentBuild) {
            AppConfigUtils.Builds.PRO -> Single.just(true)
            AppConfigUtils.Builds.SUBS, AppConfigUtils.Builds.FREE -> Single.zip(
                FilterloopApp.billingManager.isProContentUnlocked(),
                FilterloopApp.billingManager.isRemoveAdsPurchased(),
                BiFunction<Boolean, Boolean, Boolean> { isSubscribe, isRemoveAds -> isSubscribe || isRemoveAds })
        }
    }

    override fun onItemClicked(storeModel: StoreModel, position: Int, v: View) {
        super.onItemClicked(storeModel, position, v)

        // Only PAID packs are logged, tagged with their product id and the store screen as the
        // source.
        if (storeModel.type === StoreModel.Type.PAID) {
            val mFacebookEvents = AppEventsLogger.newLogger(this)
            val b = Bundle()
            b.putString("product_id", storeModel.productId)
            b.putString("from", "store_screen")
            mFacebookEvents.logEvent("event_click_on_paid_pack", b)
        }
    }

}

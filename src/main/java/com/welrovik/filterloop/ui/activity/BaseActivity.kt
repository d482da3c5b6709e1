/*
 * Base activity that ties an MVP delegate to the Android lifecycle, shows or hides banner ads
 * based on purchase state, and logs a screen-open analytics event. onCreate reads the stored
 * session count, subscribes to remote config for fullscreen-ad settings, then asks cantShowAds
 * whether to hide the banner or attach a listener and load it. onPause and onResume repeat that
 * check to pause or resume ads, and onDestroy destroys the same banner. Subclasses opt in by
 * overriding getBannerView and getRemoveAdsView. Ad and purchase decisions branch on the build
 * type, and PRO builds are always treated as ad-free.
 */
package com.welrovik.filterloop.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.arellomobile.mvp.MvpDelegate
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.welrovik.basecomponents.utils.*
import com.welrovik.filterloop.R
import com.welrovik.filterloop.app.FilterloopApp
import com.welrovik.filterloop.common.AdsManagerHolder
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.filterloop.common.Constants
import com.welrovik.filterloop.common.RemoteConfigManager
import com.welrovik.filterloop.service.ServiceHelper
import com.welrovik.ultralabtools.activity.BaseAbstractActivity

import io.reactivex.Single
import io.reactivex.functions.BiFunction

import java.util.Random

abstract class BaseActivity : BaseAbstractActivity(), Constants {
    /**
     * Created lazily on first access, which happens in onCreate, so every later lifecycle call
     * reaches the same delegate bound to this activity.
     */
    val mvpDelegate: MvpDelegate<BaseActivity> by lazy { MvpDelegate(this) }
    protected var fullScreenEveryScreen: Boolean = false

    private var mMvpDelegate: MvpDelegate<out BaseActivity>? = null

    /**
     * Default used until the remote config value "android_ad_click_action" arrives in
     * initializeAds.
     */
    protected var adClickAction: Int = 5
    protected var isFullscreenShowed: Boolean = false
    private var sessionCount: Long = 0

    /**
     * Fill rates on a 0–100 scale compared in canShowFullscreen; with the default of 100 a
     * fullscreen ad is always allowed until remote config replaces them.
     */
    protected var fillFirstSession: Int = 100
    protected var fillDefault: Int = 100

    /**
     * Shows a generic error message
     *
     * @param throwable - throwable
     */
    protected fun handleException(throwable: Throwable) {
        showMessage("Oops, something went wrong")
    }


    public override fun getServiceObservable(): Single<ServiceHelper> {
        return super.getServiceObservable()
            .cast(ServiceHelper::class.java)
    }

    open fun getBannerView(): AdView? {
        return null
    }

    open fun getRemoveAdsView(): View? {
        return null
    }

    open fun onBannerLoaded() {

    }

    override fun getBackgroundServiceIntent(activity: Activity): Intent {
        return Intent(this, ServiceHelper::class.java)
    }

    override fun checkNotDownloaded() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mvpDelegate.onCreate(savedInstanceState)
        // A stored count of 0 or 1 makes canShowFullscreen use fillFirstSession instead of
        // fillDefault.
        sessionCount = prefsGetLong("prefs.sessions.count", 0L)
        initializeAds()

        val bannerView = getBannerView()
        if (bannerView != null) {
            // Pro or remove-ads owners get the banner hidden and never loaded; everyone else gets
            // a listener and a load request.
            cantShowAds().subscribe { cantShowAds ->
                if (cantShowAds) {
                    bannerView.visibility = View.GONE
                } else {
                    // The listener is attached before loadBanner so that load callbacks reach it.
                    bannerView.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            val params = Bundle()
                            params.putString("content_id", "ad_mob")
                            AppEventsLogger.newLogger(this@BaseActivity).logEvent("ad_banner_show", params)
                            onBannerLoaded()
                        }

                        override fun onAdFailedToLoad(errorCode: Int) {
                            super.onAdFailedToLoad(errorCode)
                            Log.d(TAG, "Banner loading failed, response = [$errorCode]")
                            // A failed load hides the banner so no empty ad area stays on screen.
                            bannerView.visibility = View.GONE
                        }
                    }
                    AdsManagerHolder.getInstance(this).loadBanner(bannerView)
                }
            }
        }

        val removeAdView = getRemoveAdsView()
        if (removeAdView != null) {
            removeAdView.setOnClickListener {
                removeAds()
            }
        }

        // Each branch yields a Single<Boolean>; PRO builds count as paid without asking the
        // billing manager.
        when (AppConfigUtils.currentBuild) {
            AppConfigUtils.Builds.SUBS, AppConfigUtils.Builds.FREE -> {
                FilterloopApp.billingManager.isProContentUnlocked()
            }
            AppConfigUtils.Builds.PRO -> {
                Single.just(true)
            }
        }.subscribe { userWithSubscription ->
            val bundle = Bundle()
            // The class name with "Activity" removed becomes the screen name, e.g.
            // MainAlbumActivity gives "MainAlbum".
            bundle.putString("screen_name", javaClass.simpleName.replace("Activity", ""))
            bundle.putString("user_type", if (userWithSubscription) "paid" else "free")
            AppEventsLogger.newLogger(this@BaseActivity).logEvent("event_open_screen", bundle)

            val customEvent = CustomEvent("event_open_screen")
            // Every bundle entry is copied into the Answers event so both analytics services
            // receive the same attributes.
            for (key in bundle.keySet()) {
                customEvent.putCustomAttribute(key, bundle.getString(key))
            }

            Answers.getInstance().logCustom(customEvent)
        }
    }

    override fun onStart() {
        super.onStart()
        mvpDelegate.onAttach()

    }

    override fun onStop() {
        super.onStop()
        mvpDelegate.onDetach()
    }

    override fun onDestroy() {
        // Only the activity whose simple name matches MainAlbumActivity, ignoring case, releases
        // the shared billing manager.
        if (MainAlbumActivity::class.java.simpleName.equals(javaClass.simpleName, ignoreCase = true)) {
            FilterloopApp.billingManager.onDestroy()
        }
       mvpDelegate.onDestroyView()

        // Presenters are destroyed only when the activity is really finishing, so they survive a
        // configuration change.
        if (isFinishing) {
            mvpDelegate.onDestroy()
        }
        val bannerView = getBannerView()
        bannerView?.destroy()
        super.onDestroy()
        forceCallGc()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mvpDelegate.onSaveInstanceState(outState)
        // The delegate is detached after state is saved, so presenters stop sending commands to a
        // view whose state is already stored.
        mvpDelegate.onDetach()
    }

    private var dialog: MaterialDialog? = null

    /**
     * The dialog is built once and reused; each call sets its window to a transparent square whose
     * width and height are both progress_dialog_width.
     */
    protected val progressDialog: MaterialDialog get() {
        if (dialog == null)
            dialog = MaterialDialog.Builder(this)
                .customView(R.layout.progress_dialog, false)
                .build()
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.setLayout(resources
                    .getDimension(R.dimen.progress_dialog_width).toInt(), resources
                    .getDimension(R.dimen.progress_dialog_width).toInt())
        return dialog!!
    }

    private fun initializeAds() {
        // Values arrive asynchronously, so until this subscription fires, the field defaults
        // declared above are in effect.
        RemoteConfigManager.remoteConfig.subscribe {remoteConfig ->
            fullScreenEveryScreen = remoteConfig.getBoolean("android_ad_fullscreen_every_screen")
            adClickAction = remoteConfig.getLong("android_ad_click_action").toInt()
            fillFirstSession = remoteConfig.getLong("android_fullscreen_fill_first_session").toInt()
            fillDefault = remoteConfig.getLong("android_fullscreen_fill_default").toInt()
        }
    }

    protected fun canShowFullscreen(): Boolean {
        // getRandom returns 0–1000, so scaling by 0.1 gives 0.0–100.0 to compare with the
        // percentage fill rates.
        val randomNumber = getRandom() * 0.1
        // Example: fillDefault 30 with a random 450 gives 45.0 and returns false, while a random
        // 200 gives 20.0 and returns true; a fill of 100 always passes because 100.0 is the
        // maximum.
        val result = if (sessionCount == 0L || sessionCount == 1L) {
            fillFirstSession >= randomNumber
        } else {
            fillDefault >= randomNumber
        }
        Log.d(TAG, "fill default: $fillDefault, random value: $randomNumber")
        Log.d(TAG, "Can show fullscreen: $result")
        return result
    }

    private fun getRandom(): Int {
        val random = Random()
        // nextInt(1001) yields 0 to 1000 inclusive.
        return random.nextInt(1000 - 0 + 1) + 0
    }

    override fun onPause() {
        super.onPause()
        // Pausing happens only when ads can be shown; ad-free users emit true, which the filter
        // drops.
        cantShowAds().filter { !it }.subscribe {
            getBannerView()?.pause()
            AdsManagerHolder.getInstance(this).onPause(this)
        }
    }

    override fun onResume() {
        super.onResume()
        mvpDelegate.onAttach()
        // Ad-free users also lose the remove-ads button, since there is nothing left to remove.
        cantShowAds().subscribe { cantShowAds ->
            if (cantShowAds) {
                getRemoveAdsView()?.visibility = View.GONE
                getBannerView()?.visibility = View.GONE
            } else {
                getBannerView()?.resume()
                AdsManagerHolder.getInstance(this).onResume(this)
            }
        }
    }

    fun removeAds() {
        when (AppConfigUtils.currentBuild) {
            AppConfigUtils.Builds.SUBS, AppConfigUtils.Builds.FREE -> {
                // The filter turns the Single into a Maybe, so users with pro content unlocked
                // complete without any purchase flow.
                FilterloopApp.billingManager.isProContentUnlocked()
                    .filter { v -> !v }
                    .flatMap {
                        FilterloopApp.billingManager.purchase(this, "filterloop.remove.ads",
                            "inapp", javaClass.simpleName + "_screen")
                            .toMaybe()
                    }.subscribe({ result ->
                        // 7: item already owned
                        if (result != null && result == 7) showMessage("Ads has been already removed")
                    }, { throwable ->
                        throwable.printStackTrace()
                        // Any failure in the billing chain ends here and shows the same generic
                        // message as handleException.
                        showMessage("Oops, something went wrong")
                    })
            }
            // PRO builds already have no ads, so nothing is purchased.
            AppConfigUtils.Builds.PRO -> {

            }
        }
    }

    protected fun cantShowAds(): Single<Boolean> {
        return when (AppConfigUtils.currentBuild) {
            AppConfigUtils.Builds.SUBS, AppConfigUtils.Builds.FREE -> {
                // Both billing checks run together, and ads are suppressed if either pro content
                // or the remove-ads item is owned.
                Single.zip(FilterloopApp.billingManager.isProContentUnlocked(),
                    FilterloopApp.billingManager.isRemoveAdsPurchased(),
                    BiFunction { isProContentUnlocked: Boolean, isRemoveAdsPurchased: Boolean -> isProContentUnlocked || isRemoveAdsPurchased })
            }
            AppConfigUtils.Builds.PRO -> {
                 Single.just(true)
            }
        }
    }
}

/*
 * Manages full-screen and banner ads for the app through a single process-wide manager that
 * combines IronSource and AdMob. `getInstance` creates that manager on the first call and, on
 * later calls, only swaps in the newest activity. IronSource is set up lazily through a cached
 * `Completable`, and every IronSource show or reload is chained onto it. AdMob interstitial and
 * rewarded ads are loaded right away in the constructor, and their listeners reload them after
 * each close or failure. Each show request logs both providers' readiness to Answers, shows
 * IronSource when it is ready and otherwise AdMob, then logs a Facebook app event for the one
 * shown.
 */
package com.welrovik.filterloop.common

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.appevents.AppEventsLogger
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener
import com.ironsource.mediationsdk.sdk.RewardedInterstitialListener
import com.welrovik.filterloop.R
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

object AdsManagerHolder {
    const val TAG = "logd:ads"

    private lateinit var ads: AdsManager

    @JvmStatic
    fun getInstance(activity: Activity): AdsManager {
        // Only the first caller's activity reaches the constructor, so the AdMob objects are built
        // from that activity's application context for the whole process.
        if (!this::ads.isInitialized) {
            ads = AdsManager(activity)
        }
        // This runs on every call, including the first, so the deferred IronSource init uses
        // whichever activity asked most recently.
        ads.activityRef = WeakReference(activity)
        return ads
    }

    class AdsManager(activity: Activity) {

        /**
         * The latest calling activity, held weakly so that the process-wide manager keeps no
         * destroyed activity; IronSource's deferred init takes it.
         */
        internal var activityRef = WeakReference(activity)

        private val rewardedListener: RewardedInterstitialListener
        private val interstitialListener: InterstitialListener
        /**
         * This is `lateinit` because the IronSource listeners built just above refer to it before
         * it is assigned. They only fire after `IronSource.init` has run inside this
         * `Completable`, by which time it is set.
         */
        private lateinit var ads: Completable
        private var banner: Completable? = null
        private lateinit var adMobInterstitialAd: com.google.android.gms.ads.InterstitialAd
        private lateinit var adMobRewarded: com.google.android.gms.ads.reward.RewardedVideoAd

        /**
         * Counts interstitials actually shown by either provider during this manager's life; it is
         * never reset here. Rewarded ads do not raise it.
         */
        private var fullscreenCount = 0
        /**
         * Starts at 5 and is replaced when the remote value arrives. If the remote config stream
         * errors, the trace is printed and 5 stays in force.
         */
        private var fullscreenLimit = 5

        init {
            // The remote value is read as a Long and narrowed with `toInt()`, so it is used as a
            // plain count of interstitials.
            RemoteConfigManager.remoteConfig
                .map { it.getLong("android_ad_fullscreen_limit").toInt() }
                .subscribe({ fullscreenLimit = it }) { it.printStackTrace() }

            rewardedListener = object : RewardedInterstitialListener {
                override fun onInterstitialAdRewarded() {
                    Log.d(TAG, "onInterstitialAdRewarded")
                }
            }
            // After a load failure, a show failure, a close or a successful show, the listener
            // asks IronSource for the next interstitial.
            interstitialListener = object : InterstitialListener {

                override fun onInterstitialAdLoadFailed(p0: IronSourceError?) {
                    Log.d(TAG, "onInterstitialAdLoadFailed: ${p0?.errorMessage}")
                    // The reload is chained on the cached init, so it waits until IronSource has
                    // been initialized.
                    ads.subscribe { IronSource.loadInterstitial() }
                }

                override fun onInterstitialAdClosed() {
                    Log.d(TAG, "onInterstitialAdClosed")
                    ads.subscribe { IronSource.loadInterstitial() }
                }

                override fun onInterstitialAdShowFailed(p0: IronSourceError?) {
                    Log.d(TAG, "onInterstitialAdShowFailed: ${p0?.errorMessage}")
                    ads.subscribe { IronSource.loadInterstitial() }
                }

                override fun onInterstitialAdClicked() {
                    Log.d(TAG, "onInterstitialAdClicked")
                }

                override fun onInterstitialAdReady() {
                    Log.d(TAG, "onInterstitialAdReady")
                }

                override fun onInterstitialAdOpened() {
                    Log.d(TAG, "onInterstitialAdOpened")
                }

                override fun onInterstitialAdShowSucceeded() {
                    Log.d(TAG, "onInterstitialAdShowSucceeded")
                    ads.subscribe { IronSource.loadInterstitial() }
                }
            }

            // IronSource is initialized once; later subscribers wait for the cached completion
            ads = Completable.create {
                Log.d(TAG, "Try to initialize IronSource")
                // If the activity has already been collected, the init fails with this error
                // instead of calling IronSource without an activity.
                val current = activityRef.get() ?: return@create it.onError(IllegalStateException("No activity to initialize IronSource"))
                val advertisingId = IronSource.getAdvertiserId(current)
                // The advertiser id becomes the IronSource user id only when it is non-empty;
                // otherwise no user id is set.
                if (advertisingId.isNotEmpty()) {
                    IronSource.setUserId(advertisingId)
                }
                IronSource.init(
                    current,
                    current.resources.getString(R.string.IRONSOURCE_APP_KEY),
                    IronSource.AD_UNIT.INTERSTITIAL,
                    IronSource.AD_UNIT.REWARDED_VIDEO
                )
                // The first interstitial is requested here during init; later requests come from
                // `interstitialListener` after each close or failure.
                IronSource.loadInterstitial()
                IronSource.setInterstitialListener(interstitialListener)
                IronSource.setRewardedInterstitialListener(rewardedListener)
                Log.d(TAG, "Iron source initialization finished")
                it.onComplete()
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .cache()

            // AdMob setup runs at once on the calling thread, separate from the deferred
            // IronSource init, with the application context that the ad objects may keep.
            initInterstitialAdMob(activity.applicationContext)
            initRewardedAdMob(activity.applicationContext)
        }

        /**
         * The first interstitial request carries the two test-device ids, while reloads from
         * `onAdClosed` and `onAdFailedToLoad` build a plain request without them.
         */
        private fun initInterstitialAdMob(context: Context) {
            adMobInterstitialAd = com.google.android.gms.ads.InterstitialAd(context)
            adMobInterstitialAd.adUnitId = context.getString(R.string.ADMOB_INTERESTITIAL_KEY)
            val adRequest = com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("10AE74D01F1FB9020B0A23E8213649F9")
                .build()

            adMobInterstitialAd.adListener = object : com.google.android.gms.ads.AdListener() {
                override fun onAdClosed() {
                    adMobInterstitialAd.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
                }

                override fun onAdFailedToLoad(i: Int) {
                    adMobInterstitialAd.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
                }
            }
            adMobInterstitialAd.loadAd(adRequest)
        }

        /**
         * The rewarded ad is the shared instance for the application context. Unlike the
         * interstitial, its reloads reuse the same request with the test devices, and the unit key
         * is read again from resources on each load.
         */
        private fun initRewardedAdMob(context: Context) {
            adMobRewarded = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(context)
            val adRequest = com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("10AE74D01F1FB9020B0A23E8213649F9")
                .build()
            adMobRewarded.rewardedVideoAdListener = object : com.google.android.gms.ads.reward.RewardedVideoAdListener {
                override fun onRewardedVideoAdClosed() {
                    adMobRewarded.loadAd(context.getString(R.string.ADMOB_REWARDED_KEY), adRequest)
                }

                override fun onRewardedVideoAdFailedToLoad(p0: Int) {
                    adMobRewarded.loadAd(context.getString(R.string.ADMOB_REWARDED_KEY), adRequest)
                }

                override fun onRewardedVideoCompleted() {
                }

                override fun onRewardedVideoAdOpened() {
                }

                override fun onRewarded(p0: com.google.android.gms.ads.reward.RewardItem?) {
                }

                override fun onRewardedVideoStarted() {
                }

                override fun onRewardedVideoAdLoaded() {
                }

                override fun onRewardedVideoAdLeftApplication() {
                }
            }

            adMobRewarded.loadAd(context.getString(R.string.ADMOB_REWARDED_KEY), adRequest)
        }

        /**
         * The rewarded path has no limit check, and the interstitial fallback is forced, so this
         * method is never stopped by `fullscreenLimit`.
         */
        fun showAnyFullScreenAds(context: Context) {
            if (isRewardedVideoAvailable()) {
                showRewardedAds(context)
            } else {
                showInterstitialAds(context, force = true)
            }
        }

        /**
         * This is true when either provider already has a rewarded video loaded. It is checked at
         * call time, before the IronSource init has necessarily finished.
         */
        fun isRewardedVideoAvailable(): Boolean {
            return IronSource.isRewardedVideoAvailable() || adMobRewarded.isLoaded
        }

        /**
         * The work waits for the cached IronSource init. Both analytics events are logged whether
         * or not anything is shown; if neither provider has a video by then, nothing is shown and
         * no Facebook event is sent.
         */
        fun showRewardedAds(context: Context) {
            Log.d(TAG, "Show  Rewarded ad")
            ads.subscribe {
                Log.d(TAG, "Ironsource are available, try to show Rewarded")
                Log.d(TAG, "Show ads, is rewarded loaded: ${IronSource.isRewardedVideoAvailable()}")

                val event = CustomEvent("event_show_fullscreen")
                event.putCustomAttribute("provider", "ironsource")
                event.putCustomAttribute("type", "rewarded")
                event.putCustomAttribute("available", IronSource.isRewardedVideoAvailable().toString())
                Answers.getInstance().logCustom(event)

                val admobEvent = CustomEvent("event_show_fullscreen")
                admobEvent.putCustomAttribute("provider", "admob")
                admobEvent.putCustomAttribute("type", "rewarded")
                admobEvent.putCustomAttribute("available", adMobRewarded.isLoaded.toString())
                Answers.getInstance().logCustom(admobEvent)


                // IronSource is preferred. For example, if IronSource is not ready and AdMob is
                // loaded, the AdMob video is shown and the Facebook event carries `content_id`
                // "admob"; if both are ready, only IronSource shows.
                if (IronSource.isRewardedVideoAvailable()) {
                    IronSource.showRewardedVideo()
                    val facebookEventBundle = Bundle()
                    facebookEventBundle.putString("content_id", "ironsource")
                    facebookEventBundle.putString("content_type", "rewarded")
                    AppEventsLogger.newLogger(context).logEvent("ad_fullscreen_show", facebookEventBundle)
                } else if (adMobRewarded.isLoaded) {
                    adMobRewarded.show()
                    val facebookEventBundle = Bundle()
                    facebookEventBundle.putString("content_id", "admob")
                    facebookEventBundle.putString("content_type", "rewarded")
                    AppEventsLogger.newLogger(context).logEvent("ad_fullscreen_show", facebookEventBundle)
                }
            }
        }

        /**
         * This is the unforced form, so it is subject to `fullscreenLimit`.
         */
        fun showInterstitialAds(context: Context) {
            showInterstitialAds(context, false)
        }

        fun showInterstitialAds(context: Context, force: Boolean) {
            Log.d(TAG, "Show Interstitial ad")
            // The count is compared with <, so with a limit of 5 up to five unforced interstitials
            // can be shown. Forced calls skip the check but still raise the count when an ad is
            // shown.
            if (force || fullscreenCount < fullscreenLimit) ads.subscribe {
                Log.d(TAG, "Ironsource are available, try to show Interstitial")
                Log.d(TAG, "Show ads, is interstitial loaded: ${IronSource.isInterstitialReady()}")

                val event = CustomEvent("event_show_fullscreen")
                event.putCustomAttribute("provider", "ironsource")
                event.putCustomAttribute("type", "interstitial")
                event.putCustomAttribute("available", IronSource.isInterstitialReady().toString())
                Answers.getInstance().logCustom(event)

                val admobEvent = CustomEvent("event_show_fullscreen")
                admobEvent.putCustomAttribute("provider", "admob")
                admobEvent.putCustomAttribute("type", "interstitial")
                admobEvent.putCustomAttribute("available", adMobInterstitialAd.isLoaded.toString())
                Answers.getInstance().logCustom(admobEvent)

                // The same IronSource-first order as rewarded ads applies here. The count rises
                // only in the branch that actually shows an ad, so a call with neither provider
                // ready leaves it unchanged.
                if (IronSource.isInterstitialReady()) {
                    IronSource.showInterstitial()
                    fullscreenCount++
                    val facebookEventBundle = Bundle()
                    facebookEventBundle.putString("content_id", "ironsource")
                    facebookEventBundle.putString("content_type", "interstitial")
                    AppEventsLogger.newLogger(context).logEvent("ad_fullscreen_show", facebookEventBundle)
                } else if (adMobInterstitialAd.isLoaded) {
                    adMobInterstitialAd.show()
                    fullscreenCount++
                    val facebookEventBundle = Bundle()
                    facebookEventBundle.putString("content_id", "admob")
                    facebookEventBundle.putString("content_type", "interstitial")
                    AppEventsLogger.newLogger(context).logEvent("ad_fullscreen_show", facebookEventBundle)
                }
            } else Log.d(TAG, "Show interstitial ad: impression limit exceeded")
        }

        /**
         * This loads straight into the given view with test-device ids, without waiting for the
         * IronSource init and without touching the full-screen count.
         */
        fun loadBanner(adView: com.google.android.gms.ads.AdView) {
            Log.d(TAG, "Show google banner")
            Log.d(TAG, "google banner are available, try to load")
            adView.loadAd(
                com.google.android.gms.ads.AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("10AE74D01F1FB9020B0A23E8213649F9")
                    .build()
            )
        }

        fun onResume(activity: Activity) {
        }

        fun onPause(activity: Activity) {
        }
    }
}

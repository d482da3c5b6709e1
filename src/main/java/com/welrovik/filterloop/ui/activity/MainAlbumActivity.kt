/*
 * Drives the main album screen. On top of the inherited album list, it wires a toolbar menu of
 * store, rating, feedback and purchase-restore actions, and routes incoming share or view intents
 * into the preview-then-edit flow. It also keeps the list in step with the device's image store. A
 * boolean flag raised by several entry points (a preview that does not return OK, ad actions in
 * intents) is consumed in onResume to decide on an interstitial. Until an install is marked
 * tracked, each launch connects to the install referrer service; once details are read, the parsed
 * parameters go to two analytics loggers and the install is marked tracked.
 */
package com.welrovik.filterloop.ui.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.View

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.appevents.AppEventsLogger
import com.facebook.notifications.NotificationsManager
import com.welrovik.basecomponents.utils.*
import com.welrovik.filterloop.R
import com.welrovik.filterloop.app.FilterloopApp
import com.welrovik.filterloop.common.AdsManagerHolder
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.filterloop.common.Constants
import com.welrovik.filterloop.common.RemoteConfigManager
import com.welrovik.ultralabtools.models.HistoryManager
import com.welrovik.ultralabtools.tasks.events.EventHandler

import java.net.URLEncoder

class MainAlbumActivity : AlbumActivity(), InstallReferrerStateListener {
    /**
     * Initialized only in onCreate when the install is not yet tracked;
     * onInstallReferrerSetupFinished can use it because that callback only arrives after
     * startConnection on this same client.
     */
    private lateinit var mReferrerClient: InstallReferrerClient
    /**
     * Set by showAds and read in onResume, where it gates the interstitial together with the
     * inherited fullscreen checks.
     */
    private var needToShowAd: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.let {
            val text = getString(R.string.app_name).toUpperCase()
            // Replacing the empty string inserts a space before every character and at the end, so
            // "ABC" becomes " A B C " and trim leaves "A B C".
            it.title = text.replace("", " ").trim()
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        initMenu()

        handleIntent(this.intent)
        handleIntentForFB(this.intent)

        // Hidden unconditionally on this screen; removing ads is reached only through the toolbar
        // menu item.
        binding.removeAds.visibility = View.GONE

        binding.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any downward scroll (positive dy) hides the camera button; upward scrolls and a
                // dy of zero show it again.
                if (dy > 0)
                    binding.camera.hide()
                else
                    binding.camera.show()
            }
        })

        // The flag is only set in onInstallReferrerSetupFinished after referrer details are read,
        // so a failed or unsupported connection leaves it false and the connection is made again
        // on the next launch.
        if (!prefsGetBoolean("prefs.install.tracked", false)) {
            mReferrerClient = InstallReferrerClient.newBuilder(this).build()
            mReferrerClient.startConnection(this)
        }

        //show open subs for first launch, if launch upgrade banner allowed
        if (prefsGetLong("prefs.sessions.count", 1) == 1L) {
            // A missing session count defaults to 1, so an absent preference counts as the first
            // session. The banner preference has a default of false, and the remote-config fetch
            // that writes it is only started after this check.
            if (AppConfigUtils.currentBuild === AppConfigUtils.Builds.SUBS
                    && prefsGetBoolean("pres.show.launch.upgrade.banner", false)
            ) {
                startActivity(Intent(this, SubscriptionActivity::class.java).putExtra("bundle.open.subs.from", "launch"))

                // The same "launch" source is passed to SubscriptionActivity and logged as the
                // event parameter.
                val logger = AppEventsLogger.newLogger(this)
                val bundle = Bundle()
                bundle.putString("from", "launch")
                logger.logEvent("open_subscription", bundle)
            }
        }

        // Fetch failures are turned into true, so an unreadable config enables the banner; the
        // stored value is only consulted while the session count is 1.
        RemoteConfigManager.remoteConfig
                .map { it.getBoolean("android_show_launch_upgrade_banner") }
                .onErrorReturn { true }
                .subscribe(
                        { prefsPutBoolean("pres.show.launch.upgrade.banner", it) },
                        { it.printStackTrace() }
                )
    }

    /**
     * Left empty, so the only interstitial from this screen comes from the needToShowAd path in
     * onResume.
     */
    override fun showFullScreenAd() {}

    override fun showTermOfServiceDialog(): Boolean {
        return true
    }

    /**
     * Inflates the same menu resource that initMenu puts into the toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    private fun initMenu() {
        binding.toolbar.inflateMenu(R.menu.menu_main)

        // Each handled item returns true to consume the click; unknown ids return false so the
        // click is left to other handlers.
        binding.toolbar.setOnMenuItemClickListener { menuItem ->

            when (menuItem.itemId) {
                R.id.contribute -> {
                    contribute()
                    true
                }
                R.id.feedback -> {
                    sendFeedback()
                    true
                }
                R.id.more -> {
                    moreApps()
                    true
                }
                R.id.privacy -> {
                    privacyPolicy()
                    true
                }
                R.id.rate -> {
                    rate()
                    true
                }
                R.id.remove_ads -> {
                    removeAds()
                    true
                }
                R.id.restore -> {
                    restorePurchases()
                    true
                }
                R.id.store -> {
                    openStore()
                    true
                }
                else -> false
            }
        }

        // The remove-ads entry is dropped from the toolbar for the PRO build only; all other
        // builds keep it.
        if (AppConfigUtils.currentBuild === AppConfigUtils.Builds.PRO) {
            binding.toolbar.menu.removeItem(R.id.remove_ads)
        }
    }

    private fun rate() {
        try {
            // The market scheme needs an app to handle it; when none is found the exception is
            // swallowed and nothing is shown.
            val intent = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName))
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    private fun privacyPolicy() {
        val intent = Intent("android.intent.action.VIEW")
        try {
            // The app name is URL-encoded before substitution into the privacy-policy format, so
            // spaces or symbols in the name stay valid in the URL; any failure, including no
            // browser, shows the same message.
            val url = String.format(resources.getString(R.string.url_privacy_policy),
                    URLEncoder.encode(resources.getString(R.string.app_name))
            )
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            showMessage("No browsers found")
        }

    }

    private fun contribute() {
        if (hasInternetConnection()) {
            try {
                // A missing handler is swallowed without a message; the connection check only
                // covers the offline case.
                val intent = Intent("android.intent.action.VIEW", Uri.parse("http://store.vendor.example"))
                startActivity(intent)
            } catch (e: Throwable) {
            }

        } else if (!hasInternetConnection()) {
            showMessage(resources.getString(R.string.no_internet_connection))
        }

    }

    private fun moreApps() {
        val intent = Intent("android.intent.action.VIEW")
        try {
            // The market scheme is tried first; if no app handles it, the same intent is
            // retargeted to the web search URL, and a second failure is ignored.
            val url = "market://search?q=pub:Example+Publisher"
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            val url = "http://play.google.com/store/search?q=pub:Example+Publisher"
            intent.data = Uri.parse(url)
            try {
                startActivity(intent)
            } catch (ignored: Exception) {
            }

        }

    }

    private fun sendFeedback() {
        if (hasInternetConnection()) {
            val emailIntent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type limits the chooser to apps that handle email; the subject is
            // the app name followed by " feedback".
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " feedback")
            try {
                startActivity(Intent.createChooser(emailIntent, "Send feedback"))
            } catch (ex: ActivityNotFoundException) {
                showMessage("There are no email clients installed.")
            }

        } else if (!hasInternetConnection()) {
            showMessage(resources.getString(R.string.no_internet_connection))
        }

    }

    fun restorePurchases() {
        // FREE and PRO restore one-time purchases, SUBS only reports whether any subscription
        // exists, and other builds do nothing.
        when (AppConfigUtils.currentBuild) {
            // A purchase-query error becomes an empty list, which still reaches restore; SKUs are
            // flattened and regathered into one list so restore is called once. The progress
            // dialog opens on subscribe and closes on completion or error, and a failure offers
            // RETRY, which reruns this method.
            AppConfigUtils.Builds.FREE, AppConfigUtils.Builds.PRO ->
                FilterloopApp.billingManager.allPurchases()
                        .map { it.getPurchasesList() }
                        .onErrorReturnItem(arrayListOf())
                        .toObservable()
                        .concatMapIterable { it -> it }
                        .map { it.sku }
                        .toList()
                        .toObservable()
                        .flatMap { it -> restore(it) }
                        .doOnSubscribe { progressDialog.show() }
                        .doOnComplete { progressDialog.dismiss() }
                        .doOnError { progressDialog.dismiss() }
                        .subscribe(
                                { it -> Log.d(TAG, "Pack restored: $it") },
                                { showMessageWithAction("Restoring failed", "RETRY", View.OnClickListener { restorePurchases() }) },
                                { showMessage("Restoring completed") }
                        )
            // No progress dialog is shown here; success with an empty list reports that the
            // account has no subscription, while an error prints the trace and offers a retry.
            AppConfigUtils.Builds.SUBS -> FilterloopApp.billingManager.allSubscriptions()
                    .subscribe(
                            {
                                if (!it.getPurchasesList().isEmpty()) {
                                    showMessage("Restoring completed")
                                } else {
                                    showMessage("There are no subscription for this account")
                                }
                            },
                            {
                                it.printStackTrace()
                                showMessageWithAction("Restoring failed", "RETRY", View.OnClickListener { restorePurchases() })
                            }
                    )
            else -> {
            }
        }
    }

    private fun openStore() {
        if (hasInternetConnection()) {
            startActivity(Intent(this, StoreActivity::class.java))
            // The store-open event is logged with "1" as its value right after the store activity
            // is started.
            EventHandler.event(EventHandler.Events.EVENT_STORE_OPEN, this, "1")
        } else if (!hasInternetConnection()) {
            showMessage(resources.getString(R.string.no_internet_connection))
        }

    }

    private fun handleIntentForFB(intent: Intent?) {
        if (intent != null) {
            // The push payload is logged only when present, but presentCardFromNotification runs
            // for every non-null intent.
            val pay: Bundle? = intent.getBundleExtra("push")
            if (pay != null) {
                val logger = AppEventsLogger.newLogger(this)
                logger.logPushNotificationOpen(pay, intent.action)
            }
            NotificationsManager.presentCardFromNotification(this)
        }
    }

    private fun handleIntent(intent: Intent?) {
        intent?.run {
            // Action names match case-insensitively, and VIEW and SEND share one route.
            if ("android.intent.action.VIEW".equals(intent.action, true)
                    || "android.intent.action.SEND".equals(intent.action, true)) {
                // Without storage permission the shared file is not opened; the ALLOW action sends
                // the user to permissionsIntent and the incoming intent is not retried here.
                if (isStoragePermissionGranted) {
                    val extras = intent.extras
                    // Only intents carrying EXTRA_STREAM are forwarded; others with these actions
                    // are ignored.
                    if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                        // The stream URI becomes the preview's data, all incoming extras are
                        // copied, and the PATH ordinal marks the content source; request code 18
                        // brings the result back through onActivityResult.
                        startActivityForResult(
                                Intent(this@MainAlbumActivity, PreviewActivity::class.java)
                                        .setData(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                                        .putExtras(intent)
                                        .putExtra("bundle.source.content", Constants.ContentSources.PATH.ordinal),
                                18
                        )
                    }
                } else {
                    showMessageWithAction("Permission denied", "ALLOW",
                            View.OnClickListener { startActivity(permissionsIntent) })
                }
            } else if ("action.show.ads".equals(intent.getAction(), true)) {
                // Both custom actions only raise the ad flag; the ad itself waits until onResume.
                showAds()
            } else if ("action.processing.cancel".equals(intent.getAction(), true)) {
                showAds()
            }
        }
    }

    private fun showAds() {
        needToShowAd = true
    }

    override fun onResume() {
        super.onResume()
        // History is cleared on every resume, including returns from the preview and edit screens.
        HistoryManager.getInstance().clearHistory()
        // The interstitial needs the flag, canShowFullscreen, and a false value from cantShowAds;
        // once shown, setFullscreenShowed(true) records it.
        if (needToShowAd && canShowFullscreen()) {
            cantShowAds()
                    .filter { !it }
                    .subscribe {
                        AdsManagerHolder.getInstance(this)
                                .showInterstitialAds(applicationContext)
                        isFullscreenShowed = true
                    }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see this one rather than the
        // launch intent.
        this.intent = intent
        handleIntent(intent)
        handleIntentForFB(intent)
    }

    override fun onStart() {
        super.onStart()
        // Both image collections share one observer, and changes under descendant URIs also notify
        // it because the second argument is true.
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediastoreObserver)
        contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mediastoreObserver)
    }

    override fun onStop() {
        // A single unregister call removes the observer from both URIs registered in onStart.
        contentResolver.unregisterContentObserver(mediastoreObserver)
        super.onStop()
    }

    /**
     * Handler() is created while the activity is constructed on the main thread, so onChange and
     * the loadAlbums reload run there.
     */
    private val mediastoreObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            this@MainAlbumActivity.loadAlbums()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 18: preview screen, 16: edit screen
        if (requestCode == 18 || requestCode == 16) {
            // On success the returned extras are forwarded to EditActivity; any other result, such
            // as a cancelled preview, raises the ad flag.
            if (resultCode == Activity.RESULT_OK) {
                startActivity(Intent(this, EditActivity::class.java).putExtras(data))
            } else {
                showAds()
            }
        } else {
            // Other request codes are left to the base activity.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        val trackingEvent = CustomEvent("Custom install tracking")
        // The response code is put into both the custom event and the bundle before the switch, so
        // it is sent along with any referrer parameters added later.
        trackingEvent.putCustomAttribute("response_code", responseCode)

        val logger = AppEventsLogger.newLogger(this)
        val bundle = Bundle()
        bundle.putInt("response_code", responseCode)
        var response: ReferrerDetails? = null
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> try {
                // Connection established
                Log.v(TAG, "InstallReferrer connected")
                try {
                    // A failure while reading details leaves response null, so nothing is logged
                    // and the tracked flag stays unset.
                    response = mReferrerClient.installReferrer
                } catch (e: Exception) {
                }

                // The connection is ended right after the single read.
                mReferrerClient.endConnection()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> // API not available on the current Play Store app
                Log.w(TAG, "InstallReferrer not supported")
            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> // Connection couldn't be established
                Log.w(TAG, "Unable to connect to the service")
            else -> Log.w(TAG, "responseCode not found.")
        }
        if (response != null) {
            // Checked again so a callback arriving after the flag is set logs nothing.
            if (!prefsGetBoolean("prefs.install.tracked", false)) {
                prefsPutBoolean("prefs.install.tracked", true)

                // The click timestamp is in seconds and is scaled to milliseconds; 10800000 ms is
                // three hours, so a click at 1,000,000 s passes while the current time is below
                // 1,010,800,000 ms.
                val isReferrerApiEnabled = System.currentTimeMillis() - response.referrerClickTimestampSeconds * 1000 < 10800000//3h

                if (response.installReferrer != null) {
                    // The referrer is split into pairs on "&" and each pair on "=", so "a=1&b=2"
                    // adds attribute a with value 1 and b with value 2; a bare key gets "".
                    for (param in response.installReferrer!!.split("&")) {
                        trackingEvent.putCustomAttribute(param.split("=")[0], param.split("=").getOrElse(1) { "" })
                    }
                }
                // The attributes are always collected, but the event is only sent when the click
                // was within the three-hour window.
                if (isReferrerApiEnabled) {
                    Answers.getInstance().logCustom(trackingEvent)
                }

                if (response.installReferrer != null) {
                    // The same pairs are copied into the bundle for the second logger, sent under
                    // the same window condition.
                    for (param in response.installReferrer!!.split("&")) {
                        bundle.putString(param.split("=")[0], param.split("=").getOrElse(1) { "" })
                    }
                }
                if (isReferrerApiEnabled) {
                    logger.logEvent("Custom install tracking", bundle)
                }
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // Only logged; no reconnect is attempted, and the unset tracked flag makes the next launch
        // connect again.
        Log.d(TAG, "onInstallReferrerServiceDisconnected")
    }
}

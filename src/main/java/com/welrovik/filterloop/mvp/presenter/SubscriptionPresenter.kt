/*
 * Presenter for the subscription screen. On the first view attach it loads a news list from a
 * bundled JSON asset and reads a remote config value to choose the button layout. On every attach
 * it watches BillingManager's unlock state and reports a finished subscription. Restore, purchase
 * and subscribe requests also go through BillingManager, and purchase and subscribe first check
 * that content is still locked. Every Rx subscription is added to one CompositeDisposable, and
 * each result is pushed to the view through viewState.
 */
package com.welrovik.filterloop.mvp.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.welrovik.filterloop.R
import com.welrovik.filterloop.app.FilterloopApp
import com.welrovik.filterloop.common.BillingManager
import com.welrovik.filterloop.common.RemoteConfigManager
import com.welrovik.filterloop.models.SubscriptionNewsModel
import com.welrovik.filterloop.mvp.view.SubscriptionView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

@InjectViewState
class SubscriptionPresenter(val context: Context) : MvpPresenter<SubscriptionView>() {

    private val billingManager: BillingManager = FilterloopApp.billingManager
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        // The file read and the Gson parse run on the io scheduler, and results arrive on the main
        // thread. The progress indicator is shown on subscribe and hidden after either success or
        // error, so a failed parse still clears it.
        compositeDisposable.add(Single.fromCallable { getJson() }
                .map { Gson().fromJson(it, Array<SubscriptionNewsModel>::class.java) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    viewState.showNewsLoadingProgress(true)
                }
                .doAfterTerminate {
                    viewState.showNewsLoadingProgress(false)
                }
                .subscribe({
                    viewState.onNewsLoaded(it.toList())
                }, {
                    it.printStackTrace()
                    viewState.onNewsLoadingFailed(it)
                })
        )

        // Any value equal to "two_button_view", ignoring case, gives layout 1, and any other
        // string gives layout 2. A timeout or config error also falls back to layout 1. For
        // example, "TWO_BUTTON_VIEW" gives 1 and "one" gives 2.
        compositeDisposable.add(
                RemoteConfigManager.remoteConfig
                        .doOnSubscribe {
                            viewState.showLoadingButtonsView()
                        }
                        .map { it.getString("android_test_subscription_button_view") }
                        .timeout(3, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            if (it.equals("two_button_view", true)) {
                                viewState.showButtonsType(1)
                            } else {
                                viewState.showButtonsType(2)
                            }
                        }, {
                            it.printStackTrace()
                            viewState.showButtonsType(1)
                        })
        )
    }

    /**
     * Runs on every attach, not only the first. The filter drops false values, so the view hears
     * onSubscriptionFinished only when content is unlocked, and a locked state sends nothing.
     */
    override fun attachView(view: SubscriptionView?) {
        super.attachView(view)
        compositeDisposable.add(
                billingManager.isProContentUnlocked()
                        .filter { it }
                        .subscribe({
                            viewState.onSubscriptionFinished()
                        })
        )

    }

    /**
     * doFinally hides the restore dialog after success, error or disposal. The Boolean result then
     * chooses between the not-found message and the completed message.
     */
    fun restoreSubscription() {
        compositeDisposable.add(
                billingManager.isProContentUnlocked()
                        .doOnSubscribe {
                            viewState.showRestoreDialog(true)
                        }
                        .doFinally {
                            viewState.showRestoreDialog(false)
                        }
                        .subscribe({
                            onRestoreComplete(it)
                        }, {
                            onRestoreFailed(it)
                        })
        )
    }

    private fun onRestoreComplete(isSubscribed: Boolean) {
        if (!isSubscribed) {
            viewState.onSubscriptionNotFound()
        } else {
            viewState.onRestoreComplete()
        }
    }

    /**
     * The error is sent to Crashlytics before the view is told, so it is recorded even if the view
     * does nothing with it.
     */
    private fun onRestoreFailed(error: Throwable) {
        Crashlytics.log(javaClass.simpleName + ":onRestoreFailed")
        Crashlytics.logException(error)
        viewState.onRestoreFailed()
    }

    /**
     * The privacy URL comes from a format string filled with the URL-encoded app name. Any
     * exception is swallowed, such as no app able to handle the intent, so the call then does
     * nothing.
     */
    fun showPrivacyPolicy(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            val privacyStr = activity.getString(R.string.url_privacy_policy)
            val url = String.format(privacyStr, URLEncoder.encode(activity.getString(R.string.app_name)))
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // do nothing
        }
    }

    /**
     * Buys a product of type "inapp" only while content is locked. When it is already unlocked,
     * the Maybe completes empty and nothing reaches the view. Errors from the check or from the
     * purchase both end in onSubscriptionFailed.
     */
    fun purchase(activity: Activity, sku: String, from: String) {
        compositeDisposable.add(
                billingManager.isProContentUnlocked()
                        .filter { !it }
                        .flatMap { billingManager.purchase(activity, sku, "inapp", from).toMaybe() }
                        .subscribe({
                            Log.d("logd", "Subscribe task called")
                        }, {
                            Crashlytics.log(javaClass.simpleName + ":purchase")
                            Crashlytics.logException(it)
                            it.printStackTrace()
                            viewState.onSubscriptionFailed()
                        })
        )
    }

    /**
     * Same flow as purchase, but with type "subs".
     */
    fun subscribe(activity: Activity, sku: String, from: String) {
        compositeDisposable.add(
                billingManager.isProContentUnlocked()
                        .filter { !it }
                        .flatMap { billingManager.purchase(activity, sku, "subs", from).toMaybe() }
                        .subscribe({
                            Log.d("logd", "Subscribe task called")
                        }, {
                            Crashlytics.log(javaClass.simpleName + ":subscribe")
                            Crashlytics.logException(it)
                            it.printStackTrace()
                            viewState.onSubscriptionFailed()
                        })
        )
    }

    /**
     * Opens the asset named by the news_file string under subs_news. If that fails, it reads
     * subs_news/updates.json instead. A failure there goes to the Single's error path and on to
     * onNewsLoadingFailed.
     */
    @Throws(IOException::class)
    private fun getJson(): String {
        return try {
            val inputStream = context.assets.open("subs_news/${context.getString(R.string.news_file)}")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            String(buffer, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            // fall back to the default news file
            val inputStream = context.assets.open("subs_news/updates.json")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            String(buffer, Charset.forName("UTF-8"))
        }
    }

}

/*
 * Wraps the Play Billing client so callers can check what the user owns and start purchases
 * through RxJava Singles. Construction runs onBillingServiceDisconnected, which builds a client
 * and a SingleSubject, and onBillingSetupFinished then completes that subject with the client or
 * an error. Every query and purchase is mapped off that subject, so it waits until setup ends.
 * purchase records the pending SKU and its source, and the purchases-updated listener logs a
 * finished event and clears that record when a matching SKU arrives.
 */
package com.welrovik.filterloop.common

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.facebook.appevents.AppEventsLogger

import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.SingleSubject

class BillingManager(val context: Context) : BillingClientStateListener {

    /**
     * Holds (sku, from) for the one checkout being tracked. purchase sets it, and it is cleared
     * when the launch fails or a matching update is logged. A second purchase call overwrites the
     * first.
     */
    private var currentCheckOutSku: Pair<String, String>? = null
    private lateinit var mBillingClient: BillingClient
    /**
     * Replaced on every disconnect. A SingleSubject keeps its result, so subscribers after setup
     * get the client at once.
     */
    private lateinit var mBillingClientReplaySubject: SingleSubject<BillingClient>

    /**
     * Compared ignoring case through contains. It decides subscription status and also labels a
     * finished purchase as "subs" or "inapp".
     */
    private val subsSkus = arrayListOf("filterloop.annually.2.sub", "filterloop.weekly.2.sub", "filterloop.annually.sub", "filterloop.weekly.sub", "filterloop.weekly.sub.start")

    init {
        // The first connection goes through the same path as a reconnect.
        onBillingServiceDisconnected()
    }

    // Creates a new client and a fresh subject that emits it once the connection is set up
    override fun onBillingServiceDisconnected() {
        Log.d("Billing", "-----------------------------------------")
        Log.d("Billing", "|               Attention!              |")
        Log.d("Billing", "|       Billing service disconnected!   |")
        Log.d("Billing", "-----------------------------------------")
        mBillingClientReplaySubject = SingleSubject.create()

        mBillingClient = BillingClient.newBuilder(context)
                .setListener(object : PurchasesUpdatedListener {
                    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
                        onPurchaseUpdate(purchases)
                    }
                })
                .build()

        mBillingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(responseCode: Int) {
        Log.d("Billing", "-----------------------------------------")
        Log.d("Billing", "|               Attention!              |")
        Log.d("Billing", "|Billing setup finished, response code: $responseCode|")
        Log.d("Billing", "-----------------------------------------")
        // Subscribers waiting on the subject get either the client or this error, and the error
        // reaches every query chained from getBillingClient.
        if (responseCode == BillingClient.BillingResponse.OK) {
            mBillingClientReplaySubject.onSuccess(mBillingClient)
        } else {
            mBillingClientReplaySubject.onError(Exception("Billing initialization failed with response code: $responseCode"))
        }
    }

    /**
     * Returns whichever subject is current at call time. A subscription made later still uses that
     * subject even if a reconnect has replaced it.
     */
    private fun getBillingClient(): Single<BillingClient> {
        return mBillingClientReplaySubject
    }

    fun allPurchases(): Single<Purchase.PurchasesResult> {
        return getBillingClient()
                .map { it.queryPurchases(BillingClient.SkuType.INAPP) }
    }

    fun allSubscriptions(): Single<Purchase.PurchasesResult> {
        return getBillingClient()
                .map { it.queryPurchases(BillingClient.SkuType.SUBS) }
    }

    /**
     * Query errors are printed and become an empty list, so the result is false rather than an
     * error. A null purchasesList makes map fail and hits the same fallback. Example:
     * [filterloop.WEEKLY.sub] matches subsSkus ignoring case, the list has one item, and the
     * result is true.
     */
    private fun isAppSubscribed(): Single<Boolean> {
        return allSubscriptions()
                .map { it.purchasesList }
                .doOnError { it.printStackTrace() }
                .onErrorReturnItem(emptyList())
                .toObservable()
                .flatMapIterable { it }
                .filter { contains(subsSkus, it.sku) }
                .toList()
                .map { !it.isEmpty() }
                .onErrorReturnItem(false)
    }

    /**
     * Same pattern, checked against the single pro-unlock SKU and compared ignoring case.
     */
    private fun isUnlockPurchased(): Single<Boolean> {
        return allPurchases()
                .map { it.purchasesList }
                .onErrorReturnItem(emptyList())
                .flattenAsObservable { it }
                .filter { it.sku.equals("filterloop.unlock.pro.content", true) }
                .toList()
                .map { !it.isEmpty() }
                .onErrorReturnItem(false)
    }

    fun isProContentUnlocked(): Single<Boolean> {
        // Both inner Singles already turn failures into false, so this emits true if either a
        // listed subscription or the unlock purchase is owned.
        return Single.zip(isAppSubscribed(), isUnlockPurchased(), BiFunction { subscr: Boolean, unlock: Boolean ->
            return@BiFunction subscr || unlock
        })
    }

    /**
     * True only when an owned in-app purchase matches the remove-ads SKU ignoring case. Any
     * failure gives false.
     */
    fun isRemoveAdsPurchased(): Single<Boolean> {
        return allPurchases()
                .map { it.purchasesList }
                .onErrorReturnItem(emptyList())
                .flattenAsObservable { it }
                .filter { it.sku.equals("filterloop.remove.ads", true) }
                .toList()
                .map { !it.isEmpty() }
                .onErrorReturnItem(false)
    }

    /**
     * Logs the start event before the client is ready. The Single emits the launchBillingFlow
     * response code. The flow gets the SKU in lower case, while currentCheckOutSku keeps the given
     * case, which still matches because onPurchaseUpdate ignores case.
     */
    fun purchase(activity: Activity, sku: String, type: String, from: String): Single<Int> {

        val bundle = Bundle()
        bundle.putString("from", from)
        bundle.putString("product_id", sku)
        bundle.putString("type", type)
        AppEventsLogger.newLogger(context).logEvent("event_purchase_started", bundle)
        val event = CustomEvent("event_purchase_started")
        // Copies each bundle entry into the Answers event, so both analytics services receive the
        // same attributes.
        for (s in bundle.keySet()) {
            event.putCustomAttribute(s, bundle.getString(s))
        }
        Answers.getInstance().logCustom(event)
        currentCheckOutSku = Pair(sku, from)
        return getBillingClient()
                .map {
                    it.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                            .setSku(sku.toLowerCase())
                            .setType(type)
                            .build())
                }
                .doOnSuccess { if (it != BillingClient.BillingResponse.OK) currentCheckOutSku = null }
    }

    private fun contains(list: List<String>, element: String): Boolean {
        return list.any { it.equals(element, true) }
    }

    private fun onPurchaseUpdate(purchases: List<Purchase>?) {
        // Only updates that arrive while a checkout is pending and that include its SKU produce
        // the finished event. Other updates leave currentCheckOutSku untouched.
        if (purchases != null && currentCheckOutSku != null) {
            if (contains(purchases.map { it.sku }, currentCheckOutSku!!.first)) {

                val bundle = Bundle()
                bundle.putString("from", currentCheckOutSku!!.second)
                bundle.putString("product_id", currentCheckOutSku!!.first)
                // For example, "filterloop.weekly.sub" gives "subs" and "filterloop.remove.ads"
                // gives "inapp".
                bundle.putString("type", if (contains(subsSkus, currentCheckOutSku!!.first)) "subs" else "inapp")
                AppEventsLogger.newLogger(context).logEvent("event_purchase_finished", bundle)
                val event = CustomEvent("event_purchase_finished")
                for (s in bundle.keySet()) {
                    event.putCustomAttribute(s, bundle.getString(s))
                }
                Answers.getInstance().logCustom(event)
                currentCheckOutSku = null
            }
        }
    }

    /**
     * Each constructor mirrors an Exception constructor and also stores the manager the exception
     * relates to.
     */
    class DisconectedException : Exception { constructor(manager: BillingManager, message: String?) : super(message) {
        this.manager = manager
    }
        constructor(manager: BillingManager, message: String?, cause: Throwable?) : super(message, cause) {
            this.manager = manager
        }
        constructor(manager: BillingManager, throwable: Throwable?) : super(throwable) {
            this.manager = manager
        }
        constructor(manager: BillingManager, message: String?, cause: Throwable?, enableSuppression: Boolean, writableStackTrace: Boolean) : super(message, cause, enableSuppression, writableStackTrace) {
            this.manager = manager
        }

        val manager: BillingManager
    }

    fun onDestroy() {
        // Ends only the current client's connection. The subject is not reset.
        mBillingClient.endConnection()
    }

}

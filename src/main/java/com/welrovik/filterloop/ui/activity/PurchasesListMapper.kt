/*
 * Rx mapper that takes the purchasesList out of a billing PurchasesResult and emits it.
 */
package com.welrovik.filterloop.ui.activity

import com.android.billingclient.api.Purchase
import io.reactivex.functions.Function

object PurchasesListMapper : Function<Purchase.PurchasesResult, List<Purchase>> {
    override fun apply(it: Purchase.PurchasesResult): List<Purchase> {
        return it.purchasesList
    }
}

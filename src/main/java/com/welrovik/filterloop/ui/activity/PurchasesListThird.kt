/*
 * Extracts purchasesList from a PurchasesResult; its body matches PurchasesListFirst and
 * PurchasesListSecond.
 */
package com.welrovik.filterloop.ui.activity

import com.android.billingclient.api.Purchase
import io.reactivex.functions.Function

private object PurchasesListThird : Function<Purchase.PurchasesResult, List<Purchase>> {
    override fun apply(it: Purchase.PurchasesResult): List<Purchase> {
        return it.purchasesList
    }
}

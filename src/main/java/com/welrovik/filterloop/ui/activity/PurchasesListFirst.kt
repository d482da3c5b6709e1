/*
 * Extracts purchasesList from a PurchasesResult so a billing query can feed list-based steps.
 */
package com.welrovik.filterloop.ui.activity

import com.android.billingclient.api.Purchase
import io.reactivex.functions.Function

private object PurchasesListFirst : Function<Purchase.PurchasesResult, List<Purchase>> {
    override fun apply(it: Purchase.PurchasesResult): List<Purchase> {
        return it.purchasesList
    }
}

/*
 * Combines an unlock flag, the user's purchases and filter packs into one list, marking matching
 * packs and their filters FREE in place and returning the same list object.
 */
package com.welrovik.filterloop.ui.activity

import com.android.billingclient.api.Purchase
import com.welrovik.ultralabtools.models.FiltersPackModel
import com.welrovik.ultralabtools.models.Price
import io.reactivex.functions.Function3

object FiltersUnlockMapper : Function3<Boolean, List<Purchase>, List<FiltersPackModel>, List<FiltersPackModel>> {
    override fun apply(isUnlocked: Boolean,
                       purchases: List<Purchase>,
                       filterPacks: List<FiltersPackModel>): List<FiltersPackModel> {

        // Every purchase is checked against every pack. A pack is freed if the flag is set, if its
        // productId matches the sku ignoring case, or if the sku is the free offer, which frees
        // all packs. The flag is only read inside this loop, so it frees nothing when the purchase
        // list is empty. Prices are only ever set to FREE here.
        purchases.forEach { purchase ->
            filterPacks.forEach { filterPack ->
                if(isUnlocked ||
                        purchase.sku.equals(filterPack.productId, true) ||
                        purchase.sku.equals("fl_free_product_id_offer", true)) {
                    filterPack.price = Price.FREE
                    if(filterPack.id != null || filterPack.hasFilters()) {
                        filterPack.filters.forEach { it.price = Price.FREE }
                    }
                }
            }
        }

        return filterPacks
    }
}

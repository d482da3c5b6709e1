/*
 * Marks filter packs and their filters FREE, changing the given list in place and returning that
 * same list. If the remote config flag android_make_all_packs_free is true, every PAID pack is
 * freed and purchases are ignored. Otherwise each purchase frees the packs whose productId matches
 * its sku, ignoring case.
 */
package com.welrovik.filterloop.ui.activity

import com.android.billingclient.api.Purchase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.welrovik.ultralabtools.models.FiltersPackModel
import com.welrovik.ultralabtools.models.Price
import io.reactivex.functions.Function3

private object FiltersPackMerger : Function3<List<FiltersPackModel>, FirebaseRemoteConfig, List<Purchase>, List<FiltersPackModel>> {
    override fun apply(filtersPacks: List<FiltersPackModel>, firebaseRemoteConfig: FirebaseRemoteConfig, purchases: List<Purchase>): List<FiltersPackModel> {
        if (firebaseRemoteConfig.getBoolean("android_make_all_packs_free")) {
            //filters all free now
            for (filterPack in filtersPacks) {
                if (filterPack.price === Price.PAID) {
                    filterPack.price = Price.FREE

                    // A pack with a null id and no filters still becomes FREE, but its filter loop
                    // is skipped.
                    if (filterPack.id == null && !filterPack.hasFilters())
                        continue

                    for (filter in filterPack.filters) {
                        filter.price = Price.FREE
                    }
                }
            }

        } else {
            // For example, purchases with skus "ABC" and "zz" and packs with productIds "abc" and
            // "xyz" free only the first pack; unmatched packs keep their price.
            for (purchase in purchases) {
                for (filterPack in filtersPacks) {
                    //a purchase of the free offer product unlocks every pack
                    if (purchase.sku.equals(filterPack.productId, ignoreCase = true) || purchase.sku.equals("fl_free_product_id_offer", ignoreCase = true)) {
                        filterPack.price = Price.FREE

                        if (filterPack.id == null && !filterPack.hasFilters())
                            continue

                        for (filter in filterPack.filters) {
                            filter.price = Price.FREE
                        }
                    }
                }
            }
        }
        return filtersPacks
    }
}

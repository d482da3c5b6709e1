/*
 * Sets texture pack prices from either a remote config flag or the user's purchases, changing the
 * packs and their textures in place and returning the same list. When the flag is on, purchases
 * are never read.
 */
package com.welrovik.filterloop.ui.activity

import com.android.billingclient.api.Purchase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.ultralabtools.models.Price
import io.reactivex.functions.Function3

object TexturePackPriceMapper : Function3<List<TexturePackModel>, FirebaseRemoteConfig, List<Purchase>, List<TexturePackModel>> {
    override fun apply(models: List<TexturePackModel>,
                       remoteConfig: FirebaseRemoteConfig,
                       purchases: List<Purchase>): List<TexturePackModel> {
        // With the flag on, only PAID packs are freed, and textures are freed only in those packs.
        // Packs at any other price keep their textures as they are.
        if(remoteConfig.getBoolean("android_make_all_packs_free")) {
            models.forEach { item ->
                if (item.price == Price.PAID) {
                    item.price = Price.FREE
                    if(item.id != null || item.hasTextures()) {
                        item.textures.forEach { it.price = Price.FREE }
                    }
                }
            }
        } else {
            // Otherwise a pack is freed when a purchase sku matches its productId ignoring case.
            // An empty purchase list leaves every price unchanged.
            purchases.forEach{ purchase ->
                models.forEach { item ->
                    // the free offer purchase unlocks every pack
                    if(purchase.sku.equals(item.productId, true) ||
                            purchase.sku.equals("fl_free_product_id_offer", true)) {
                        item.price = Price.FREE
                        if(item.id != null || item.hasTextures()) {
                            item.textures.forEach { it.price = Price.FREE }
                        }
                    }
                }
            }
        }

        return models
    }

}

/*
 * Combines an unlock flag, the user's purchases and texture packs into one list, marking matching
 * packs and their textures FREE in place and returning the same list object.
 */
package com.welrovik.filterloop.ui.activity

import com.android.billingclient.api.Purchase
import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.ultralabtools.models.Price
import io.reactivex.functions.Function3

object TexturesUnlockMapper : Function3<Boolean, List<Purchase>, List<TexturePackModel>, List<TexturePackModel>> {
    override fun apply(isUnlocked: Boolean,
                       purchases: List<Purchase>,
                       textures: List<TexturePackModel>): List<TexturePackModel> {

        // Every purchase is checked against every pack. A pack is freed if the flag is set, if its
        // productId matches the sku ignoring case, or if the sku is the free offer, which frees
        // all packs. The flag is only read inside this loop, so it frees nothing when the purchase
        // list is empty. Prices are only ever set to FREE here.
        purchases.forEach { purchase ->
            textures.forEach { texturePack ->
                if(isUnlocked ||
                        purchase.sku.equals(texturePack.productId, true) ||
                        purchase.sku.equals("fl_free_product_id_offer", true)) {
                    texturePack.price = Price.FREE
                    if(texturePack.id != null || texturePack.hasTextures()) {
                        texturePack.textures.forEach { it.price = Price.FREE }
                    }
                }
            }
        }

        return textures
    }
}

/*
 * Holds the store's offer and pack lists, read from the keys Offers and Packs; either list may be
 * null.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

data class StoreData(@SerializedName("Offers") val offers: List<OffersItem>?,
                     @SerializedName("Packs") val packs: List<PacksItem>?)

/*
 * Maps a pack's nested Price object: a numeric Price beside display strings, with Action the only
 * nullable field.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

data class Price(
    @SerializedName("Type")
    val type: String,
    @SerializedName("Action")
    val action: PriceAction?,
    @SerializedName("Price")
    val price: Double,
    @SerializedName("DisplayPrice")
    val displayPrice: String,
    @SerializedName("DownloadButtonTitle")
    val downloadButtonTitle: String,
)

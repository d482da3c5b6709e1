/*
 * Maps a JSON price action through Gson's serialized key names into a title, message, type, apply
 * and cancel button labels, and params that may be null.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

data class PriceAction(@SerializedName("ApplyButtonTitle") val applyButtonTitle: String,
                       @SerializedName("Type") val type: String,
                       @SerializedName("Message") val message: String,
                       @SerializedName("Title") val title: String,
                       @SerializedName("CancelButtonTitle") val cancelButtonTitle: String,
                       @SerializedName("Params") val params: PriceActionParams?)

/*
 * Holds a price action's type and URL, read by Gson from the keys Type and Url.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

data class PriceActionParams(@SerializedName("Type") val type: String,
                             @SerializedName("Url") val url: String)

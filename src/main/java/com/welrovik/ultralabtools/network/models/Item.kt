/*
 * Gson model for one entry inside an action, mapping each capitalized JSON key, such as
 * Icon_Active, to a Kotlin property. Only iconActive is declared nullable; all the other fields
 * are typed as always present.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

data class Item(@field:SerializedName("VSCO")
                val vsco: Boolean,

                @field:SerializedName("ActionId")
                val actionId: Int,

                @field:SerializedName("Type")
                val type: String,

                @field:SerializedName("Icon_Active")
                val iconActive: String?,

                @field:SerializedName("Title")
                val title: String,

                @field:SerializedName("Preview")
                val preview: String,

                @field:SerializedName("Icon")
                val icon: String,

                @field:SerializedName("File")
                val file: String)

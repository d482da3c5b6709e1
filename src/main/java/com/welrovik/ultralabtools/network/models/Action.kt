/*
 * Gson model of an action; Count is the number the store list shows as effects included.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

data class Action(@field:SerializedName("Items")
                  val items: List<Item>?,

                  @field:SerializedName("Count")
                  val count: Int)

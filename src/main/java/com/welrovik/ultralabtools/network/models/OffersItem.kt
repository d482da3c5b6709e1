/*
 * Gson model for an offer with text, a numeric Id and a string ProductId, the same type
 * StoreApi.getPackData takes as its productId query value.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

data class OffersItem(@field:SerializedName("Description")
                      val description: String,

                      @field:SerializedName("Title")
                      val title: String,

                      @field:SerializedName("ProductId")
                      val productId: String,

                      @field:SerializedName("Id")
                      val id: Int)

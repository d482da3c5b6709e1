/*
 * Gson model for an author; the store list shows Name after "BY".
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

data class Author(@field:SerializedName("Url")
                  val url: String,

                  @field:SerializedName("Name")
                  val name: String)

/*
 * Maps one news item from JSON with Gson, reading updated_date into date and files into content.
 */
package com.welrovik.filterloop.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SubscriptionNewsModel(
        @Expose
        @SerializedName("title") val title: String,
        @Expose
        @SerializedName("description") val description: String,
        @Expose
        @SerializedName("updated_date") val date: String,
        @Expose
        @SerializedName("files") val content: String
) {

    /**
     * The printed form leaves content out and shows only title, description and date.
     */
    override fun toString(): String {
        return "SubscriptionNewsModel(" +
                "title='$title', " +
                "description='$description', " +
                "date='$date')"
    }


}

/*
 * Describes one pack entry using PackData's JSON keys, with nested Action, Price and Author
 * objects.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

/**
 * Action, Price, FolderStore and Author have no defaults, so Kotlin generates no no-arg
 * constructor; Gson then skips the constructor, and missing keys give null or zero, not these
 * defaults.
 */
data class PacksItem(
    @SerializedName("PackVersionId")
    val packVersionId: Int = 0,
    @SerializedName("FolderApplication")
    val folderApplication: Int = 0,
    @SerializedName("Action")
    val action: Action,
    @SerializedName("Description")
    val description: String = "",
    @SerializedName("Price")
    val price: Price,
    @SerializedName("FolderStore")
    val folderStore: List<Int>,
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("Preview")
    val preview: String = "",
    @SerializedName("Author")
    val author: Author,
    @SerializedName("ProductId")
    val productId: String = "",
    @SerializedName("Icon")
    val icon: String = "",
    @SerializedName("PackId")
    val packId: Int = 0
)

/*
 * Holds one pack record parsed from JSON, with each property bound by @SerializedName to a
 * capitalized key, so property names can change but the key strings must match the JSON exactly.
 */
package com.welrovik.ultralabtools.network.models

import com.google.gson.annotations.SerializedName

/**
 * Has the same keys and types as PacksItem but no defaults, so Kotlin callers must pass every
 * field.
 */
data class PackData(
    @SerializedName("PackVersionId") val packVersionId: Int,
    @SerializedName("FolderApplication") val folderApplication: Int,
    @SerializedName("Action") val action: Action,
    @SerializedName("Description") val description: String,
    @SerializedName("Price") val price: Price,
    @SerializedName("FolderStore") val folderStore: List<Int>,
    @SerializedName("Title") val title: String,
    @SerializedName("Preview") val preview: String,
    @SerializedName("Author") val author: Author,
    @SerializedName("ProductId") val productId: String,
    @SerializedName("Icon") val icon: String,
    @SerializedName("PackId") val packId: Int
)

/*
 * A store adapter whose one override, getColorForPrice, just returns the parent class's colour
 * unchanged.
 */
package com.welrovik.filterloop.ui.adapters

import android.content.Context

import com.welrovik.ultralabtools.adapters.UTStoreAdapter
import com.welrovik.ultralabtools.network.models.PacksItem

class StoreAdapterV2 (layoutID: Int, context: Context) : UTStoreAdapter(layoutID, context) {

    override fun getColorForPrice(item: PacksItem): Int {
        return super.getColorForPrice(item)
    }


}

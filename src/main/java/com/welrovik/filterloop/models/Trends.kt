/*
 * Lists the paid items offered as trends: three adjust tools followed by one overlay texture
 * entry.
 */
package com.welrovik.filterloop.models

import com.welrovik.filterloop.R
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.ultralabtools.models.Price

class Trends {
    companion object {
        /**
         * Because this is a getter, each read builds a new list with a fresh CustomTextureModel
         * whose state starts reset.
         */
        val trends: List<DelegatedItem>
            get() = listOf(
                    AdjustModel("Chromatic", R.drawable.ic_chromatic, FilterAdjuster.AdjustMode.Chromatic, Price.PAID),
                    AdjustModel("Beautify", R.drawable.ic_beautify, FilterAdjuster.AdjustMode.Beautify, Price.PAID),
                    AdjustModel("Curves", R.drawable.ic_curves, FilterAdjuster.AdjustMode.Curves, Price.PAID),
                    CustomTextureModel()
            )
    }
}

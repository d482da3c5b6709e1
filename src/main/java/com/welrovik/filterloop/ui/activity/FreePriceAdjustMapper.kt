/*
 * Rx mapper that turns a PAID adjust model FREE in place, while items with any other price pass
 * through unchanged.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.ultralabtools.models.Price
import io.reactivex.functions.Function

object FreePriceAdjustMapper : Function<AdjustModel, AdjustModel> {
    override fun apply(item: AdjustModel): AdjustModel {
        if(item.getPrice() == Price.PAID) item.setPrice(Price.FREE)
        return item
    }
}

package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.ultralabtools.models.Price
import io.reactivex.functions.Function

object FreePriceAdjustMapper : Function<AdjustModel, AdjustModel> {
    override fun apply(item: AdjustModel): AdjustModel {
        if(item.price == Price.PAID) item.price = Price.FREE
        return item
    }
}

package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.models.AdjustModel
import java.util.concurrent.Callable

object PopulateAdjustsCallable2 : Callable<List<AdjustModel>> {
    override fun call(): List<AdjustModel> {
        return AdjustModel.populate()
    }
}

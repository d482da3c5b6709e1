/*
 * Turns any list of adjust models into an already completed Completable, so an Rx chain finishes
 * once the list arrives.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.models.AdjustModel
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

object AdjustsCompletableMapper : Function<List<AdjustModel>, CompletableSource> {
    override fun apply(it: List<AdjustModel>): CompletableSource {
        return Completable.complete()
    }
}

/*
 * Turns any list of filter packs into an already completed Completable, so an Rx chain finishes
 * once the list arrives.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.ultralabtools.models.FiltersPackModel
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

object FiltersCompletableMapper : Function<List<FiltersPackModel>, CompletableSource> {
    override fun apply(it: List<FiltersPackModel>): CompletableSource {
        return Completable.complete()
    }
}

/*
 * Turns a list of delegated items into an already completed Completable, so an Rx chain finishes
 * once the list arrives. The items themselves are never read.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

object TrendsCompletableMapper : Function<List<DelegatedItem>, CompletableSource> {
    override fun apply(customTextureModel: List<DelegatedItem>): CompletableSource {
        return Completable.complete()
    }
}

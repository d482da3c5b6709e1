/*
 * Turns any list of texture packs into an already completed Completable, so an Rx chain finishes
 * once the list arrives.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.models.TexturePackModel
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.functions.Function

object TexturesCompletableMapper : Function<List<TexturePackModel>, CompletableSource> {
    override fun apply(it: List<TexturePackModel>): CompletableSource {
        return Completable.complete()
    }
}

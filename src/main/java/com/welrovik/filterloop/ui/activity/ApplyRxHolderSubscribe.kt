/*
 * Emits a new JniBitmapHolder built from the path; nothing here frees it, so the subscriber takes
 * over the holder.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.jbo.JniBitmapHolder
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

private class ApplyRxHolderSubscribe internal constructor(private val path: String) : SingleOnSubscribe<JniBitmapHolder> {
    override fun subscribe(e: SingleEmitter<JniBitmapHolder>) {
        e.onSuccess(JniBitmapHolder(path))
    }
}

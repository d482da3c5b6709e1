/*
 * Builds a JniBitmapHolder from the path on each subscription and emits its Bitmap through
 * bitmapAndFree, so every subscriber loads its own copy.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.Bitmap
import com.welrovik.jbo.JniBitmapHolder
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

private class ApplyRxBitmapSubscribe internal constructor(private val path: String) : SingleOnSubscribe<Bitmap> {
    override fun subscribe(e: SingleEmitter<Bitmap>) {
        e.onSuccess(JniBitmapHolder(path).bitmapAndFree)
    }
}

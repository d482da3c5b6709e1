/*
 * Passes each bitmap to JniBitmapUtils.unMute and returns its result, for use as an RxJava map
 * step.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.Bitmap

import com.welrovik.jbo.JniBitmapUtils

import io.reactivex.functions.Function

internal object ReloadImage : Function<Bitmap, Bitmap> {

    @Throws(Exception::class)
    override fun apply(bitmap: Bitmap): Bitmap {
        return JniBitmapUtils.unMute(bitmap)
    }
}

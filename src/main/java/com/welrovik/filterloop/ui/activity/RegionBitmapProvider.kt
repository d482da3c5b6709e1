/*
 * Ignores the incoming rectangle list and returns the Bitmap captured at construction, so a
 * finished stage maps to that bitmap.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.Bitmap
import android.graphics.RectF
import io.reactivex.functions.Function

private class RegionBitmapProvider internal constructor(private val b: Bitmap) : Function<List<RectF>, Bitmap> {
    override fun apply(it: List<RectF>): Bitmap {
        return b
    }
}

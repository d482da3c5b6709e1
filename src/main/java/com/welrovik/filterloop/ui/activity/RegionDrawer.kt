/*
 * Draws each region bitmap into its rectangle on the shared Bitmap b and passes the rectangle on.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.Pair
import io.reactivex.functions.Function

private class RegionDrawer internal constructor(val b: Bitmap) : Function<Pair<RectF, Bitmap>, RectF> {
    override fun apply(pair: Pair<RectF, Bitmap>): RectF {
        val canvas = Canvas(b)
        // A null source rect scales the whole region bitmap into pair.first; the bitmap is then
        // recycled and can't be used afterwards.
        canvas.drawBitmap(pair.second, null, pair.first, null)
        pair.second?.recycle()

        Runtime.getRuntime().gc()
        return pair.first
    }
}

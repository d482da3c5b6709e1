/*
 * Splits an area the size of bounds into tiles of side maxSize, starting at 0,0 and not at
 * bounds.left or bounds.top. It emits all tiles as one list and then completes.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.Rect
import android.graphics.RectF
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

private class SegmentGenerator internal constructor(private val count: Int, private val maxSize: Float, private val bounds: RectF) : ObservableOnSubscribe<List<RectF>> {
    override fun subscribe(e: ObservableEmitter<List<RectF>>) {
        val result = ArrayList<RectF>()
        // The inclusive range gives count+1 rows and columns. With width 250, height 100, maxSize
        // 100 and count 2, row t=100 has zero height and row t=200 is skipped. That leaves
        // (0,0,100,100), (100,0,200,100) and (200,0,250,100).
        for (i in 0..count) {
            for (j in 0..count) {
                val l = j * maxSize

                if (l > bounds.width())
                    continue

                val t = i * maxSize

                if (t > bounds.height())
                    continue

                var r = l + maxSize
                if (r > bounds.width()) {
                    r = bounds.width()
                }
                var b = t + maxSize
                if (b > bounds.height()) {
                    b = bounds.height()
                }
                val rectF = RectF(l, t, r, b)
                val rect = Rect()
                rectF.round(rect)
                // Rounding drops tiles whose width or height becomes zero, such as an edge sliver
                // or a tile starting exactly at the edge.
                if (rect.left != rect.right && rect.top != rect.bottom) {
                    result.add(rectF)
                }
            }
        }

        e.onNext(result)
        e.onComplete()
    }
}

/*
 * Returns the same list object it receives, so it can serve as an identity mapping step.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.RectF
import io.reactivex.functions.Function

private object RegionRectsIdentity : Function<List<RectF>, List<RectF>> {
    override fun apply(rects: List<RectF>): List<RectF> {
        return rects
    }
}

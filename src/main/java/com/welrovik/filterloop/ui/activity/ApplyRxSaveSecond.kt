package com.welrovik.filterloop.ui.activity

import android.graphics.Bitmap
import com.welrovik.basecomponents.utils.Utils
import io.reactivex.Single
import io.reactivex.functions.Function

/**
 * Same mapping as ApplyRxSaveFirst: saves the Bitmap to cache and emits the resulting path.
 */
private object ApplyRxSaveSecond : Function<Bitmap, Single<String>> {
    override fun apply(it: Bitmap): Single<String> {
        return Utils.saveToCacheRx(it, true)
    }
}

/*
 * Turns a Bitmap into the String Single returned by Utils.saveToCacheRx with the flag set to true,
 * for use in a flatMap chain.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.Bitmap
import com.welrovik.basecomponents.utils.Utils
import io.reactivex.Single
import io.reactivex.functions.Function

private object ApplyRxSave : Function<Bitmap, Single<String>> {

    override fun apply(it: Bitmap): Single<String> {
        return Utils.saveToCacheRx(it, true)
    }
}

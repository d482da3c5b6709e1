package com.welrovik.filterloop.common

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import com.welrovik.jbo.JniBitmapHolder

object CropUtils {
    val TAG = "logd:" + CropUtils::class.java.simpleName

    /**
     * Takes the part of the original-sized bitmap based on the given rectangle on it.
     * @param bitmapToCrop original-sized bitmap.
     * @param out original bitmap size in float.
     * @param part part of the original bitmap.
     * @param rotation of the original bitmap.
     * @param flipHorizontal of the original bitmap.
     * @param flipVertical of the original bitmap.
     * @return part of the original bitmap - bitmap that equals to part of out.
     */
    @Throws(Exception::class)
    fun croppToPart(bitmapToCrop: Bitmap?, out: RectF, part: RectF,
                    rotation: Int, flipHorizontal: Boolean, flipVertical: Boolean): Bitmap? {
        var outBitmap: Bitmap? = null
        if (bitmapToCrop != null) {
            val matrix = Matrix()
            // Every transform below acts on the holder's native copy; bitmapAndFree at the end
            // returns the result and releases that copy.
            val bHolder = JniBitmapHolder(bitmapToCrop)
            val texWidth: Float
            val texHeight: Float
            // Flips run before rotation so the crop happens in the orientation the user saw; the
            // inverse steps after the crop run in reverse order.
            if (flipHorizontal) {
                bHolder.flipBitmapHorizontal()
            }
            if (flipVertical) {
                bHolder.flipBitmapVertical()
            }
            // Only 0, 90, 180 and 270 are handled; any other value leaves the bitmap unrotated.
            when (rotation) {
                0 -> {
                }
                90 -> bHolder.rotateBitmapCw90()
                180 -> bHolder.rotateBitmap180()
                270 -> bHolder.rotateBitmapCcw90()
            }
            texWidth = bHolder.width.toFloat()
            texHeight = bHolder.height.toFloat()
            Log.d(TAG, "------")
            Log.d(TAG, "Texture params: w = " + texWidth + ", h = " + texHeight)
            Log.d(TAG, "Image params: w = " + out.width() + ", h = " + out.height())

            // Scales from displayed size to texture size, e.g. out 1000x750 over a 4000x3000
            // texture gives factor 4, so part (100,100,500,400) becomes (400,400,2000,1600).
            matrix.postScale(texWidth / out.width(), texHeight / out.height())
            // mapRect writes into part, so the caller's RectF is changed.
            matrix.mapRect(part)
            val roundedCropRect = Rect()
            part.round(roundedCropRect)

            bHolder.cropBitmap(roundedCropRect.left, roundedCropRect.top, roundedCropRect.right, roundedCropRect.bottom)
            // Rotations are undone in the opposite direction so the cropped result keeps the
            // source orientation.
            when (rotation) {
                0 -> {
                }
                90 -> bHolder.rotateBitmapCcw90()
                180 -> bHolder.rotateBitmap180()
                270 -> bHolder.rotateBitmapCw90()
            }
            if (flipHorizontal) {
                bHolder.flipBitmapHorizontal()
            }
            if (flipVertical) {
                bHolder.flipBitmapVertical()
            }
            Log.d(TAG, "Out texture params: w = " + bHolder.width + ", h = " + bHolder.height)
            Log.d(TAG, "------")
            outBitmap = bHolder.bitmapAndFree
        }
        return outBitmap
    }
}

package com.welrovik.filterloop.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import com.welrovik.filterloop.R

/**
 * Image preview of the share screen. While the watermark is enabled, R.drawable.watermark is drawn
 * over the shown image where Utils.addWatermark puts it on the saved copy: bottom right, a quarter
 * of the image width wide, inset by 2% of the image width.
 */
class WatermarkImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

    private var watermarkEnabled = false

    private val watermark by lazy { resources.getDrawable(R.drawable.watermark) }

    fun setWatermarkEnabled(enabled: Boolean) {
        watermarkEnabled = enabled
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val image = drawable ?: return
        if (!watermarkEnabled) return
        val rect = RectF(image.bounds)
        imageMatrix.mapRect(rect)
        rect.offset(paddingLeft.toFloat(), paddingTop.toFloat())
        val w = rect.width() / 4
        val h = w * watermark.intrinsicHeight / watermark.intrinsicWidth
        val margin = rect.width() * 0.02f
        watermark.setBounds((rect.right - margin - w).toInt(), (rect.bottom - margin - h).toInt(),
                (rect.right - margin).toInt(), (rect.bottom - margin).toInt())
        watermark.draw(canvas)
    }
}

/*
 * A seek bar that paints a horizontal rainbow strip behind its thumb instead of a progress track.
 * Each constructor swaps in a custom thumb, removes the progress drawable and sets a 48 dp minimum
 * height. onMeasure then centres a 12 dp tall gradient band between the paddings, and onDraw
 * paints that band before the standard seek bar drawing, so the thumb sits on top.
 */
package com.welrovik.filterloop.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.AppCompatSeekBar
import android.util.AttributeSet
import android.view.ViewGroup

import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R

class ColoredSeekBar : AppCompatSeekBar {

    companion object {

        /**
         * Red is at both ends, so the hue sweep closes on itself, and the seven colours are spread
         * evenly from left to right.
         */
        val COLORS = intArrayOf(
                Color.RED,
                Color.parseColor("#e5de55"),
                Color.GREEN,
                Color.CYAN,
                Color.BLUE,
                Color.MAGENTA,
                Color.RED
        )

    }

    /**
     * Built during property initialisation, which runs before the constructor bodies; its bounds
     * stay empty until the first measure pass.
     */
    private val gradientBackground: Drawable = this.getGradient()
    private val gradientBackgroundHeight: Int = Utils.dpToPx(12, context)

    constructor(context: Context?) : super(context) {
        thumb = resources.getDrawable(R.drawable.colorizer_seekbar_thumb)
        progressDrawable = null
        val heightPx = Utils.dpToPx(48, this.context)
        layoutParams?.height = heightPx
        minimumHeight = heightPx
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        thumb = resources.getDrawable(R.drawable.colorizer_seekbar_thumb)
        progressDrawable = null
        val heightPx = Utils.dpToPx(48, this.context)
        layoutParams?.height = heightPx
        minimumHeight = heightPx
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        thumb = resources.getDrawable(R.drawable.colorizer_seekbar_thumb)
        progressDrawable = null
        val heightPx = Utils.dpToPx(48, this.context)
        layoutParams?.height = heightPx
        minimumHeight = heightPx
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The band is centred vertically with integer division: with a measured height of 144 px
        // and a band of 36 px, top is 72 - 18 = 54 and bottom is 72 + 18 = 90.
        val rect = Rect(
                paddingLeft,
                measuredHeight / 2 - gradientBackgroundHeight / 2,
                measuredWidth - paddingRight,
                measuredHeight / 2 + gradientBackgroundHeight / 2)
        gradientBackground.bounds = rect
    }

    override fun onDraw(canvas: Canvas) {
        gradientBackground.draw(canvas)
        super.onDraw(canvas)
    }


    private fun getGradient(): Drawable {
        val drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                COLORS)
        drawable.gradientType = GradientDrawable.LINEAR_GRADIENT
        drawable.shape = GradientDrawable.RECTANGLE
        return drawable
    }

}

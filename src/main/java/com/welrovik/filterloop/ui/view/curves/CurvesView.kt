/*
 * Keeps four independent point lists, one per CurrentMode, and draws and edits only the list for
 * currentMode. onDraw maps the normalised points into the padded area, computes the spline's
 * second derivatives once per frame and samples the curve at 101 x positions. onTouchEvent
 * converts a touch into the same normalised space, picks or inserts a point on ACTION_DOWN and
 * moves it on ACTION_MOVE. Every edit goes through changed, which redraws and sends the listener a
 * copy of the list.
 */
package com.welrovik.filterloop.ui.view.curves

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Tone curve editor: one curve per channel through control points, drawn as a natural cubic
 * spline. Points are normalised, x and y in 0..1 with y = 0 at the bottom, as the tone curve
 * filter takes them. Dragging moves a point; touching away from the points adds one. Every change
 * reports the current channel's points.
 */
class CurvesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    enum class CurrentMode { RGB, RED, GREEN, BLUE }

    interface ValueListener {
        fun onValuesChanged(points: Array<PointF>, mode: CurrentMode?)
    }

    var currentMode: CurrentMode = CurrentMode.RGB
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Indexed by CurrentMode.ordinal. Each list starts as the identity line (0,0), (0.5,0.5),
     * (1,1). Every edit keeps the list sorted by strictly increasing x, with the first point at x
     * 0 and the last at x 1. Points are only added, never removed.
     */
    private val curves = Array(CurrentMode.values().size) { defaultPoints() }
    private var valueListener: ValueListener? = null
    /**
     * The point under the finger, held by identity in the current list. It is null when no drag is
     * in progress.
     */
    private var dragged: PointF? = null

    private val density = resources.displayMetrics.density
    /**
     * The same 6 dp is the point circle's radius and the inset of the drawing area.
     */
    private val radius = 6 * density
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // White at a quarter alpha, since 0x40 is 64 of 255.
        color = 0x40FFFFFF
        strokeWidth = density
    }
    private val curvePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }
    private val pointPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    fun setValueListener(listener: ValueListener) {
        valueListener = listener
    }

    fun reset() {
        for (i in curves.indices) curves[i] = defaultPoints()
        dragged = null
        invalidate()
    }

    private fun defaultPoints() = mutableListOf(PointF(0f, 0f), PointF(0.5f, 0.5f), PointF(1f, 1f))

    private fun points() = curves[currentMode.ordinal]

    /**
     * The area is inset by radius on every side, so a point at 0 or 1 still draws its whole circle
     * inside the view.
     */
    private fun area() = RectF(paddingLeft + radius, paddingTop + radius,
            width - paddingRight - radius, height - paddingBottom - radius)

    private fun curveColor() = when (currentMode) {
        CurrentMode.RGB -> Color.WHITE
        CurrentMode.RED -> Color.RED
        CurrentMode.GREEN -> Color.GREEN
        CurrentMode.BLUE -> Color.BLUE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val a = area()
        // Before layout, or when padding leaves no room, nothing is drawn. onTouchEvent has the
        // same guard.
        if (a.width() <= 0 || a.height() <= 0) return
        // Five lines each way divide the area into quarters.
        for (i in 0..4) {
            val x = a.left + a.width() * i / 4
            val y = a.top + a.height() * i / 4
            canvas.drawLine(x, a.top, x, a.bottom, gridPaint)
            canvas.drawLine(a.left, y, a.right, y, gridPaint)
        }
        val pts = points()
        val d2 = secondDerivatives(pts)
        path.reset()
        // 101 samples at x = 0, 0.01, ..., 1, joined by straight segments.
        val steps = 100
        for (s in 0..steps) {
            val x = s / steps.toFloat()
            val px = a.left + x * a.width()
            // Curve y is flipped, because screen y grows downwards while curve y grows upwards.
            val py = a.bottom - valueAt(pts, d2, x) * a.height()
            if (s == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        curvePaint.color = curveColor()
        pointPaint.color = curveColor()
        canvas.drawPath(path, curvePaint)
        for (p in pts) canvas.drawCircle(a.left + p.x * a.width(), a.bottom - p.y * a.height(), radius, pointPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val a = area()
        if (a.width() <= 0 || a.height() <= 0) return false
        // Touches outside the area are clamped to its edge, so x and y are always in 0..1.
        val x = ((event.x - a.left) / a.width()).coerceIn(0f, 1f)
        val y = ((a.bottom - event.y) / a.height()).coerceIn(0f, 1f)
        val pts = points()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val slop = 24 * density
                // Distance is measured in pixels rather than normalised units, so the 24 dp slop
                // is the same horizontally and vertically whatever the view's shape.
                val distance = { p: PointF -> Math.hypot(((p.x - x) * a.width()).toDouble(), ((p.y - y) * a.height()).toDouble()) }
                // The closest point is picked only when it lies within the slop. Otherwise the
                // touch may add a point.
                dragged = pts.minBy(distance).takeIf { distance(it) < slop }
                if (dragged == null) {
                    // The new point goes before the first point to its right, which keeps the x
                    // order. index is -1 only at x 1, because the last point sits there. Example:
                    // with points at 0, 0.5 and 1, a touch at x 0.49 gets index 1 but lies 0.01
                    // from 0.5, below MIN_GAP. The down event is refused, and returning false also
                    // means the rest of that gesture is not delivered here.
                    val index = pts.indexOfFirst { it.x > x }
                    if (index <= 0 || x - pts[index - 1].x < MIN_GAP || pts[index].x - x < MIN_GAP) return false
                    dragged = PointF(x, y).also { pts.add(index, it) }
                    changed()
                }
                // Keeps a scrolling parent from taking the gesture while a point is being dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val p = dragged ?: return false
                // Endpoints keep x at 0 and 1 and move only vertically. An inner point is clamped
                // to stay at least MIN_GAP from its neighbours, which keeps x strictly increasing
                // so no spline interval has zero width.
                val i = pts.indexOf(p)
                p.x = when (i) {
                    0 -> 0f
                    pts.size - 1 -> 1f
                    else -> x.coerceIn(pts[i - 1].x + MIN_GAP, pts[i + 1].x - MIN_GAP)
                }
                p.y = y
                changed()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Ending the gesture only drops the drag. The points keep their last positions.
                dragged = null
                return true
            }
        }
        // Other actions, such as a second pointer, are consumed only while a drag is active.
        return dragged != null
    }

    private fun changed() {
        invalidate()
        // The listener receives copies, so changing them does not move the view's points.
        valueListener?.onValuesChanged(points().map { PointF(it.x, it.y) }.toTypedArray(), currentMode)
    }

    /**
     * Computes natural cubic spline second derivatives by solving a tridiagonal system: the first
     * loop eliminates forward and the second substitutes backward. d2 at both ends stays 0,
     * because index n-1 is never written and u[0] is 0. With the three default collinear points
     * every slope difference is 0, so every second derivative is 0 and the curve is a straight
     * line. x values must strictly increase, otherwise the divisions break.
     */
    private fun secondDerivatives(p: List<PointF>): FloatArray {
        val n = p.size
        val d2 = FloatArray(n)
        val u = FloatArray(n)
        for (i in 1 until n - 1) {
            val sig = (p[i].x - p[i - 1].x) / (p[i + 1].x - p[i - 1].x)
            val q = sig * d2[i - 1] + 2
            d2[i] = (sig - 1) / q
            val slope = (p[i + 1].y - p[i].y) / (p[i + 1].x - p[i].x) - (p[i].y - p[i - 1].y) / (p[i].x - p[i - 1].x)
            u[i] = (6 * slope / (p[i + 1].x - p[i - 1].x) - sig * u[i - 1]) / q
        }
        for (k in n - 2 downTo 0) d2[k] = d2[k] * d2[k + 1] + u[k]
        return d2
    }

    /**
     * Finds the interval holding x by a linear scan that stops at the last interval, so x = 1 uses
     * it. Then it evaluates the cubic spline: a and b are linear weights summing to 1, and the d2
     * terms add curvature. Example on the default points at x 0.25: k = 0, h = 0.5, a = b = 0.5,
     * so y = 0.5 × 0.5 = 0.25.
     */
    private fun valueAt(p: List<PointF>, d2: FloatArray, x: Float): Float {
        var k = 0
        while (k < p.size - 2 && x > p[k + 1].x) k++
        val h = p[k + 1].x - p[k].x
        val a = (p[k + 1].x - x) / h
        val b = (x - p[k].x) / h
        val y = a * p[k].y + b * p[k + 1].y + ((a * a * a - a) * d2[k] + (b * b * b - b) * d2[k + 1]) * h * h / 6
        // Clamped because the spline can overshoot 0..1 between steep points.
        return y.coerceIn(0f, 1f)
    }

    companion object {
        /**
         * Minimum x gap between neighbouring points in normalised units, which is 2% of the area's
         * width.
         */
        private const val MIN_GAP = 0.02f
    }
}

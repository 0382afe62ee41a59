/*
 * progress is kept within 0..maxValue. A touch maps its y position to a value and passes it
 * through setProgress, which redraws and reports. onDraw draws the track, the filled part from the
 * bottom, and a thumb at the fill edge. setProgress reports every call, even an unchanged value,
 * while the touch path skips equal values.
 */
package com.app.radio.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.app.radio.R
import kotlin.math.roundToInt

/**
 * Vertical slider (the player's volume): bottom is 0, top is maxValue. Dragging or setProgress
 * reports the value to the listener.
 */
class VerticalSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Scales sizes from dp: the track is 4dp wide with 2dp corners, and the thumb radius is 6dp.
     */
    private val density = resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.rose)
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Alpha 0x40 is 64 of 255, about a quarter opaque.
        color = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.rose), 0x40)
    }
    private val rect = RectF()
    private var progress = 0
    private var listener: ((Int) -> Unit)? = null

    /**
     * Lowering maxValue clamps progress without telling the listener.
     */
    var maxValue: Int = 100
        set(value) {
            field = value
            if (progress > value) progress = value
            invalidate()
        }

    fun setProgress(progress: Int) {
        // Example with maxValue 100: 130 is stored and reported as 100, and -5 as 0.
        this.progress = progress.coerceIn(0, maxValue)
        invalidate()
        listener?.invoke(this.progress)
    }

    fun setOnProgressChangeListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled bar returns false, so the touch goes to its parents.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps the MotionLayout and other parents from taking the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                val trackHeight = height - paddingTop - paddingBottom
                // With no track height or a max of 0, the value stays unchanged but the touch is
                // still consumed.
                if (trackHeight > 0 && maxValue > 0) {
                    // Example: paddingTop 10 and a 200 px track; y 60 gives 1 - 50/200 = 0.75,
                    // which is 75 at max 100. Touches above or below the track clamp to max or 0.
                    val fraction = 1f - (event.y - paddingTop) / trackHeight
                    val value = (fraction.coerceIn(0f, 1f) * maxValue).roundToInt()
                    if (value != progress) setProgress(value)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Returning true on each event keeps MOVE and UP arriving after DOWN.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val trackHeight = height - paddingTop - paddingBottom
        if (trackHeight <= 0) return
        val centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val half = 2 * density
        val radius = half
        val top = paddingTop.toFloat()
        val bottom = (paddingTop + trackHeight).toFloat()
        rect.set(centerX - half, top, centerX + half, bottom)
        canvas.drawRoundRect(rect, radius, radius, trackPaint)
        // A max of 0 draws an empty fill instead of dividing by zero.
        val fraction = if (maxValue > 0) progress.toFloat() / maxValue else 0f
        val filledTop = bottom - trackHeight * fraction
        rect.set(centerX - half, filledTop, centerX + half, bottom)
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
        val thumb = 6 * density
        // The thumb centre is clamped one radius inside each end, so at 0 it sits above the bottom
        // rather than on it.
        canvas.drawCircle(centerX, filledTop.coerceIn(top + thumb, bottom - thumb), thumb, fillPaint)
    }
}

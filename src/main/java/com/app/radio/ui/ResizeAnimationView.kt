/*
 * running records whether the bars should move, and animator exists only while running and
 * attached. startAnimation before attachment only sets the flag; onAttachedToWindow then starts
 * the animator. Detaching cancels the animator but keeps running, so reattaching resumes. Each
 * animator tick stores phase, 0 to 1 over 900 ms, and redraws.
 */
package com.app.radio.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.app.radio.R
import kotlin.math.abs

/**
 * "Now playing" indicator: a few vertical bars whose heights rise and fall while animating.
 */
class ResizeAnimationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.rose)
    }
    private var phase = 0f
    private var running = false
    private var animator: ValueAnimator? = null

    fun startAnimation() {
        // Repeated starts keep the one animator that is already going.
        if (running) return
        running = true
        if (isAttachedToWindow) startAnimator()
    }

    fun stopAnimation() {
        running = false
        animator?.cancel()
        animator = null
        // The next start begins from phase 0.
        phase = 0f
        invalidate()
    }

    private fun startAnimator() {
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The null check avoids starting a second animator when one already runs.
        if (running && animator == null) startAnimator()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        if (contentWidth <= 0 || contentHeight <= 0) return
        // Three bars plus two equal gaps make five slots. A 50 px content width gives 10 px bars
        // at 0, 20 and 40.
        val barWidth = contentWidth / (BARS * 2f - 1f)
        for (i in 0 until BARS) {
            // Each bar follows a triangle wave with its own offset; stopped bars rest at mid height.
            val fraction = if (running) {
                // Example: phase 0.5, bar 1: t = 0.87, giving fraction 0.2 + 0.8 * 0.26 = 0.408.
                // Heights range from 20% to 100%.
                val t = (phase + i * 0.37f) % 1f
                0.2f + 0.8f * (1f - abs(2f * t - 1f))
            } else 0.5f
            val left = paddingLeft + i * 2f * barWidth
            val bottom = (paddingTop + contentHeight).toFloat()
            // Bars grow upward from the bottom padding edge.
            canvas.drawRect(left, bottom - contentHeight * fraction, left + barWidth, bottom, paint)
        }
    }

    private companion object {
        const val BARS = 3
    }
}

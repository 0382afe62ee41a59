/*
 * After each layout pass and each scroll, scaleChildren recomputes the scale of every attached
 * child from its distance to the middle of the layout, measured along the orientation. Distance is
 * counted in units of the child's own decorated size and capped at 1. Only the scale is changed;
 * positions stay as LinearLayoutManager lays them out.
 */
package com.app.radio.sharing

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs
import kotlin.math.min

/**
 * Linear carousel whose item at the centre is scaled up to maxScale, shrinking to 1 at one item
 * width from the centre.
 */
class ScrollZoomLayoutManager(context: Context?, orientation: Int) :
    LinearLayoutManager(context, orientation, false) {

    private var maxScale = 1f

    fun setMaxScale(maxScale: Float) {
        this.maxScale = maxScale
        // requestLayout re-runs onLayoutChildren so the new factor applies without waiting for a
        // scroll.
        requestLayout()
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        scaleChildren()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // Scaling runs after super so that it sees the positions after the scroll.
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        scaleChildren()
        return scrolled
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        scaleChildren()
        return scrolled
    }

    private fun scaleChildren() {
        val horizontal = orientation == HORIZONTAL
        // Half of the full width or height, padding included.
        val centre = (if (horizontal) width else height) / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val size = if (horizontal) getDecoratedMeasuredWidth(child) else getDecoratedMeasuredHeight(child)
            // Unmeasured children are skipped, which also avoids dividing by zero.
            if (size == 0) continue
            val childCentre = if (horizontal) {
                (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
            } else {
                (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f
            }
            // Example: with maxScale 1.5, a 200 px wide child centred 100 px from the middle gets
            // distance 0.5 and scale 1.25; at 200 px or more away it stays at 1.
            val distance = min(1f, abs(centre - childCentre) / size)
            val scale = maxScale - (maxScale - 1f) * distance
            child.scaleX = scale
            child.scaleY = scale
        }
    }
}

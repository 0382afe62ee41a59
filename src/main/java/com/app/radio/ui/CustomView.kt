package com.app.radio.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Invisible helper view for the player's MotionScene: MotionLayout animates its integer custom
 * attribute "progress" (0..255) and each value is handed to the callback.
 */
class CustomView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var callback: ((Int) -> Unit)? = null

    /**
     * Nothing is reported until a callback is set; null drops the values.
     */
    fun setCallback(callback: ((Int) -> Unit)?) {
        this.callback = callback
    }

    // Called by MotionLayout through reflection for the CustomAttribute "progress".
    fun setProgress(progress: Int) {
        callback?.invoke(progress)
    }
}

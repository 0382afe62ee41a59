package com.app.radio.ui

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.motion.widget.MotionLayout

/**
 * The player's MotionLayout (root of fragment_player); callers use only the MotionLayout API.
 */
class SingleViewTouchableMotionLayout(context: Context, attrs: AttributeSet?) : MotionLayout(context, attrs)

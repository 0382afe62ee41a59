/*
 * Builds in code a vertical card with a headline, a body and a call-to-action label placed at the
 * end edge. The card stays hidden until setNativeAd copies the ad's three texts into it and shows
 * it. setStyles can change the card's background independently. Sizes are given in dp and turned
 * into pixels with the screen density.
 */
package com.app.radio.ui.nativetemplate

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.app.radio.R
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Native ad row built in code: headline, body and call-to-action of the ad it is given.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val content = LinearLayout(context)
    private val headline = TextView(context)
    private val body = TextView(context)
    private val callToAction = TextView(context)

    init {
        // Example: 12 dp becomes 36 px at density 3.
        val padding = dp(12)
        content.orientation = LinearLayout.VERTICAL
        // Shown once an ad is set.
        content.visibility = GONE
        content.setPadding(padding, padding, padding, padding)

        // Passing the current typeface keeps its family and only adds bold.
        headline.setTypeface(headline.typeface, Typeface.BOLD)
        headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        headline.setTextColor(Color.BLACK)
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        body.setTextColor(Color.DKGRAY)
        callToAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        callToAction.setTextColor(Color.WHITE)
        callToAction.setBackgroundColor(ContextCompat.getColor(context, R.color.rose))
        callToAction.gravity = Gravity.CENTER
        callToAction.setPadding(padding, dp(6), padding, dp(6))

        content.addView(headline)
        content.addView(body)
        val buttonParams = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        buttonParams.topMargin = dp(6)
        // END gravity places the wrap-sized call-to-action at the end edge of the card instead of
        // its start.
        buttonParams.gravity = Gravity.END
        content.addView(callToAction, buttonParams)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setStyles(styles: NativeTemplateStyle) {
        // Only the card's background is replaced, and only when a colour was set.
        styles.mainBackgroundColor?.let { content.background = it }
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        // A null headline, body or call-to-action is shown as empty text.
        headline.text = nativeAd.headline
        body.text = nativeAd.body
        callToAction.text = nativeAd.callToAction
        content.visibility = VISIBLE
    }

    /**
     * toInt truncates, so fractional pixel results are rounded down, for example 6 dp at density
     * 1.75 gives 10 px.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}

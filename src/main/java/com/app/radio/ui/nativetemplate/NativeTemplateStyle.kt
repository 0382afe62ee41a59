/*
 * Carries an optional background for TemplateView. setStyles applies it only when it is non-null,
 * so a style built without withMainBackgroundColor leaves the card's background unchanged.
 */
package com.app.radio.ui.nativetemplate

import android.graphics.drawable.ColorDrawable

/**
 * Style for TemplateView: the background of the ad row.
 */
class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {

    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(mainBackgroundColor: ColorDrawable): Builder {
            this.mainBackgroundColor = mainBackgroundColor
            return this
        }

        fun build(): NativeTemplateStyle = NativeTemplateStyle(mainBackgroundColor)
    }
}

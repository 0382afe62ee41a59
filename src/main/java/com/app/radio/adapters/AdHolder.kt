/*
 * Displays one native ad in a list row: the init block builds an AdLoader whose callbacks fill and
 * resize the template view, and load() sends requests through that loader. After a successful
 * load, later binds of the same holder send nothing more; after a failure the flag stays false, so
 * the next bind requests again.
 */
package com.app.radio.adapters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.radio.R
import com.app.radio.sharing.Constant
import com.app.radio.ui.nativetemplate.NativeTemplateStyle
import com.app.radio.ui.nativetemplate.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Row that hosts one native ad; the ad loader is built once per holder, and a request is only sent
 * when the row is bound.
 */
class AdHolder(convertView: View, val context: Context) : RecyclerView.ViewHolder(convertView) {
    private var adLoader: AdLoader? = null
    private val template: TemplateView = convertView.findViewById(R.id.my_template)
    /**
     * Set only by onAdLoaded; once it is true, load() sends no further requests for this holder.
     */
    private var isNativeLoaded = false
    fun load() {
        if (!isNativeLoaded) {
            adLoader?.loadAd(AdRequest.Builder().build())
        }
    }

    init {
        adLoader = AdLoader.Builder(context, Constant.NATIVE)
            .forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                    // Each loaded ad is shown in the template on a white main background.
                    val styles = NativeTemplateStyle.Builder()
                        .withMainBackgroundColor(
                            ColorDrawable(
                                ContextCompat.getColor(
                                    context,
                                    android.R.color.white
                                )
                            )
                        )
                        .build()
                    template.setStyles(styles)
                    template.setNativeAd(unifiedNativeAd)
                }
            }).withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(i: Int) {
                    // A failure collapses the template to zero height so the row takes no space;
                    // the cast requires the template's layout parameters to be RelativeLayout
                    // ones.
                    val layoutParams = template.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.height = 0
                    template.layoutParams = layoutParams
                }

                override fun onAdLoaded() {
                    isNativeLoaded = true
                    val layoutParams = template.layoutParams as RelativeLayout.LayoutParams
                    // A later success restores full height, which also undoes an earlier
                    // zero-height collapse from a failed request.
                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT
                    template.layoutParams = layoutParams
                }
            })
            .build()
    }
}

/*
 * Both setters mutate the drawable they receive so alpha changes here stay off other users of its
 * shared state. All three setters end in applyLayers, which shows either the main image alone or a
 * two-layer LayerDrawable with complementary alphas.
 */
package com.app.radio.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.constraintlayout.utils.widget.ImageFilterView;

/**
 * ImageFilterView whose alternative image can be set in code: the crossfade value blends the
 * main image (0) into altDrawable (1).
 */
public class CustomImageFilterView extends ImageFilterView {
    private Drawable mainDrawable;
    private Drawable altDrawable;
    private float fade;
    private LayerDrawable layer;

    public CustomImageFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getAltDrawable() {
        return altDrawable;
    }

    public void setAltDrawable(Drawable drawable) {
        altDrawable = drawable == null ? null : drawable.mutate();
        // Dropping the layer makes applyLayers build a new one holding the new drawable.
        layer = null;
        applyLayers();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mainDrawable = drawable == null ? null : drawable.mutate();
        // Same reason: an old layer would still hold the previous main drawable.
        layer = null;
        applyLayers();
    }

    @Override
    public void setCrossfade(float crossfade) {
        super.setCrossfade(crossfade);
        fade = crossfade;
        applyLayers();
    }

    private void applyLayers() {
        // If either drawable is missing, the main one is shown alone at full opacity; a null main
        // clears the image.
        if (mainDrawable == null || altDrawable == null) {
            if (mainDrawable != null) mainDrawable.setAlpha(255);
            super.setImageDrawable(mainDrawable);
            return;
        }
        // Example: fade 0.25 gives the main layer alpha 191 and the alt layer 63.
        mainDrawable.setAlpha((int) (255 * (1 - fade)));
        altDrawable.setAlpha((int) (255 * fade));
        // An existing layer already holds these two drawables, so a redraw is enough to apply the
        // new alphas.
        if (layer == null) {
            layer = new LayerDrawable(new Drawable[]{mainDrawable, altDrawable});
            super.setImageDrawable(layer);
        } else {
            invalidate();
        }
    }
}

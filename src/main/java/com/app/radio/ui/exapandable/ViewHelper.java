package com.app.radio.ui.exapandable;

import android.view.View;

/**
 * View property helper used by the expandable group rows.
 */
public class ViewHelper {

    /**
     * Rotation is in degrees around the view's pivot, which is its centre unless set otherwise.
     */
    public static void setRotation(View view, float rotation) {
        view.setRotation(rotation);
    }
}

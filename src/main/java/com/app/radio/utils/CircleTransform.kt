/*
 * Crops a Picasso image to its centred square, then paints that square through a shader as an
 * anti-aliased circle on a new bitmap of the same side.
 */
package com.app.radio.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Picasso transformation that crops the image to a centred circle.
 */
class CircleTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // Example: a 300x200 source gives size 200, x=50 and y=0.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val config = source.config ?: Bitmap.Config.ARGB_8888

        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // When createBitmap hands back the source itself, it is not recycled here, because it is
        // still needed for the shader and is recycled later as squared.
        if (squared != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, config)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.isAntiAlias = true
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)

        squared.recycle()
        return bitmap
    }

    override fun key(): String {
        // Picasso adds this key to its cache key, so results of this transformation are cached
        // apart from untransformed images.
        return "circle"
    }
}

/*
 * setGifImageResource decodes the resource once, into a Movie or, if that returns null, a still
 * Bitmap. onMeasure sizes the view to the frame. onDraw scales the frame, picks the movie frame
 * from elapsed time, and schedules the next draw. movieStart is reset to 0 for each new resource
 * and set on the first draw.
 */
package com.app.radio.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * Plays a GIF resource with android.graphics.Movie, redrawing frames while the view is shown.
 * When the platform cannot decode the movie, the first frame is drawn as a still bitmap.
 */
class GifImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var resourceId = 0
    private var movie: Movie? = null
    private var still: Bitmap? = null
    private var movieStart = 0L

    fun setGifImageResource(id: Int) {
        // Setting the same id again keeps the current playback instead of restarting it.
        if (id == resourceId) return
        resourceId = id
        movie = resources.openRawResource(id).use { Movie.decodeStream(it) }
        // The bitmap is decoded only when the movie decode returned null.
        still = if (movie == null) BitmapFactory.decodeResource(resources, id) else null
        movieStart = 0L
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val movie = movie
        // Asks for the frame size in pixels, or 0 x 0 with nothing loaded; resolveSize lets the
        // parent's spec limit it.
        val w = movie?.width() ?: still?.width ?: 0
        val h = movie?.height() ?: still?.height ?: 0
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val movie = movie
        val w = movie?.width() ?: still?.width ?: return
        val h = movie?.height() ?: still?.height ?: return
        if (w <= 0 || h <= 0) return
        // Fit the frame inside the view, centred.
        val scale = minOf(width.toFloat() / w, height.toFloat() / h)
        canvas.save()
        canvas.translate((width - w * scale) / 2f, (height - h * scale) / 2f)
        canvas.scale(scale, scale)
        if (movie != null) {
            val now = SystemClock.uptimeMillis()
            if (movieStart == 0L) movieStart = now
            // A zero duration falls back to 1000 ms so the modulo never divides by zero; the
            // modulo makes the movie loop.
            val duration = if (movie.duration() > 0) movie.duration() else 1000
            movie.setTime(((now - movieStart) % duration).toInt())
            movie.draw(canvas, 0f, 0f)
        } else {
            canvas.drawBitmap(still!!, 0f, 0f, null)
        }
        canvas.restore()
        // Frames are requested only while the view is shown; once hidden, animation pauses until
        // something invalidates it.
        if (movie != null && isShown) postInvalidateOnAnimation()
    }
}

// Stand-in for the pl.droidsonroids android-gif-drawable library: GifImageView is a plain
// ImageView; the app gives it a GifDrawable with setImageDrawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    /**
     * Unlike the library, a GIF in android:src is not animated here.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

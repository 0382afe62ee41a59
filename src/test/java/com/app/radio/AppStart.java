/*
 * Boots the app from its launcher through TestApp, waits until the country channel list has items
 * and laid-out rows, then draws the whole window into a bitmap and saves it as a PNG. Native
 * graphics mode is what makes the drawing produce real pixels.
 */
package com.app.radio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README), not a test: boots the app from its launcher against the backend
 * stand-in, waits until the first sync lists the country channels and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + TestApp.backend());
        HomeActivity home = TestApp.startHome();
        RecyclerView list = home.findViewById(R.id.countryChannelsRecycleView);
        // Both conditions are needed: the adapter can hold items before the RecyclerView has laid
        // out any row, which would leave the list blank in the image.
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.getChildCount() > 0, 60);
        // A further two seconds of wall-clock time, during which waitUntil keeps idling the main
        // looper so queued UI work still runs before the capture.
        long settled = System.currentTimeMillis() + 2000;
        TestApp.waitUntil(() -> System.currentTimeMillis() > settled, 10);
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working folder, so a target folder must exist there; PNG is
        // lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("country channels listed: " + list.getAdapter().getItemCount()
                + "; screen written to target/app-start.png");
    }
}

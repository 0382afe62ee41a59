/*
 * Plays the first country channel, taps the player's heart twice, and after each tap checks both
 * the channel's isFavorite value in the database and the rows of the Favorites list.
 * RealTimeAudioTrack keeps the stream playing while the test works.
 */
package com.app.radio.player;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.RealTimeAudioTrack;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.models.Channel;
import com.app.radio.sync.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player's heart adds the channel to the Favorites tab and takes it off again. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class FavoriteTest {

    @Test
    public void heartAddsChannelToFavoritesAndRemovesIt() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        View player = TestApp.playCountryRow(home, 0).requireView();
        RecyclerView favorites = home.findViewById(R.id.favoritesRecyclerView);

        player.findViewById(R.id.favorite).performClick();
        // After the tap, channel 1001 is expected to be marked with 1; the second tap is expected
        // to set it back to 0.
        Channel atlas = DB.sharedInsance().getDaoSession().getChannelDao().load(1001L);
        assertEquals(Integer.valueOf(1), atlas.getIsFavorite());
        // Page 4 is Favorites in the tab order Morocco, Categories, Top, Podcast, Favorites,
        // Records.
        TestApp.openTab(home, 4);
        TestApp.waitUntil(() -> favorites.getChildCount() == 1, 10);
        View row = favorites.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Atlas FM", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // The same player view is still shown, so its heart toggles the same channel back.
        player.findViewById(R.id.favorite).performClick();
        assertEquals(Integer.valueOf(0), DB.sharedInsance().getDaoSession().getChannelDao().load(1001L).getIsFavorite());
        // The database value is checked at once, while the list is given up to ten seconds to drop
        // the row.
        TestApp.waitUntil(() -> favorites.getChildCount() == 0, 10);
    }
}

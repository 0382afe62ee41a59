package com.app.radio.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.enums.PlayerStatus;
import com.app.radio.fragments.PlayerFragment;
import com.app.radio.manager.PlayerManager;

import org.robolectric.shadows.ShadowChoreographer;

/** Steps the player tests share: play a country channel from its row, and open a tab. */
final class Screens {
    private Screens() {
    }

    /**
     * Taps the country list's row and waits until the player it opens is playing. The player runs
     * endless view animations (disc, record button); a paused Choreographer draws their frames as
     * the clock is advanced instead of advancing the clock itself frame after frame.
     */
    static PlayerFragment playCountryRow(HomeActivity home, int row) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        RecyclerView list = home.findViewById(R.id.countryChannelsRecycleView);
        TestApp.waitUntil(() -> list.getChildCount() > row, 60);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        TestApp.waitUntil(() -> PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PLAY, 30);
        return (PlayerFragment) home.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
    }

    /** Taps the tab of the given page in the pager header. */
    static void openTab(HomeActivity home, int page) throws InterruptedException {
        ViewGroup header = home.findViewById(R.id.pagerHeader);
        ((ViewGroup) header.getChildAt(0)).getChildAt(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

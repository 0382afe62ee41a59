/*
 * Sets the sleep timer from the drawer twice, first without and then with the player open. Each
 * time the countdown text is read from whichever bar shows it. The first timer is cancelled. The
 * second is run out by calling SleepManager's private sleepCounter by reflection, so the test does
 * not wait on its Timer. After that it checks that playback paused and that the manager's full
 * time is back to 0.
 */
package com.app.radio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.RealTimeAudioTrack;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.enums.PlayerStatus;
import com.app.radio.manager.PlayerManager;
import com.app.radio.manager.SleepManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The sleep timer chosen from the drawer shows a countdown, cancels, and pauses playback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class SleepTimerTest {

    @Test
    public void sleepChoiceShowsCountdownCancelHidesItAndRunningOutPausesPlayback() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        View bar = home.findViewById(R.id.sleepRelativeLayout);
        TextView counter = home.findViewById(R.id.sleepCounter);

        chooseFirstSleepTime(home);
        // 5 is the minute count of the first choice, formatted into sleep_counter.
        TestApp.waitUntil(() -> home.getString(R.string.sleep_counter, 5).equals(counter.getText().toString()), 10);
        assertEquals(View.VISIBLE, bar.getVisibility());
        home.findViewById(R.id.cancelSleep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
        // Cancelling also resets the manager's full time to 0.
        assertEquals(0, (int) SleepManager.sharedInstance().getFullTime());

        RecyclerView list = home.findViewById(R.id.countryChannelsRecycleView);
        // Tapping the first channel opens the player, whose bar then takes over the countdown.
        TestApp.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null, 60);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestApp.waitUntil(() -> PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PLAY, 60);
        chooseFirstSleepTime(home);
        // With the player open, the countdown goes to the player's own bar.
        TextView playerCounter = home.getSupportFragmentManager().findFragmentById(R.id.playerContainer)
                .requireView().findViewById(R.id.sleepCounter);
        TestApp.waitUntil(() -> home.getString(R.string.sleep_counter, 5).equals(playerCounter.getText().toString()), 10);
        // Elapsed time starts at 1 right after a choice is made.
        assertEquals(1, (int) SleepManager.sharedInstance().getElapsedTime());
        // The manager's Timer ticks once a minute; its ticks at minutes 1..5 are run here at once.
        Method tick = SleepManager.class.getDeclaredMethod("sleepCounter");
        // sleepCounter is private, so reflection access is needed to call it.
        tick.setAccessible(true);
        // Five calls, one for each of the 5 chosen minutes, reach the end of the timer.
        for (int minute = 1; minute <= 5; minute++) tick.invoke(SleepManager.sharedInstance());
        // Runs the pause that the last tick posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerStatus.IN_STOP, PlayerManager.INSTANCE.playerStatus());
        assertFalse(PlayerManager.INSTANCE.getExoPlayer().getPlayWhenReady());
        assertEquals(0, (int) SleepManager.sharedInstance().getFullTime());
    }

    /** Drawer Sleep row, then the first choice of the dialog (5 minutes). */
    private static void chooseFirstSleepTime(HomeActivity home) {
        // The player has a view with the same id, so the row is looked up in the drawer.
        home.getSupportFragmentManager().findFragmentById(R.id.settingsFragment).requireView()
                .findViewById(R.id.sleepEmptyView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep dialog is shown under the tag "Sleep".
        DialogFragment sleep = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Sleep");
        ListView minutes = ((AlertDialog) sleep.requireDialog()).getListView();
        // Clicks position 0 with the view the adapter builds for it, which is how a tap on the
        // first choice arrives.
        minutes.performItemClick(minutes.getAdapter().getView(0, null, minutes), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

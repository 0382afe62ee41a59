/*
 * Drives the radio player end to end. It opens the first country channel, checks that the playback
 * position advances, then pauses and resumes with the player's two swapping buttons. It then skips
 * to the next channel and waits for the title carried in that stream's metadata, and finally taps
 * record where the records folder cannot be created. The position check relies on
 * RealTimeAudioTrack moving the head with the clock.
 */
package com.app.radio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.app.radio.R;
import com.app.radio.RealTimeAudioTrack;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.enums.PlayerStatus;
import com.app.radio.manager.PlayerManager;
import com.app.radio.manager.RecordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** A country channel opens the player, plays, pauses, resumes, skips and shows the ICY title. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class PlaybackTest {

    @Test
    public void countryChannelPlaysPausesResumesSkipsAndShowsIcyTitle() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        View screen = TestApp.playCountryRow(home, 0).requireView();
        TextView title = screen.findViewById(R.id.channelTitle);
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);
        assertEquals("Atlas FM", title.getText().toString());
        long position = PlayerManager.INSTANCE.getExoPlayer().getCurrentPosition();
        // Playback only counts as moving once the position is more than one second past the value
        // read just before.
        TestApp.waitUntil(() -> PlayerManager.INSTANCE.getExoPlayer().getCurrentPosition() > position + 1000, 10);
        assertEquals(PlayerStatus.IN_PLAY, PlayerManager.INSTANCE.playerStatus());
        assertEquals(View.VISIBLE, play.getVisibility());

        // In this screen the visible "play" icon is the pause control, and "pause" resumes.
        play.performClick();
        // Pausing takes effect at once: the status and playWhenReady change without any wait.
        assertEquals(PlayerStatus.IN_STOP, PlayerManager.INSTANCE.playerStatus());
        assertFalse(PlayerManager.INSTANCE.getExoPlayer().getPlayWhenReady());
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        // Resuming has to buffer again, so the test waits until both the status and the
        // swapped-back button show playing.
        TestApp.waitUntil(() -> PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PLAY
                && play.getVisibility() == View.VISIBLE, 30);
        assertTrue(PlayerManager.INSTANCE.getExoPlayer().isPlaying());

        // Next plays the following channel, and its stream's ICY title replaces the description.
        screen.findViewById(R.id.forward).performClick();
        // The current channel and its title change as soon as forward is tapped, before the new
        // stream plays.
        assertEquals("Medina Radio", PlayerManager.INSTANCE.getChannel().getName());
        assertEquals("Medina Radio", title.getText().toString());
        TestApp.waitUntil(() -> PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PLAY, 30);
        TextView description = screen.findViewById(R.id.description);
        // The description changes only once the new stream's ICY metadata arrives, which can come
        // after playback has started.
        TestApp.waitUntil(() -> description.getText().toString().equals("Hamid Idrissi Old Medina"), 10);

        // Where the records folder cannot be made, the record button records nothing.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A plain file named records is put in the cache folder, so that a folder of that name
        // cannot be made; the write permission is granted just before this. createNewFile
        // returning true shows the name was still free.
        assertTrue(new File(home.getCacheDir(), "records").createNewFile());
        assertEquals(PlayerStatus.IN_PLAY, PlayerManager.INSTANCE.playerStatus());
        screen.findViewById(R.id.record).performClick();
        // Recording stays off even though the radio is playing.
        assertFalse(RecordManager.getInstance().getRecordState());
    }
}

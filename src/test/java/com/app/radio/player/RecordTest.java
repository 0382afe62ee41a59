/*
 * Tests the records flow in two scenarios. The first records about two seconds of a playing
 * channel, names it in the save dialog, finds it in the Records tab with its stored format,
 * replays it, and deletes it after a confirmation. The second stores two records directly, opens
 * the record player while the radio is still buffering, then pauses, seeks, resumes, skips to the
 * next record and closes the player mid-play. Both watch the record player's output through
 * Robolectric's audio data listener and count only writes made on RecordPlayerFragment.PlayThread,
 * so the radio's own audio is ignored.
 */
package com.app.radio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.RealTimeAudioTrack;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.enums.PlayerStatus;
import com.app.radio.fragments.RecordPlayerFragment;
import com.app.radio.manager.PlayerManager;
import com.app.radio.manager.RecordManager;
import com.app.radio.models.Record;
import com.app.radio.sync.DB;
import com.app.radio.utils.Utils;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Record the playing stream, name it, list it, play it back and delete it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class RecordTest {

    @Test
    public void recordIsSavedListedReplayedAndDeleted() throws Exception {
        TestApp.backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = TestApp.startHome();
        FragmentManager fragments = home.getSupportFragmentManager();
        View player = TestApp.playCountryRow(home, 0).requireView();

        // Record about two seconds, stop, and name the record in the save dialog.
        player.findViewById(R.id.record).performClick();
        // The same record button starts recording here and stops it below.
        assertTrue(RecordManager.getInstance().getRecordState());
        TextView counter = player.findViewById(R.id.duration);
        // The counter shows mm:ss, so waiting for 00:02 gives roughly two seconds of recorded
        // audio.
        TestApp.waitUntil(() -> counter.getText().toString().equals("00:02"), 30);
        player.findViewById(R.id.record).performClick();
        assertFalse(RecordManager.getInstance().getRecordState());
        // After the stop, the save dialog appears as a DialogFragment tagged RecordTitle.
        TestApp.waitUntil(() -> fragments.findFragmentByTag("RecordTitle") != null, 5);
        AlertDialog save = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("RecordTitle")).getDialog();
        EditText name = findEditText(save.getWindow().getDecorView());
        // The suggested name ends with the playing channel's name and is replaced before saving.
        assertTrue(name.getText().toString().endsWith("Atlas FM"));
        name.setText("Morning record");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Page 5 is the Records tab.
        TestApp.openTab(home, 5);
        RecyclerView records = home.findViewById(R.id.recordsRecyclerView);
        TestApp.waitUntil(() -> records.getChildCount() > 0, 10);
        View row = records.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Morning record", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("00:02", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        List<Record> stored = DB.sharedInsance().getDaoSession().getRecordDao().loadAll();
        assertEquals(1, stored.size());
        // The record keeps the format the stream was played in, expected here as 8000 Hz 16-bit
        // PCM.
        assertEquals(Integer.valueOf(8000), stored.get(0).getSampleRateInHz());
        assertEquals(Integer.valueOf(AudioFormat.ENCODING_PCM_16BIT), stored.get(0).getOutputEncoding());
        File pcm = Utils.INSTANCE.getFile(stored.get(0), home);
        assertTrue(pcm.length() > 0);

        // The row plays the record's PCM through an AudioTrack in RecordPlayerFragment.
        AtomicLong replayed = new AtomicLong();
        // Counts only bytes written from a PlayThread, so audio from the radio player, which may
        // still be running on other threads, is left out.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            if (Thread.currentThread() instanceof RecordPlayerFragment.PlayThread) replayed.addAndGet(bytes.length);
        });
        row.performClick();
        // Tapping the row opens RecordPlayerFragment under the tag dialog.
        TestApp.waitUntil(() -> fragments.findFragmentByTag("dialog") instanceof RecordPlayerFragment, 5);
        View recordPlayer = fragments.findFragmentByTag("dialog").requireView();
        assertEquals("Morning record", ((TextView) recordPlayer.findViewById(R.id.recordTitle)).getText().toString());
        // Any bytes written at all show that the record's PCM reached an AudioTrack.
        TestApp.waitUntil(() -> replayed.get() > 0, 10);

        // Delete asks first; ok removes the file, the stored record and the row.
        row.findViewById(R.id.delete).performClick();
        TestApp.waitUntil(() -> fragments.findFragmentByTag("recordDelete") != null, 5);
        // The ok button of the recordDelete confirmation dialog.
        fragments.findFragmentByTag("recordDelete").requireView().findViewById(R.id.ok).performClick();
        TestApp.waitUntil(() -> records.getChildCount() == 0, 5);
        assertFalse(pcm.exists());
        assertTrue(DB.sharedInsance().getDaoSession().getRecordDao().loadAll().isEmpty());
        // The confirmation dialog has also been removed once the delete has gone through.
        assertNull(fragments.findFragmentByTag("recordDelete"));
    }

    /**
     * Two stored records: a 25 MB one of 90 minutes at 8000 Hz and one at 16000 Hz. The track
     * takes the record player's writes at about half a megabyte a second, so a record plays for a
     * while.
     */
    @Test
    public void recordPlayerSeeksLargeRecordsFollowsEachFormatAndEndsCleanlyWhenClosed() throws Exception {
        TestApp.backend();
        DB.sharedInsance().initialize(RuntimeEnvironment.getApplication());
        // 90 minutes is 5,400,000 ms, stored with a file of 25,000,000 zero bytes at 8000 Hz; the
        // second record is 60,000 ms at 16000 Hz.
        Record large = storedRecord("Night show", 5_400_000L, 8000, 25_000_000);
        storedRecord("Morning show", 60_000L, 16000, 2_000_000);
        List<Throwable> readerFailures = Collections.synchronizedList(new ArrayList<>());
        // Exceptions thrown on a PlayThread are collected, so the end of the test can assert that
        // the reader finished without error.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (thread instanceof RecordPlayerFragment.PlayThread) readerFailures.add(e);
        });
        AtomicInteger sampleRate = new AtomicInteger();
        AtomicReference<AudioTrack> lastTrack = new AtomicReference<>();
        // For each PlayThread write, remembers the track and its sample rate, then sleeps 2 ms so
        // that playback takes a while.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            if (!(Thread.currentThread() instanceof RecordPlayerFragment.PlayThread)) return;
            sampleRate.set(track.getSampleRate());
            lastTrack.set(track);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        HomeActivity home = TestApp.startHome();
        FragmentManager fragments = home.getSupportFragmentManager();

        // The player moves to the next radio channel; while it still loads, a record is tapped: the
        // radio stops.
        View radio = TestApp.playCountryRow(home, 0).requireView();
        RecyclerView records = home.findViewById(R.id.recordsRecyclerView);
        // The Records list must have bound its first row before the radio is switched.
        TestApp.waitUntil(() -> records.findViewHolderForAdapterPosition(0) != null, 10);
        radio.findViewById(R.id.forward).performClick();
        // Right after forward, the new stream is still loading; this is the state the record tap
        // interrupts.
        assertEquals(PlayerStatus.IN_PROGRESS, PlayerManager.INSTANCE.playerStatus());
        assertEquals(Player.STATE_BUFFERING, PlayerManager.INSTANCE.getExoPlayer().getPlaybackState());
        records.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening a record stops the radio at once, without waiting for the load to finish.
        assertEquals(PlayerStatus.IN_STOP, PlayerManager.INSTANCE.playerStatus());
        assertFalse(PlayerManager.INSTANCE.getExoPlayer().getPlayWhenReady());

        TestApp.waitUntil(() -> fragments.findFragmentByTag("dialog") instanceof RecordPlayerFragment, 5);
        RecordPlayerFragment player = (RecordPlayerFragment) fragments.findFragmentByTag("dialog");
        View screen = player.requireView();
        // 5,400,000 ms shows as 01:30:00, which identifies row 0 as the large record.
        assertEquals("01:30:00", ((TextView) screen.findViewById(R.id.duration)).getText().toString());
        // The first writes come from a track built for the large record's 8000 Hz.
        TestApp.waitUntil(() -> sampleRate.get() == 8000, 10);

        // Pause, seek to 90 %, resume: playback goes on from 90 % of the 25 MB file.
        View play = screen.findViewById(R.id.recordPlay);
        // The same button pauses here and resumes below.
        play.performClick();
        SeekBar seekBar = screen.findViewById(R.id.durationSeekBar);
        // Setting progress from code does not call onStopTrackingTouch, so the listener is called
        // directly, as at the end of a drag. 90 % of 5,400,000 ms is 4,860,000 ms, shown as
        // 01:21:00.
        seekBar.setProgress(90);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("01:21:00", ((TextView) screen.findViewById(R.id.time)).getText().toString());
        play.performClick();
        // 25,000,000 × 90 / 100 = 22,500,000 bytes; length() is a long, so the product does not
        // overflow.
        long offset = Utils.INSTANCE.getFile(large, home).length() * 90 / 100;
        // At about half a megabyte a second, ten seconds cover roughly 5 MB, so reaching
        // 22,500,000 bytes in time shows that reading resumed at the seek point rather than from
        // the start.
        TestApp.waitUntil(() -> player.playThread.getTotal() >= offset, 10);

        // The next record plays through a track made for its own sample rate.
        screen.findViewById(R.id.recordForward).performClick();
        // A new sample rate shows that a new track was made for the second record.
        TestApp.waitUntil(() -> sampleRate.get() == 16000, 10);

        // Closing while it plays: the reader ends without a view, and the track is released.
        screen.findViewById(R.id.closeRecordPlayer).performClick();
        TestApp.waitUntil(() -> fragments.findFragmentByTag("dialog") == null, 5);
        // The thread is taken after the close and must then end on its own within ten seconds.
        RecordPlayerFragment.PlayThread reader = player.playThread;
        TestApp.waitUntil(() -> !reader.isAlive(), 10);
        assertEquals(Collections.emptyList(), readerFailures);
        // The last track the reader wrote to has been released by the time the reader ends.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, lastTrack.get().getState());
    }

    /** Stores a mono 16-bit record with a PCM file of the given size where the app keeps records. */
    private static Record storedRecord(String name, long duration, int sampleRate, int bytes) throws Exception {
        Record record = new Record();
        record.setFileName(name);
        // Spaces become underscores, so Night show is stored with the path Night_show.
        record.setFilePath(name.replace(' ', '_'));
        record.setDuration(duration);
        record.setDate("01.02.2026");
        record.setTunneling(false);
        record.setStreamType(AudioManager.STREAM_MUSIC);
        record.setSampleRateInHz(sampleRate);
        record.setChannelConfig(AudioFormat.CHANNEL_OUT_MONO);
        record.setOutputEncoding(AudioFormat.ENCODING_PCM_16BIT);
        record.setBufferSize(4000);
        record.setAudioSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE);
        // The record is stored first; its file is then created where getFile places it, with any
        // missing folders made.
        DB.sharedInsance().getDaoSession().getRecordDao().insert(record);
        File file = Utils.INSTANCE.getFile(record, RuntimeEnvironment.getApplication());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // All zero bytes, so the record plays silence of the given size.
            out.write(new byte[bytes]);
        }
        return record;
    }

    /**
     * Searches the dialog's views depth first and returns the first EditText found, or null if
     * there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}

package com.app.radio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.RealTimeAudioTrack;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.fragments.RecordPlayerFragment;
import com.app.radio.manager.RecordManager;
import com.app.radio.models.Record;
import com.app.radio.sync.DB;
import com.app.radio.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** J9 and J10: record the playing stream, name it, list it, play it back and delete it. */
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

        // J9: record about two seconds, stop, and name the record in the save dialog.
        player.findViewById(R.id.record).performClick();
        assertTrue(RecordManager.getInstance().getRecordState());
        TextView counter = player.findViewById(R.id.duration);
        TestApp.waitUntil(() -> counter.getText().toString().equals("00:02"), 30);
        player.findViewById(R.id.record).performClick();
        assertFalse(RecordManager.getInstance().getRecordState());
        TestApp.waitUntil(() -> fragments.findFragmentByTag("RecordTitle") != null, 5);
        AlertDialog save = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("RecordTitle")).getDialog();
        EditText name = findEditText(save.getWindow().getDecorView());
        assertTrue(name.getText().toString().endsWith("Atlas FM"));
        name.setText("Morning record");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestApp.openTab(home, 5);
        RecyclerView records = home.findViewById(R.id.recordsRecyclerView);
        TestApp.waitUntil(() -> records.getChildCount() > 0, 10);
        View row = records.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Morning record", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("00:02", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        List<Record> stored = DB.sharedInsance().getDaoSession().getRecordDao().loadAll();
        assertEquals(1, stored.size());
        assertEquals(Integer.valueOf(8000), stored.get(0).getSampleRateInHz());
        assertEquals(Integer.valueOf(AudioFormat.ENCODING_PCM_16BIT), stored.get(0).getOutputEncoding());
        File pcm = Utils.INSTANCE.getFile(stored.get(0), home);
        assertTrue(pcm.length() > 0);

        // J10: the row plays the record's PCM through an AudioTrack in RecordPlayerFragment.
        AtomicLong replayed = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            if (Thread.currentThread() instanceof RecordPlayerFragment.PlayThread) replayed.addAndGet(bytes.length);
        });
        row.performClick();
        TestApp.waitUntil(() -> fragments.findFragmentByTag("dialog") instanceof RecordPlayerFragment, 5);
        View recordPlayer = fragments.findFragmentByTag("dialog").requireView();
        assertEquals("Morning record", ((TextView) recordPlayer.findViewById(R.id.recordTitle)).getText().toString());
        TestApp.waitUntil(() -> replayed.get() > 0, 10);

        // Delete asks first; ok removes the file, the stored record and the row.
        row.findViewById(R.id.delete).performClick();
        TestApp.waitUntil(() -> fragments.findFragmentByTag("recordDelete") != null, 5);
        fragments.findFragmentByTag("recordDelete").requireView().findViewById(R.id.ok).performClick();
        TestApp.waitUntil(() -> records.getChildCount() == 0, 5);
        assertFalse(pcm.exists());
        assertTrue(DB.sharedInsance().getDaoSession().getRecordDao().loadAll().isEmpty());
        assertNull(fragments.findFragmentByTag("recordDelete"));
    }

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

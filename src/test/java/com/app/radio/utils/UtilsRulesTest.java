/*
 * Checks Utils rules directly, without the home screen: how four list adapters interleave ad slots
 * with data rows, how long each rate-dialog answer silences the dialog, how interstitials are
 * spaced and switched off, and which stored records the start-up clean-up deletes. The tests set
 * the default shared preferences that change Utils's answers, such as isAdsRemoved, lastRateDialog
 * and the interstitial time, then call Utils and compare the results. The record test writes real
 * files in the cache and external storage folders and inserts Record rows through the DAO session
 * before it runs the clean-up.
 */
package com.app.radio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.adapters.ChannelsAdapter;
import com.app.radio.adapters.PodcastAdapter;
import com.app.radio.adapters.RecordsAdapter;
import com.app.radio.adapters.SubcategoriesAdapter;
import com.app.radio.dialogfragments.RateDialogFragment;
import com.app.radio.models.Channel;
import com.app.radio.models.PodcastCategory;
import com.app.radio.models.Record;
import com.app.radio.models.RecordDao;
import com.app.radio.sync.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The rules behind the lists, the rate dialog, the ad spacing and the start-up record clean-up. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty, and the
     * first asserts of the rate and ad tests rely on that.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void adSlotsMapEveryDataRowToExactlyOnePosition() {
        // Every size is run twice, with ads shown and with ads removed, switched through the
        // isAdsRemoved flag, which changes the adapters' counts.
        for (boolean adsRemoved : new boolean[]{false, true}) {
            prefs.edit().putBoolean("isAdsRemoved", adsRemoved).commit();
            // Sizes run from 0 up to two full AD_EVERY periods plus three, which covers an empty
            // list, lists shorter than one period and lists spanning more than two.
            for (int n = 0; n <= 2 * Utils.AD_EVERY + 3; n++) {
                for (RecyclerView.Adapter<?> adapter : adapters(n)) {
                    int count = adapter.getItemCount();
                    // With ads shown, the count is the data rows plus getAdditionalCount(n) slots;
                    // with ads removed, it is just n.
                    assertEquals(n + (adsRemoved ? 0 : Utils.INSTANCE.getAdditionalCount(n)), count);
                    Set<Integer> rows = new HashSet<>();
                    for (int p = 0; p < count; p++) {
                        boolean ad = adapter.getItemViewType(p) != 0;
                        // A non-zero view type marks an ad slot, and it must agree with
                        // isAdPosition for the same position and size.
                        assertEquals(!adsRemoved && Utils.INSTANCE.isAdPosition(p, n), ad);
                        if (!ad) {
                            // With ads removed, positions are data rows as they stand; otherwise
                            // getRealPosition maps past the slots. Each row must land in 0..n-1,
                            // and Set.add returns false on a repeat, so no two positions can share
                            // a row.
                            int row = adsRemoved ? p : Utils.INSTANCE.getRealPosition(p, n);
                            assertTrue(adapter + " n=" + n + " p=" + p, row >= 0 && row < n && rows.add(row));
                        }
                    }
                    // n distinct rows out of n means every data row is reached exactly once.
                    assertEquals(n, rows.size());
                }
            }
        }
    }

    /**
     * Builds the four adapters over n blank models each. Only counts and view types are checked,
     * so blank models are enough.
     */
    private List<RecyclerView.Adapter<?>> adapters(int n) {
        ArrayList<Channel> channels = new ArrayList<>();
        ArrayList<PodcastCategory> categories = new ArrayList<>();
        ArrayList<Record> records = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            channels.add(new Channel());
            categories.add(new PodcastCategory());
            records.add(new Record());
        }
        ChannelsAdapter channelsAdapter = new ChannelsAdapter(context);
        channelsAdapter.setChannels(channels);
        PodcastAdapter podcastAdapter = new PodcastAdapter(context);
        podcastAdapter.setCategories(categories);
        SubcategoriesAdapter subcategoriesAdapter = new SubcategoriesAdapter(context);
        subcategoriesAdapter.setPodcastCategories(categories);
        RecordsAdapter recordsAdapter = new RecordsAdapter(context);
        recordsAdapter.setRecords(records);
        return Arrays.asList(channelsAdapter, podcastAdapter, subcategoriesAdapter, recordsAdapter);
    }

    /** Each answer of the rate dialog silences it for its own period only. */
    @Test
    public void rateDialogAnswersDelayTheNextOfferByTheirPeriod() {
        assertTrue(Utils.INSTANCE.isNeedToRate(context));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Each button is paired with its expected silence in days: remind me later 30, no 60, rate
        // it now 180.
        int[] buttons = {R.id.remindMeLater, R.id.no, R.id.rateItNow};
        long[] days = {30, 60, 180};
        for (int i = 0; i < buttons.length; i++) {
            RateDialogFragment dialog = new RateDialogFragment();
            dialog.show(host.getSupportFragmentManager(), "rate");
            // Idling the main looper runs the pending fragment transaction, so the dialog's view
            // exists before its button is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            dialog.requireView().findViewById(buttons[i]).performClick();
            // This idle runs any work the click posted before the rule is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(Utils.INSTANCE.isNeedToRate(context));
            long now = System.currentTimeMillis();
            // Backdating lastRateDialog to one minute short of the period keeps the dialog silent,
            // and one minute past makes it due. For remind me later, the first value is now minus
            // 2,592,000,000 plus 60,000 ms. Only lastRateDialog is moved, so the period in force
            // comes from what the click stored besides it.
            prefs.edit().putLong("lastRateDialog", now - days[i] * DAY + 60_000).commit();
            assertFalse("button " + i, Utils.INSTANCE.isNeedToRate(context));
            prefs.edit().putLong("lastRateDialog", now - days[i] * DAY - 60_000).commit();
            assertTrue("button " + i, Utils.INSTANCE.isNeedToRate(context));
        }
    }

    @Test
    public void interstitialsAreSpacedAndNeverShownOnceAdsAreRemoved() {
        assertTrue(Utils.INSTANCE.isNeedToShowAd(context));
        // Saving the interstitial time now makes the next ad not due.
        Utils.INSTANCE.saveInterstitialTime(context);
        assertFalse(Utils.INSTANCE.isNeedToShowAd(context));
        long shown = prefs.getLong(Utils.INTERSTITIAL_TIME_KEY, 0);
        // Backdating by AD_INTERVAL_MS less 30 s leaves 30 s to go, so the ad is still not due.
        // Backdating by the interval plus one second makes it due.
        prefs.edit().putLong(Utils.INTERSTITIAL_TIME_KEY, shown - Utils.AD_INTERVAL_MS + 30_000).commit();
        assertFalse(Utils.INSTANCE.isNeedToShowAd(context));
        prefs.edit().putLong(Utils.INTERSTITIAL_TIME_KEY, shown - Utils.AD_INTERVAL_MS - 1_000).commit();
        assertTrue(Utils.INSTANCE.isNeedToShowAd(context));
        // Removing ads switches interstitials off even after the interval has passed.
        prefs.edit().putBoolean("isAdsRemoved", true).commit();
        assertFalse(Utils.INSTANCE.isNeedToShowAd(context));
    }

    /** Records whose audio is missing or empty go, with their files; playable ones stay. */
    @Test
    public void deleteOldInvalidRecordsRemovesOnlyUnplayableRecords() throws Exception {
        // The DB singleton is initialised with the context before its DAO session is used.
        DB.sharedInsance().initialize(context);
        RecordDao dao = DB.sharedInsance().getDaoSession().getRecordDao();
        File cached = new File(context.getCacheDir(), "records");
        File external = new File(Environment.getExternalStorageDirectory(), "records");
        // Both records folders are created so that the files below can be written into them.
        cached.mkdirs();
        external.mkdirs();
        // ok keeps a duration and a 100-byte file; gone has no file; empty has a file with no
        // bytes; old has no duration but a 100-byte file in the external folder; oldGone has
        // neither. Only ok and old have audio.
        long valid = save(dao, "ok", 5_000L, new File(cached, "ok.pcm"), 100);
        save(dao, "gone", 5_000L, null, 0);
        File empty = new File(cached, "empty.pcm");
        save(dao, "empty", 5_000L, empty, 0);
        // A recording kept by the upgrade from the schema without durations, in its old folder.
        long migrated = save(dao, "old", null, new File(external, "old.pcm"), 100);
        save(dao, "oldGone", null, null, 0);

        Utils.INSTANCE.deleteOldInvalidRecords(context);

        assertEquals(Arrays.asList(valid, migrated),
                dao.loadAll().stream().map(Record::getId).sorted().collect(Collectors.toList()));
        // The empty recording's file is deleted along with its row, while the files of the kept
        // records stay.
        assertFalse(empty.exists());
        assertTrue(new File(cached, "ok.pcm").exists() && new File(external, "old.pcm").exists());
    }

    private static long save(RecordDao dao, String path, Long duration, File file, int bytes) throws Exception {
        // Zero-filled content of the given length is written only when a file is given, so a null
        // file leaves the record without audio.
        if (file != null) Files.write(file.toPath(), new byte[bytes]);
        Record record = new Record();
        // Path and name are both the bare label, such as ok, rather than the .pcm file's path.
        record.setFilePath(path);
        record.setFileName(path);
        record.setDuration(duration);
        // insert returns the new row's id, which the test compares after the clean-up.
        return dao.insert(record);
    }
}

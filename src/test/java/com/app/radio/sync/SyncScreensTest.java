/*
 * Drives the home screen under Robolectric against the backend that TestApp.backend() starts, then
 * checks what the synced lists show and what DB's DAO session stored. Each test starts the backend
 * and HomeActivity, opens a tab or taps rows, and then polls with TestApp.waitUntil until a list
 * holds the expected number of names before comparing them in order. The texts helper binds every
 * adapter position into a fresh view holder, so it sees rows that are not laid out. Taps go
 * through laid-out holders, so they need their own waits. openedList waits for a tapped row's
 * fragment to appear in its container. One test reads stream metadata directly, and another plays
 * an episode through a shadowed audio track.
 */
package com.app.radio.sync;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.RealTimeAudioTrack;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.enums.PlayerStatus;
import com.app.radio.fragments.ChannelsFragment;
import com.app.radio.fragments.SubcategoriesFragment;
import com.app.radio.manager.PlayerManager;
import com.app.radio.models.Category;
import com.app.radio.models.Channel;
import com.app.radio.sharing.Constant;
import com.app.radio.sharing.IcyStreamMeta;
import com.app.radio.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lists that Synchronisation fills from the backend stand-in, through the app's tabs. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest {

    @Test
    public void firstSyncFillsCountryAndWorldCategoriesAndTheirTabs() throws Exception {
        // The backend comes up before HomeActivity starts, because the sync that the activity
        // triggers is what fills the lists checked below.
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        RecyclerView country = home.findViewById(R.id.countryChannelsRecycleView);
        // Rows whose bound layout has no TextView under R.id.name add nothing to texts, so the
        // count of six is a count of named rows only.
        TestApp.waitUntil(() -> texts(country, R.id.name).size() == 6, 60);

        assertEquals(Arrays.asList("Atlas FM", "Medina Radio", "Rif Sound", "Oasis Talk", "Andalus Classic",
                "Sahara Gold"), texts(country, R.id.name));
        // The placeholder shimmer is hidden once the list has been filled.
        assertEquals(View.GONE, home.findViewById(R.id.countryChannelsShimmerViewContainer).getVisibility());
        List<String> categories = new ArrayList<>();
        // Categories whose isWorld is null are skipped, so only the ones that carry the flag are
        // listed, in loadAll order. Exactly two are expected: the country one and World.
        for (Category c : DB.sharedInsance().getDaoSession().getCategoryDao().loadAll()) {
            if (c.getIsWorld() != null) categories.add(c.getName() + ":" + c.getIsWorld());
        }
        assertEquals(Arrays.asList("Morocco:false", "World:true"), categories);
        // Channel 1001 is stored with category id 1, which ties the synced channel to its category
        // row.
        Channel atlas = DB.sharedInsance().getDaoSession().getChannelDao().load(1001L);
        assertEquals(1L, (long) atlas.getCat_id());

        // The Top tab, chosen from the tab strip, lists the World channels.
        TestApp.openTab(home, 2);
        // The pages reuse the id countryChannelsRecycleView, so the list is looked up inside the
        // Top page's own view; a lookup on the activity could return the country page's list
        // instead.
        RecyclerView world = home.getMyPagerAdapter().getItem(2).requireView().findViewById(R.id.countryChannelsRecycleView);
        TestApp.waitUntil(() -> texts(world, R.id.name).size() == 6, 30);
        assertEquals(Arrays.asList("Global Hits", "Euro Dance", "Jazz Lounge", "World News 24", "Classic Rock One",
                "Latin Wave"), texts(world, R.id.name));
    }

    @Test
    public void categoriesSyncThenSubcategoryOpensItsSyncedChannels() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        TestApp.openTab(home, 1);
        RecyclerView groups = home.findViewById(R.id.categoriesRecycleView);
        // The wait holds until the adapter is attached and has laid out at least its first group.
        TestApp.waitUntil(() -> groups.getAdapter() != null && groups.findViewHolderForAdapterPosition(0) != null, 60);
        List<String> titles = texts(groups, R.id.categoryTitle);
        // Nothing is expanded yet, so all fifteen rows are top-level genres, in order from Rock,
        // Talk & Speech and Pop.
        assertEquals(15, titles.size());
        assertEquals(Arrays.asList("Rock", "Talk & Speech", "Pop"), titles.subList(0, 3));

        // Tapping the second group, Talk & Speech, inserts its subcategories right after it, so
        // positions 2 and 3 become its first two children. The wait holds until position 3 is laid
        // out with view type 1, the subcategory row type.
        groups.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestApp.waitUntil(() -> groups.findViewHolderForAdapterPosition(3) != null
                && groups.getAdapter().getItemViewType(3) == 1, 10);
        assertEquals("Sports Talk", ((TextView) groups.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.title)).getText().toString());
        // The second child, Sports Talk, opens a ChannelsFragment in channelsContainer that lists
        // that subcategory's channels.
        groups.findViewHolderForAdapterPosition(3).itemView.performClick();

        RecyclerView channels = openedList(home, R.id.channelsContainer, ChannelsFragment.class, R.id.channelsRecyclerView);
        TestApp.waitUntil(() -> texts(channels, R.id.name).size() == 2, 60);
        assertEquals(Arrays.asList("Sports Talk Live", "Golf Radio"), texts(channels, R.id.name));
    }

    @Test
    public void podcastGenreListsCountryPodcastsThenPodcastListsEpisodes() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        TestApp.openTab(home, 3);
        RecyclerView genres = home.findViewById(R.id.podcastRecyclerView);
        // Nineteen podcast genres are expected, with Arts first.
        TestApp.waitUntil(() -> texts(genres, R.id.podcastTitle).size() == 19, 60);
        assertEquals("Arts", texts(genres, R.id.podcastTitle).get(0));

        // The first genre, Arts, opens a SubcategoriesFragment that lists the genre's podcasts.
        genres.findViewHolderForAdapterPosition(0).itemView.performClick();
        RecyclerView podcasts = openedList(home, R.id.subcategoriesContainer, SubcategoriesFragment.class,
                R.id.subcategoryRecycleView);
        TestApp.waitUntil(() -> texts(podcasts, R.id.name).size() == 3, 60);
        // Fes Crafts is offered only for the country code "ma" (Morocco).
        assertEquals(Arrays.asList("Canvas Talks", "The Book Shelf", "Fes Crafts"), texts(podcasts, R.id.name));

        // texts binds detached holders, so the tap needs its own wait for position 1, The Book
        // Shelf, to be laid out.
        TestApp.waitUntil(() -> podcasts.findViewHolderForAdapterPosition(1) != null, 10);
        podcasts.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The podcast's episodes open in a ChannelsFragment, the same screen that shows a
        // subcategory's channels.
        RecyclerView episodes = openedList(home, R.id.channelsContainer, ChannelsFragment.class, R.id.channelsRecyclerView);
        TestApp.waitUntil(() -> texts(episodes, R.id.name).size() == 2, 60);
        assertEquals(Arrays.asList("The First Book", "The Second Book"), texts(episodes, R.id.name));
        // Episodes are stored as Channel rows; episode 900011 carries category id 500002.
        assertEquals(500002L, (long) DB.sharedInsance().getDaoSession().getChannelDao().load(900011L).getCat_id());
    }

    @Test
    public void icyStreamMetaReadsArtistAndTitleOfTheChannelStream() throws Exception {
        // backend() returns the server's base URL, so the stream path can be appended to it;
        // refreshMeta reads that channel's stream metadata, and getArtist and getTitle return its
        // two parts.
        IcyStreamMeta meta = new IcyStreamMeta(new URL(TestApp.backend() + "stream/2003"));
        meta.refreshMeta();
        assertEquals("Miles Carter", meta.getArtist());
        assertEquals("Blue Hour", meta.getTitle());
    }

    /**
     * With the backend's interstitial unit blanked, interstitials never load while rewarded ads do:
     * with an interstitial due, the podcast still opens and its episode still plays, and the
     * 90-minute episode shows its hour.
     */
    @Test
    @Config(shadows = RealTimeAudioTrack.class)
    public void withNoInterstitialUnitAPodcastOpensAndItsLongEpisodePlays() throws Exception {
        // Robolectric applies RealTimeAudioTrack as a shadow for this test only, so the played
        // episode goes through it.
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        // The wait lets the synced interstitial unit arrive first, so the blank value set next is
        // not replaced by it.
        TestApp.waitUntil(() -> Constant.INSTANCE.getINTERSTITIAL().endsWith("/1000000001"), 30);
        Constant.INSTANCE.setINTERSTITIAL("");
        TestApp.openTab(home, 3);
        RecyclerView genres = home.findViewById(R.id.podcastRecyclerView);
        TestApp.waitUntil(() -> genres.findViewHolderForAdapterPosition(0) != null, 60);
        genres.findViewHolderForAdapterPosition(0).itemView.performClick();
        RecyclerView podcasts = openedList(home, R.id.subcategoriesContainer, SubcategoriesFragment.class,
                R.id.subcategoryRecycleView);
        TestApp.waitUntil(() -> podcasts.findViewHolderForAdapterPosition(1) != null, 60);
        // The genre's tap showed an interstitial; a minute later ads are due again.
        PreferenceManager.getDefaultSharedPreferences(home).edit()
                .putLong(Utils.INTERSTITIAL_TIME_KEY, System.currentTimeMillis() - Utils.AD_INTERVAL_MS).commit();
        // The stored time lies a full AD_INTERVAL_MS back, so an interstitial is due on this tap.
        // With the unit blank it cannot load, and the episode list must open anyway.
        podcasts.findViewHolderForAdapterPosition(1).itemView.performClick();

        RecyclerView episodes = openedList(home, R.id.channelsContainer, ChannelsFragment.class, R.id.channelsRecyclerView);
        TestApp.waitUntil(() -> episodes.findViewHolderForAdapterPosition(1) != null, 60);
        // Position 1 is The Second Book, the episode that plays here.
        episodes.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestApp.waitUntil(() -> PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PLAY, 60);
        assertEquals("The Second Book", PlayerManager.INSTANCE.getChannel().getName());
        TextView duration = home.getSupportFragmentManager().findFragmentById(R.id.playerContainer).requireView()
                .findViewById(R.id.podcastDuration);
        // Ninety minutes is 5,400 seconds, which is shown hours first as 01:30:00.
        TestApp.waitUntil(() -> duration.getText().toString().equals("01:30:00"), 30);
    }

    /** Waits (ads may be shown first) for a fragment of `type` in `container` and returns its list. */
    static RecyclerView openedList(HomeActivity home, int container, Class<?> type, int listId) throws Exception {
        // The wait holds until the container has a fragment of the given type with a view. An
        // empty container or a different fragment fails isInstance, so the wait also covers the
        // time an ad delays the screen.
        TestApp.waitUntil(() -> {
            Fragment f = home.getSupportFragmentManager().findFragmentById(container);
            return type.isInstance(f) && f.getView() != null;
        }, 30);
        // The fragment is looked up again after the wait, and its list is returned by id.
        return home.getSupportFragmentManager().findFragmentById(container).requireView().findViewById(listId);
    }

    /** The texts of view `textId` in every row of the list, bound by the list's own adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // A null adapter gives an empty list. Otherwise every position from 0 to getItemCount() -
        // 1 is read, whether laid out or not.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A new holder is created for each position with that row's own view type and bound
            // there, so the list's own holders are not used.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View text = holder.itemView.findViewById(textId);
            // A row with no TextView under textId adds nothing, so the result can be shorter than
            // the item count.
            if (text instanceof TextView) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }
}

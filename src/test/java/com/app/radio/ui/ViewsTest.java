/*
 * Exercises three home-screen behaviours against synced data: expanding and collapsing a category
 * group, revealing and using the hidden search on the country list, and opening and closing the
 * settings drawer from the toolbar. Each test starts the backend and HomeActivity, waits for the
 * views it needs, and acts on them with clicks, synthetic touch events or direct calls. It then
 * polls until the result settles. rowTexts reads only laid-out view holders, so every position it
 * is given must be on screen.
 */
package com.app.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.ui.hiddensearchwithrecyclerview.HiddenSearchWithRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's own views on the home screen: expandable categories, hidden search, drawer toggle. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Tapping a category group turns its arrow and shows its subcategory rows; tapping again hides them. */
    @Test
    public void tappingCategoryGroupExpandsAndCollapsesSubcategories() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        RecyclerView list = home.findViewById(R.id.categoriesRecycleView);
        // Row 1 must be laid out too, because the expansion and the collapse of row 0 are checked
        // through the positions after it.
        TestApp.waitUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null, 60);
        // The count with every group collapsed is the baseline for both checks.
        int groups = list.getAdapter().getItemCount();
        // The arrow view is taken once from row 0's holder, and its rotation is read in both
        // waits.
        View arrow = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.categoryArrow);

        // Rock, the first group, has two subcategories. The count grows by two, positions 1 and 2
        // become their rows (view type not 0), position 3 is the next group again (type 0), and
        // the arrow turns to 90 degrees.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestApp.waitUntil(() -> list.findViewHolderForAdapterPosition(2) != null
                && list.getAdapter().getItemViewType(2) != 0 && arrow.getRotation() == 90f, 5);
        assertEquals(groups + 2, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Classic Rock", "Indie Rock"), rowTexts(list, 1, 3, R.id.title));
        assertEquals(0, list.getAdapter().getItemViewType(3));

        // A second tap removes the two rows: position 1 is a group again, Talk & Speech, the arrow
        // is back at 0 and the count returns to the baseline.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestApp.waitUntil(() -> list.getAdapter().getItemViewType(1) == 0
                && list.findViewHolderForAdapterPosition(1) != null && arrow.getRotation() == 0f, 5);
        assertEquals(groups, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Talk & Speech"), rowTexts(list, 1, 2, R.id.categoryTitle));
    }

    /** Pulling the country list down shows the search bar; typing filters; closing restores. */
    @Test
    public void hiddenSearchFiltersCountryChannels() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        // The country page is pager item 0, and its view holds both the search wrapper and the
        // list.
        View page = home.getMyPagerAdapter().getItem(0).requireView();
        HiddenSearchWithRecyclerView search = page.findViewById(R.id.countryHiddenSearchWithRecycler);
        RecyclerView list = page.findViewById(R.id.countryChannelsRecycleView);
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null, 60);
        // This is the unfiltered count, which closing the search must restore.
        int all = list.getAdapter().getItemCount();

        // A down at (100, 100) followed 50 ms later by a move to (102, 220) is a 120-pixel pull
        // downward with almost no sideways drift. The wrapper answers it by showing its search bar
        // at once.
        long now = SystemClock.uptimeMillis();
        search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 102, 220, 0));
        assertEquals(View.VISIBLE, search.getSearchBarSearchView().getVisibility());

        // setQuery with submit false filters on the text change alone. The wait ends once the
        // count drops and the list has laid out the filtered rows.
        search.getSearchBarSearchView().setQuery("RA", false);
        TestApp.waitUntil(() -> list.getAdapter().getItemCount() < all && !list.isLayoutRequested(), 5);
        List<String> names = new ArrayList<>();
        // Only rows of view type 0 are read, and rowTexts needs each of them laid out. "RA" keeps
        // Medina Radio and Sahara Gold of the six names, so the match ignores case: one holds "Ra"
        // and the other "ra".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) names.addAll(rowTexts(list, i, i + 1, R.id.name));
        }
        assertEquals(Arrays.asList("Medina Radio", "Sahara Gold"), names);

        // Closing the search restores the full count, hides the bar and empties the query.
        search.closeSearch();
        TestApp.waitUntil(() -> !list.isLayoutRequested(), 5);
        assertEquals(all, list.getAdapter().getItemCount());
        assertEquals(View.GONE, search.getSearchBarSearchView().getVisibility());
        assertEquals("", search.getSearchBarSearchView().getQuery().toString());
    }

    /** The toolbar's navigation button opens the settings drawer and, tapped again, closes it. */
    @Test
    public void toolbarToggleOpensAndClosesDrawer() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The loop keeps the last ImageButton among the toolbar's children and uses it as the
        // navigation toggle.
        View toggle = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toggle = toolbar.getChildAt(i);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        toggle.performClick();
        // computeScroll is called on each poll to step the drawer's settling scroll, so the open
        // state can be reached while the test waits.
        TestApp.waitUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        }, 5);
        // The drawer that opens is the one holding settingsFragmentContainer.
        assertTrue(drawer.isDrawerVisible(home.findViewById(R.id.settingsFragmentContainer)));

        toggle.performClick();
        TestApp.waitUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        }, 5);
        // After closing, no drawer at the start edge is visible, not even partly.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
    }

    /**
     * Reads textId from the laid-out holders of positions from through to - 1. If a position has
     * no laid-out holder, findViewHolderForAdapterPosition returns null and the call throws.
     */
    private static List<String> rowTexts(RecyclerView list, int from, int to, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = from; i < to; i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }
}

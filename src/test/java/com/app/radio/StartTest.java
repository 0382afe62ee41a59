/*
 * Checks two start-up behaviours under Robolectric. The first is that the launcher leads to a
 * HomeActivity whose pager has six pages with the expected tab labels and whose database is open.
 * The second is that recreating HomeActivity brings up a new resumed instance that loads its
 * country channels again. Both tests start the local backend first, so the app's URLs point at it.
 */
package com.app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import androidx.viewpager.widget.ViewPager;

import com.app.radio.activities.HomeActivity;
import com.app.radio.sync.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app starts from its launcher into HomeActivity with six tabs and an open database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeWithSixTabsAndOpenDatabase() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();

        assertEquals(6, ((ViewPager) home.findViewById(R.id.mainViewPager)).getAdapter().getCount());
        List<String> tabs = new ArrayList<>();
        // Labels are read in view order, so the expected list fixes page 0 as Morocco through page
        // 5 as Records, the indexes other tests pass to openTab.
        collectTexts(home.findViewById(R.id.pagerHeader), tabs);
        assertEquals(Arrays.asList("Morocco", "Categories", "Top", "Podcast", "Favorites", "Records"), tabs);
        // Reaches the platform SQLiteDatabase beneath the DAO session to check that it is open and
        // that its file is named radioapp.
        SQLiteDatabase database = (SQLiteDatabase) DB.sharedInsance().getDaoSession().getDatabase().getRawDatabase();
        assertTrue(database.isOpen());
        assertTrue(database.getPath().endsWith("radioapp"));
    }

    @Test
    public void rotatingHomeRecreatesItInsteadOfEndingTheApp() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        home.recreate();
        // recreate only posts the work; idling the main looper runs the old instance's destruction
        // and the new one's creation.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isDestroyed());
        HomeActivity recreated = null;
        // The recreated activity is a new object, so it is looked up among resumed activities; if
        // none is a HomeActivity, recreated stays null and the next line fails.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (activity instanceof HomeActivity) recreated = (HomeActivity) activity;
        }
        RecyclerView country = recreated.findViewById(R.id.countryChannelsRecycleView);
        TestApp.waitUntil(() -> country.getAdapter() != null && country.getAdapter().getItemCount() > 0, 60);
    }

    /**
     * Walks the view tree depth first, appending each TextView's trimmed text in child order.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}

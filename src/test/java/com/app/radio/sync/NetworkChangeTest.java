/*
 * Simulates connectivity changes by setting the shadow ConnectivityManager's active network and
 * sending CONNECTIVITY_ACTION. The app starts offline, and the test checks the warning text in the
 * sleep bar and the empty lists. It then goes online and waits for the lists to fill and the bar
 * to hide. Finally it goes offline again and checks that the warning returns without the cancel
 * button.
 */
package com.app.radio.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The platform's connectivity broadcast shows the offline warning, and hides it and resyncs. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @Test
    public void offlineStartWarnsThenReturningNetworkHidesWarningAndFillsEmptyListsThenLossWarnsAgain() throws Exception {
        TestApp.backend();
        setConnected(false);
        HomeActivity home = TestApp.startHome();
        View bar = home.findViewById(R.id.sleepRelativeLayout);
        TextView counter = home.findViewById(R.id.sleepCounter);
        // The country list of the pager's item 0.
        RecyclerView country = home.getMyPagerAdapter().getItem(0).requireView().findViewById(R.id.countryChannelsRecycleView);
        RecyclerView groups = home.findViewById(R.id.categoriesRecycleView);
        RecyclerView genres = home.findViewById(R.id.podcastRecyclerView);
        long later = System.currentTimeMillis() + 1000;
        // Waits one real second, so the checks see the state after startup rather than during it.
        TestApp.waitUntil(() -> System.currentTimeMillis() > later, 5);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(home.getString(R.string.network_connection), counter.getText().toString());
        assertEquals(0, country.getAdapter().getItemCount());
        // Offline, these lists get no adapter at all, while the country list has an empty one.
        assertEquals(null, groups.getAdapter());
        assertEquals(null, genres.getAdapter());

        setConnected(true);
        // The group list must reach exactly 15 rows once online.
        TestApp.waitUntil(() -> country.getAdapter().getItemCount() > 0 && groups.getAdapter() != null
                && groups.getAdapter().getItemCount() == 15 && genres.getAdapter() != null
                && genres.getAdapter().getItemCount() > 0, 60);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.countryChannelsShimmerViewContainer).getVisibility());

        setConnected(false);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar doubles as the warning here, so its cancel button stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.cancelSleep).getVisibility());
        assertEquals(home.getString(R.string.network_connection), counter.getText().toString());
    }

    /** Changes the active network as the platform does and sends its connectivity broadcast. */
    private static void setConnected(boolean connected) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The arguments are the detailed state, type Wi-Fi, subtype 0, available, and the coarse
        // state matching connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The active network is set first so that anything handling the broadcast reads the new
        // state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long later = System.currentTimeMillis() + 500;
        // Gives the broadcast half a second of real time to be handled before the caller asserts.
        TestApp.waitUntil(() -> System.currentTimeMillis() > later, 5);
    }
}

/*
 * Runs sync against failing backends. The first test points BACKEND_URL at a closed local port,
 * waits for the tab shimmers to hide and checks that every list is empty. The second test starts
 * with a working backend, then switches to a local socket that accepts the request and holds it.
 * It closes the channels screen, answers with a 500 and checks that nothing is stored for category
 * 101.
 */
package com.app.radio.sync;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.fragments.ChannelsFragment;
import com.app.radio.sharing.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A sync error path: with the backend down every list stays empty and the app keeps running. */
@RunWith(RobolectricTestRunner.class)
public class SyncErrorTest {

    @Test
    public void backendDownLeavesListsEmptyHidesTabShimmersAndKeepsCountryShimmer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Binding port 0 picks a free port; closing the socket leaves nothing listening, so
            // connections to it are refused.
            port = socket.getLocalPort();
        }
        Constant.INSTANCE.setBACKEND_URL("http://127.0.0.1:" + port + "/");
        HomeActivity home = TestApp.startHome();
        View categoriesShimmer = home.findViewById(R.id.categoriesShimmerViewContainer);
        View podcastShimmer = home.findViewById(R.id.podcastShimmerViewContainer);
        // The tab shimmers hiding is the sign that the failed sync has finished.
        TestApp.waitUntil(() -> categoriesShimmer.getVisibility() == View.GONE
                && podcastShimmer.getVisibility() == View.GONE, 60);

        RecyclerView country = home.getMyPagerAdapter().getItem(0).requireView().findViewById(R.id.countryChannelsRecycleView);
        assertEquals(0, country.getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.categoriesRecycleView)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.podcastRecyclerView)).getAdapter().getItemCount());
        // The failed default sync still finishes; the country shimmer stays while a sync is needed.
        assertEquals(View.VISIBLE, home.findViewById(R.id.countryChannelsShimmerViewContainer).getVisibility());
        // The bar stays hidden because the network itself is not reported as down.
        assertEquals(View.GONE, home.findViewById(R.id.sleepRelativeLayout).getVisibility());
    }

    @Test
    public void channelsClosedWhileTheirSyncWaitsSurviveTheBackendsLateErrorAnswer() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        TestApp.openTab(home, 1);
        RecyclerView groups = home.findViewById(R.id.categoriesRecycleView);
        TestApp.waitUntil(() -> groups.getAdapter() != null && groups.findViewHolderForAdapterPosition(0) != null, 60);
        // This socket accepts the connection but sends nothing until the test writes, so the app's
        // request stays open.
        try (ServerSocket slow = new ServerSocket(0)) {
            Constant.INSTANCE.setBACKEND_URL("http://127.0.0.1:" + slow.getLocalPort() + "/");
            groups.findViewHolderForAdapterPosition(0).itemView.performClick();
            // Waits for row 1 to be laid out after the first click.
            TestApp.waitUntil(() -> groups.findViewHolderForAdapterPosition(1) != null, 10);
            groups.findViewHolderForAdapterPosition(1).itemView.performClick();
            SyncScreensTest.openedList(home, R.id.channelsContainer, ChannelsFragment.class, R.id.channelsRecyclerView);
            // Blocks until the app's request arrives, so the close happens while that request is
            // still waiting.
            try (Socket request = slow.accept()) {
                home.getSupportFragmentManager().findFragmentById(R.id.channelsContainer).requireView()
                        .findViewById(R.id.closeChannels).performClick();
                // The channels fragment is gone before the error answer is sent.
                TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.channelsContainer) == null, 10);
                request.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                // Bounds the drain loop below so that a connection left open cannot hang the test.
                request.setSoTimeout(10000);
                while (request.getInputStream().read() != -1) { } // until the app has read the answer
            }
        }
        long later = System.currentTimeMillis() + 1000;
        // Gives the app a real second to handle the late error.
        TestApp.waitUntil(() -> System.currentTimeMillis() > later, 5);
        // No rows may be stored for the category id 101.
        assertEquals(0, DB.sharedInsance().getDaoSession().getChannelDao().queryBuilder()
                .where(com.app.radio.models.ChannelDao.Properties.Cat_id.eq(101L)).count());
    }
}

/*
 * Runs the remove-ads flow in Robolectric against the real home screen. It waits for ad rows in
 * two channel lists, then taps the drawer row so BillingClientLifecycle binds to the activity.
 * Purchase updates are then fed straight into onPurchasesUpdated instead of coming from a store.
 * The result and adRows helpers build response codes and count rows by view type, so each step
 * checks the isAdsRemoved preference and the ad row counts.
 */
package com.app.radio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.app.radio.R;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.sharing.BillingClientLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Remove ads from the drawer; the store answers unpaid, a reported purchase removes the ad rows. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    @Test
    public void unpaidKeepsAdsAndReportedPurchaseRemovesThem() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        RecyclerView country = home.findViewById(R.id.countryChannelsRecycleView);
        // The pager's item 2 reuses the countryChannelsRecycleView id, so that list is looked up
        // inside its fragment's view; home.findViewById would return the first match.
        RecyclerView world = home.getMyPagerAdapter().getItem(2).requireView().findViewById(R.id.countryChannelsRecycleView);
        // Both lists must show ads first, so that the later drop to zero shows they were removed.
        TestApp.waitUntil(() -> adRows(country) > 0 && adRows(world) > 0, 60);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);

        // The drawer row starts BillingClientLifecycle; the real library finds no store here: unpaid.
        BillingClientLifecycle billing = BillingClientLifecycle.Companion.getInstance(home.getApplication());
        home.findViewById(R.id.removeAdsEmptyView).performClick();
        // Runs the tasks the click posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(home, billing.getActivity());
        assertFalse(preferences.contains("isAdsRemoved"));
        assertEquals(1, adRows(country));
        assertEquals(1, adRows(world));

        // purchaseState 0 with acknowledged false describes a purchase that has not been
        // acknowledged yet.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + home.getPackageName() + "\",\"productId\":\"remove.ads\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":false}";
        Purchase purchase = new Purchase(json, "signature");
        // A new purchase counts only once the store acknowledges it, which it cannot do here.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.contains("isAdsRemoved"));
        assertEquals(1, adRows(country));

        // The store reporting the purchase as owned stores the flag, says so, and takes the ad rows out.
        billing.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), Collections.singletonList(purchase));
        TestApp.waitUntil(() -> adRows(country) == 0 && adRows(world) == 0, 10);
        assertTrue(preferences.getBoolean("isAdsRemoved", false));
        Dialog owned = ShadowDialog.getLatestDialog();
        assertTrue(owned.isShowing());
        owned.findViewById(R.id.ok).performClick();
        assertFalse(owned.isShowing());
        // Six rows are left, and since adRows is now 0 they all have view type 0.
        assertEquals(6, country.getAdapter().getItemCount());
    }

    /**
     * Only the response code is set, since that code is what the billing callback branches on in
     * these steps.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Counts rows whose view type is not 0. The adapter is re-checked on each pass, so a list with
     * no adapter counts as 0.
     */
    private static int adRows(RecyclerView list) {
        int ads = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) != 0) ads++;
        }
        return ads;
    }
}

/*
 * Checks the settings drawer of the home screen. Each row is clicked and the intent it starts, or
 * the dialog it shows, is inspected through Robolectric shadows. The country row's result is
 * replayed into the home activity by hand. The rate dialog test backdates the stored
 * lastRateDialog time, so each start of HomeActivity shows the dialog again. selectedRowName and
 * tapRate hold the list scan and the tap-and-check steps that the tests share.
 */
package com.app.radio.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.activities.LanguageActivity;
import com.app.radio.fragments.PrivacyPolicyFragment;
import com.app.radio.sharing.Constant;
import com.app.radio.sharing.LanguageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The settings drawer's rows, the country choice and the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    /**
     * One day in milliseconds, 86,400,000. With the 24L literal, products such as 181 * DAY
     * (15,638,400,000) are computed as long and do not overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void drawerRowsOpenPrivacyPolicyShareReportAndFacebook() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        // The privacy dialog is added to this fragment's child fragment manager under the tag
        // "dialog", not to the activity's.
        Fragment settings = home.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);

        home.findViewById(R.id.privacyPolicyEmptyView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment privacy = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("dialog");
        assertTrue(privacy instanceof PrivacyPolicyFragment && privacy.getDialog().isShowing());
        // The dialog's root view is the WebView, and it must have loaded the url passed in its
        // arguments.
        assertEquals(privacy.requireArguments().getString("url"), shadowOf((WebView) privacy.getView()).getLastLoadedUrl());

        home.findViewById(R.id.shareAppEmptyView).performClick();
        // getNextStartedActivity takes recorded intents in order, so each row's check reads the
        // intent that its own click started.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=" + home.getPackageName()));

        home.findViewById(R.id.reportAppEmptyView).performClick();
        Intent report = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertEquals("mailto", report.getData().getScheme());

        home.findViewById(R.id.facebook).performClick();
        Intent facebook = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertTrue(!Constant.INSTANCE.getFACEBOOK_PAGE().isEmpty()
                && facebook.getDataString().endsWith(Constant.INSTANCE.getFACEBOOK_PAGE()));

        // Without the Facebook app nothing handles that intent: a browser opens the page.
        shadowOf(home.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.INSTANCE.getFACEBOOK_PAGE()));
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);
        home.findViewById(R.id.facebook).performClick();
        // The opened page is compared by its data URI only.
        assertEquals(page.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void countryRowStoresPickedCountryChangesFlagAndRestartsSync() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        SharedPreferences sync = home.getSharedPreferences("synchronisation", Context.MODE_PRIVATE);
        // Waits for a first sync timestamp, so that its later reset to 0 can be seen.
        TestApp.waitUntil(() -> sync.getLong("lastSynchronisation", 0) > 0, 60);

        home.findViewById(R.id.countryEmptyView).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(LanguageActivity.class.getName(), started.intent.getComponent().getClassName());

        // Robolectric does not launch started activities, so LanguageActivity is built from the
        // captured intent.
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class, started.intent).setup().get();
        RecyclerView list = languages.findViewById(R.id.countriesRecycleView);
        int france = 0;
        while (!"France".equals(LanguageHelper.languages(languages).get(france).name)) france++;
        // Copied into an effectively final variable so the lambda below can use it.
        int row = france;
        // A row has a view holder only once it has been laid out.
        TestApp.waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null, 10);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();

        assertTrue(languages.isFinishing());
        assertEquals("France", languages.getSharedPreferences("selectedLanguage", Context.MODE_PRIVATE)
                .getString("country", null));
        // Picking a country resets lastSynchronisation to 0, which makes a new sync necessary.
        assertEquals(0, sync.getLong("lastSynchronisation", -1));
        // Hands LanguageActivity's result code and intent to home as an activity result, the way
        // the platform would.
        shadowOf(home).receiveResult(started.intent, shadowOf(languages).getResultCode(),
                shadowOf(languages).getResultIntent());

        ImageView flag = home.findViewById(R.id.countryFlag);
        assertEquals(R.drawable.fr, shadowOf(flag.getDrawable()).getCreatedFromResId());
        TestApp.waitUntil(() -> sync.getLong("lastSynchronisation", 0) > 0, 60);
    }

    @Test
    public void withNoStoredCountryTheLookupMarksTheCountryOfThisAddress() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        home.findViewById(R.id.countryEmptyView).performClick();
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;

        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class, started).setup().get();
        // Before the lookup answers, the device locale (en-US here) picks United States.
        TestApp.waitUntil(() -> "Morocco".equals(selectedRowName(languages)), 30);
    }

    /** The name on the list's row that shows the selected marker, or null when none is shown. */
    private static String selectedRowName(LanguageActivity languages) {
        RecyclerView list = languages.findViewById(R.id.countriesRecycleView);
        // Only attached children are scanned, so a selected row that is off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.selected).getVisibility() == View.VISIBLE) {
                return ((TextView) row.findViewById(R.id.name)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void rateDialogButtonsStoreTheirStateAndRateNowOpensTheStore() throws Exception {
        TestApp.backend();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication());

        // The first start shows the dialog, and rate-now stores after_6_month.
        HomeActivity home = tapRate(R.id.rateItNow, "after_6_month");
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
        // Answered just now: the next start does not ask again.
        assertNull(TestApp.startHome().getSupportFragmentManager().findFragmentByTag("rate"));

        // Moves the last answer back 181 days so the next start shows the dialog again. If it did
        // not show, tapRate would get a null fragment.
        prefs.edit().putLong("lastRateDialog", System.currentTimeMillis() - 181 * DAY).apply();
        tapRate(R.id.remindMeLater, "after_1_month");
        // After remind-me-later, a 31-day gap brings the dialog back for the no button.
        prefs.edit().putLong("lastRateDialog", System.currentTimeMillis() - 31 * DAY).apply();
        tapRate(R.id.no, "after_2_month");
    }

    /** Starts the app, taps the button of the rate dialog it shows and checks what was stored. */
    private static HomeActivity tapRate(int button, String state) throws Exception {
        // Read before the start, so the time stored during the tap has to be at least this value.
        long before = System.currentTimeMillis();
        HomeActivity home = TestApp.startHome();
        DialogFragment rate = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("rate");
        rate.requireView().findViewById(button).performClick();
        // Lets the dismissal run before the fragment is looked up again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("rate"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        assertEquals(state, prefs.getString("rateState", null));
        assertTrue(prefs.getLong("lastRateDialog", 0) >= before);
        return home;
    }
}

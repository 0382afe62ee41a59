package com.app.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.activities.HomeActivity;
import com.app.radio.enums.PlayerStatus;
import com.app.radio.fragments.PlayerFragment;
import com.app.radio.manager.PlayerManager;
import com.app.radio.services.NotificationService;
import com.app.radio.sharing.Constant;
import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared test support: the backend stand-in, the app's start from its launcher, and waiting. */
public final class TestApp {
    private static final String BACKEND_KEY = "radio.backend.url";

    private TestApp() {
    }

    /** Starts stubs/backend once per JVM on a free port and points the app's settings at it. */
    public static String backend() throws Exception {
        // Robolectric loads test classes anew per sandbox, but System and its properties stay
        // shared in the JVM. So the lock and the property keep a single backend for all of them.
        synchronized (System.class) {
            String url = System.getProperty(BACKEND_KEY);
            if (url == null) {
                // The port argument "0" lets the server pick a free port, and it reports the port
                // it chose on its "listening on " line.
                Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                        "stubs/backend/BackendServer.java", "0").redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                // All earlier output lines are skipped, and stderr is merged in, so the loop stops
                // at the first announcement line.
                while ((line = reader.readLine()) != null && !line.startsWith("listening on ")) {
                }
                // A null line means the process ended before announcing a URL.
                if (line == null) throw new IllegalStateException("backend stand-in did not start");
                url = line.substring("listening on ".length());
                // The server process is destroyed when the JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                System.setProperty(BACKEND_KEY, url);
            }
            // This is set on every call, because each sandbox has its own Constant, which still
            // holds its defaults.
            Constant.INSTANCE.setBACKEND_URL(url);
            // "json" is appended with no separator.
            Constant.INSTANCE.setCOUNTRY_LOOKUP_URL(url + "json");
            return url;
        }
    }

    /**
     * Runs the launcher activity as the system would and returns the HomeActivity it opens. The
     * manifest's library providers are created first, as the platform does at process start, and
     * binding NotificationService hands over the binder of a service that was really created.
     */
    public static HomeActivity startHome() throws Exception {
        // Each authority must match the one the app's manifest declares for that provider.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cymerio.radio.fm.com.squareup.picasso");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.cymerio.radio.fm.FacebookInitProvider");
        Context context = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(context, NotificationService.class);
        // create() runs onCreate, so onBind returns the binder of a service that is already set
        // up.
        NotificationService service = Robolectric.buildService(NotificationService.class, serviceIntent).create().get();
        // Without this, Robolectric hands bindService no binder for NotificationService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, NotificationService.class), service.onBind(serviceIntent));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Robolectric only records the splash's startActivity, so HomeActivity is built here from
        // that same intent, extras included.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    /**
     * Taps the country list's row and waits until the player it opens is playing. The player runs
     * endless view animations (disc, record button); a paused Choreographer draws their frames as
     * the clock is advanced instead of advancing the clock itself frame after frame.
     */
    public static PlayerFragment playCountryRow(HomeActivity home, int row) throws InterruptedException {
        // The paused state is static and stays in force for the rest of the test.
        ShadowChoreographer.setPaused(true);
        RecyclerView list = home.findViewById(R.id.countryChannelsRecycleView);
        // A row must be laid out, or findViewHolderForAdapterPosition returns null.
        waitUntil(() -> list.getChildCount() > row, 60);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        waitUntil(() -> PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PLAY, 60);
        return (PlayerFragment) home.getSupportFragmentManager().findFragmentById(R.id.playerContainer);
    }

    /** Taps the tab of the given page in the pager's tab strip. */
    public static void openTab(HomeActivity home, int page) {
        // The tab strip is the header's first child, and its children follow page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.pagerHeader)).getChildAt(0);
        strip.getChildAt(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper, with real time passing for background work, until done. */
    public static void waitUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // The limit is measured in wall time, not looper time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + seconds + " s");
            // Each turn moves looper time 20 ms and sleeps 10 ms of real time, so the app's clock
            // runs ahead of background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}

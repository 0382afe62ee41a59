/*
 * Plays a country row and follows the media notification posted under NOTIFICATION_ID. The test
 * waits for its pause state and checks the order of its action labels and its title. It then sends
 * the next, content and delete PendingIntents directly. After each one it polls PlayerManager and
 * the rebuilt notification until they match.
 */
package com.app.radio.screens;

import static com.app.radio.sharing.notification.MediaNotificationManager.NOTIFICATION_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;


import com.app.radio.R;
import com.app.radio.RealTimeAudioTrack;
import com.app.radio.TestApp;
import com.app.radio.activities.HomeActivity;
import com.app.radio.enums.PlayerStatus;
import com.app.radio.fragments.PlayerFragment;
import com.app.radio.manager.PlayerManager;
import com.app.radio.models.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playing a channel posts the media notification, and its actions drive the player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class MediaNotificationTest {

    @Test
    public void playingPostsMediaNotificationWhoseNextActionPlaysTheNextChannel() throws Exception {
        TestApp.backend();
        HomeActivity home = TestApp.startHome();
        // Starts playback of the first row of the country list.
        TestApp.playCountryRow(home, 0);

        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        // Captured before the next action changes the current channel.
        Channel first = PlayerManager.INSTANCE.getChannel();
        // The pause label shows only once the notification reflects playing, so its presence is
        // what is waited for.
        TestApp.waitUntil(() -> notifications.getNotification(NOTIFICATION_ID) != null
                && labels(notifications.getNotification(NOTIFICATION_ID)).contains(home.getString(R.string.label_pause)), 30);
        Notification notification = notifications.getNotification(NOTIFICATION_ID);
        // Actions run in the order previous, pause, next, so next is index 2 below.
        assertEquals(Arrays.asList(home.getString(R.string.label_previous), home.getString(R.string.label_pause),
                home.getString(R.string.label_next)), labels(notification));
        assertEquals(first.getName(), shadowOf(notification).getContentTitle().toString());

        List<Channel> channels = ((PlayerFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.playerContainer)).getChannelList();
        // The channel after the first one in the player's list; this fails if the first channel is
        // the last entry.
        Channel second = channels.get(channels.indexOf(first) + 1);
        notification.actions[2].actionIntent.send();
        TestApp.waitUntil(() -> second.getId().equals(PlayerManager.INSTANCE.getChannel().getId())
                && PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_PLAY, 30);
        // The notification is rebuilt, so it is fetched again for each check rather than reusing
        // the earlier object.
        TestApp.waitUntil(() -> second.getName().equals(String.valueOf(
                shadowOf(notifications.getNotification(NOTIFICATION_ID)).getContentTitle())), 30);
        // Tapping the rebuilt notification opens the app on the channel it now shows.
        assertEquals((long) second.getId(), shadowOf(notifications.getNotification(NOTIFICATION_ID).contentIntent)
                .getSavedIntent().getLongExtra("id", -1));

        // Swiping the notification away (its delete intent) pauses playback.
        notifications.getNotification(NOTIFICATION_ID).deleteIntent.send();
        TestApp.waitUntil(() -> PlayerManager.INSTANCE.playerStatus() == PlayerStatus.IN_STOP, 10);
        // playWhenReady is false once the delete intent has paused playback.
        assertFalse(PlayerManager.INSTANCE.getExoPlayer().getPlayWhenReady());
    }

    /**
     * Returns the action titles in order. With null actions the list is empty, so the waits above
     * keep polling instead of throwing.
     */
    private static List<String> labels(Notification notification) {
        List<String> labels = new ArrayList<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) labels.add(action.title.toString());
        }
        return labels;
    }
}

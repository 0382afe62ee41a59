package com.app.radio.fragments

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import android.widget.TextView

import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.manager.PlayerManager
import com.app.radio.models.Channel
import com.app.radio.utils.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import java.util.Date

/**
 * PlayerManager's listener for the player screen: each status change or new stream title refreshes
 * the player, the lists and the notification.
 */
class PlayerManagerCallback(private val fragment: PlayerFragment) : PlayerManager.PlayerManagerInterface {

    /**
     * All three status events redraw the same way; the state is read from PlayerManager, never
     * from the url argument.
     */
    private fun refresh() {
        // The listener outlives a dismissed player, so nothing is drawn once its view is gone.
        if (fragment.view == null) return
        fragment.updatePlayer(PlayerManager.channel)
        fragment.updateChannels()
        (fragment.activity as HomeActivity?)?.notificationService?.update()
    }

    override fun startOnUrl(url: String?) {
        refresh()
    }

    override fun onPlay() {
        refresh()
    }

    override fun errorOnUrl(url: String?) {
        refresh()
    }

    /**
     * Called on PlayerManager's timer thread, so the work is posted to the main thread.
     */
    override fun updateMetadata(imageUrl: String?, bitmap: Bitmap?, title: String?) {
        Handler(Looper.getMainLooper()).post {
            // Title and show URL are stored even without a view, so the next updatePlayer picks
            // them up.
            fragment.calculatedTitle = title
            fragment.currentShowUrl = imageUrl
            if (fragment.view != null) {
                fragment.updatePlayer(PlayerManager.channel)
                fragment.updateChannels()
            }
        }
    }
}

/**
 * Moves the podcast seek bar and elapsed-time label once a second while the player's
 * podcastDurationHandler exists; date is midnight, the zero the elapsed time is added to.
 */
class PodcastSecondsTask(private val fragment: PlayerFragment, private val date: Date) : Runnable {
    override fun run() {
        val view = fragment.view ?: return
        // Elapsed time is added to midnight and formatted as a time of day, e.g. 75,400 ms reads
        // 01:15, or 00:01:15 once the podcast lasts 3,600,000 ms or more.
        val milliseconds = PlayerManager.currentDuration
        // Progress is in whole seconds, e.g. 75,400 ms gives 75, the same unit
        // PodcastSeekBarListener passes to setSecond.
        view.findViewById<SeekBar>(R.id.podcastDurationSeekBar).progress = (milliseconds / 1000).toInt()
        // Same format rule as the duration label, so both read alike.
        view.findViewById<TextView>(R.id.podcastTime).text =
            if (PlayerManager.podcastDuration / 3600000 >= 1) Utils.dateFormat("HH:mm:ss", Utils.addDuration(date, milliseconds))
            else Utils.dateFormat("mm:ss", Utils.addDuration(date, milliseconds))
        // Reposts only while podcastDurationHandler is non-null; clearing it ends the loop after
        // the current tick.
        fragment.podcastDurationHandler?.postDelayed(this, 1000)
    }
}

/**
 * Seeks the podcast to the second the user let go at.
 */
class PodcastSeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    /**
     * Only the released position seeks, so dragging does not seek the stream at every progress
     * step.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        PlayerManager.setSecond(seekBar.progress)
    }
}

/**
 * Waits until the player's view exists, then makes the open channel and podcast lists stop above
 * the player.
 */
suspend fun playerPositionLoop(fragment: PlayerFragment) {
    // Polls every 100 ms and gives up once the fragment has no activity, so a detached fragment
    // does not loop forever.
    while (fragment.view == null) {
        if (fragment.activity == null) return
        delay(100)
    }
    // Fragment lookups and view changes run on the main thread whatever dispatcher called this.
    withContext(Dispatchers.Main) {
        val fragmentManager = fragment.activity?.supportFragmentManager ?: return@withContext
        (fragmentManager.findFragmentById(R.id.channelsContainer) as ChannelsFragment?)?.setPlayerPosition(true)
        (fragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?)?.setPlayerPosition(true)
    }
}

/**
 * Loads the channel image off the main thread, then shows or refreshes the media notification.
 */
suspend fun updateNotificationTask(fragment: PlayerFragment, channel: Channel, cacheUrl: String?) {
    // Detached fragment: no notification is shown.
    val context = fragment.activity?.applicationContext ?: return
    // Runs on the caller's dispatcher; a null cacheUrl is passed as an empty string.
    val bitmap = Utils.getChannelImageBitmap(channel, cacheUrl ?: "", context)
    // An empty or single-space title shows the channel's desc.
    val title = fragment.calculatedTitle
    val description = if (title.isNullOrEmpty() || title == " ") channel.desc else title
    withContext(Dispatchers.Main) {
        (fragment.activity as HomeActivity?)?.notificationService
            ?.start(channel.name, description, bitmap, channel, fragment.channelList)
    }
}

/*
 * Shows a media-style foreground notification for playback, with previous, play/pause and next
 * buttons whose taps come back as broadcasts to this same object, which registers itself as their
 * receiver. The caller sets metadata, then calls startNotification with the service. Each build
 * derives a playback state from PlayerManager's current status, drops the receiver registration,
 * builds the notification, puts the service in the foreground and registers the receiver again.
 * onReceive handles button taps by calling PlayerManager or the listener interface and then
 * rebuilding. The two cancel methods tear everything down, and one of them also stops the player.
 */
package com.app.radio.sharing.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager
import com.app.radio.services.NotificationBroadcastReceiver
import com.app.radio.utils.Utils

/**
 * Acts as the BroadcastReceiver for its own notification buttons, receiving only while
 * createNotification has it registered.
 */
class MediaNotificationManager(context: Context) : BroadcastReceiver() {
    /**
     * Starts as a playing state so the null check in createNotification passes; each build then
     * replaces it with one derived from PlayerManager.
     */
    private var mPlaybackState: PlaybackStateCompat? = playPauseState(PlayerStatus.IN_PLAY)
    private var mMetadata: MediaMetadataCompat? = null
    private val mContext: Context
    private val mNotificationColor: Int

    private val mNotificationManager: NotificationManager
    private val mPlayIntent: PendingIntent
    private val mPauseIntent: PendingIntent
    private val mPreviousIntent: PendingIntent
    private val mNextIntent: PendingIntent
    private var mediaNotificationManagerInterface: MediaNotificationManagerInterface? = null
    /**
     * True while this object is registered as a receiver; it guards the unregisterReceiver calls.
     */
    private var mStarted: Boolean = false

    /**
     * Set by startNotification; while it is null, builds skip startForeground and the cancel
     * methods skip stopForeground.
     */
    private var service:Service? = null
    private var channelId: Long = -1

    companion object {
        private const val REQUEST_CODE = 100

        const val ACTION_PAUSE = "com.example.android.uamp.pause"
        const val ACTION_PLAY = "com.example.android.uamp.play"
        const val ACTION_PREV = "com.example.android.uamp.prev"
        const val ACTION_NEXT = "com.example.android.uamp.next"
        const val ACTION_STOP_CASTING = "com.example.android.uamp.stop_cast"

        /**
         * The same id is passed to every startForeground call, so each rebuild replaces the
         * visible notification rather than adding another.
         */
        const val NOTIFICATION_ID = 413
        /**
         * Used for both the channel and the builder; on API 26+ they must match for the
         * notification to be shown.
         */
        const val CHANNEL_ID = "inoutchannel"


    }

    init {
        mContext = context
        // The notification tint comes from the theme accent, with Color.DKGRAY passed as the
        // fallback.
        mNotificationColor = Utils.getThemeColor(mContext, R.attr.colorAccent, Color.DKGRAY)
        mNotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pkg = mContext.getPackageName()
        // All four intents share REQUEST_CODE but differ by action, so they are separate
        // PendingIntents. setPackage keeps the broadcasts within this app, and FLAG_CANCEL_CURRENT
        // discards any matching PendingIntent left from an earlier instance.
        mPauseIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT)
        mPlayIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT)
        mPreviousIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT)
        mNextIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT)

        // Clears any notifications this app has already posted when the manager is created.
        mNotificationManager.cancelAll()

    }

    /**
     * Only stored; it shows up at the next build.
     */
    fun setMetadata(metadata: MediaMetadataCompat?) {
        mMetadata = metadata
    }

    fun startNotification(service: Service) {
        this.service = service
        createNotification()
    }

    private fun createNotification() {
        // mPlaybackState is only ever assigned non-null values, so in practice a missing mMetadata
        // is what skips a build.
        if (mMetadata == null || mPlaybackState == null) {
            return
        }
        // Replaces any state set in onReceive with one from PlayerManager's current status; for
        // example, IN_PROGRESS becomes STATE_BUFFERING.
        mPlaybackState = playPauseState(status = PlayerManager.playerStatus())



        stopNotification()

        val notificationBuilder = NotificationCompat.Builder(mContext, CHANNEL_ID)

        // If skip to previous action is enabled
        if (mPlaybackState!!.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
            // States built by playPauseState include ACTION_SKIP_TO_PREVIOUS (16) in their
            // actions, so (actions and 16) is 16, not 0, and this button is always added. Buttons
            // appear in the order previous, play/pause, next.
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mContext.getString(R.string.label_previous), mPreviousIntent
            )
        }

        addPlayPauseAction(notificationBuilder)

        val importance = NotificationManager.IMPORTANCE_LOW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(CHANNEL_ID,
                    "Music", importance)
            notificationChannel.description = ""
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)

            // Re-creating an existing channel with the same id does not change its importance, so
            // this call repeats on every build without altering user settings.
            mNotificationManager.createNotificationChannel(notificationChannel)
        }

        // If skip to next action is enabled
        if (mPlaybackState!!.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
            notificationBuilder.addAction(NotificationCompat.Action.Builder(R.drawable.ic_skip_next_white_24dp,
                    mContext.getString(R.string.label_next), mNextIntent).build()
            )
        }


        // The title, subtitle and description text set below come from the metadata's
        // MediaDescriptionCompat.
        val description = mMetadata!!.description

        val notificationIntent = Intent(mContext, HomeActivity::class.java)
        notificationIntent.action = Intent.ACTION_MAIN
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // HomeActivity gets the current channelId (-1 until setChannelId() is called) and a flag
        // telling it the launch came from the notification. FLAG_UPDATE_CURRENT puts this build's
        // extras into the PendingIntent that an earlier build made.
        notificationIntent.putExtra("id", channelId)
        notificationIntent.putExtra("isNotification", true)

        val pendingIntent = PendingIntent.getActivity(mContext,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // This is an explicit intent to NotificationBroadcastReceiver, so it is delivered to that
        // class rather than through this object's filter. It is used for both swipe-away and the
        // MediaStyle cancel button.
        val cancelIntent = Intent(mContext, NotificationBroadcastReceiver::class.java)
        cancelIntent.action = "notification_cancelled"
        val pendingDeleteIntent = PendingIntent.getBroadcast(mContext,
                0, cancelIntent, 0)


        notificationBuilder.
        setContentIntent(pendingIntent).
        setStyle(MediaStyle()
                .setShowCancelButton(true)
                .setCancelButtonIntent(
                        pendingDeleteIntent
                )).
        setColor(mNotificationColor).
        setSmallIcon(R.drawable.ic_notification).
        setVisibility(NotificationCompat.VISIBILITY_PUBLIC).
        setUsesChronometer(true)

        notificationBuilder.setContentTitle(description.title)
        notificationBuilder.setContentText(description.subtitle)
        notificationBuilder.setSubText(description.description)

        // These calls come after the earlier chain, so setUsesChronometer(false) overrides the
        // true set above, and neither a timestamp nor a timer is shown.
        notificationBuilder.
                setDeleteIntent(pendingDeleteIntent).
                setChannelId(CHANNEL_ID).
                setAutoCancel(false).
                setWhen(0).
                setShowWhen(false).
                setUsesChronometer(false).
                setOngoing(false)


        // If the metadata has no art bitmap, getBitmap returns null and no large icon is set.
        notificationBuilder.setLargeIcon(mMetadata!!.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))

        val notification = notificationBuilder.build()
        this.service?.startForeground(NOTIFICATION_ID, notification)
        if (notification != null) {
            val filter = IntentFilter()
            filter.addAction(ACTION_NEXT)
            filter.addAction(ACTION_PAUSE)
            filter.addAction(ACTION_PLAY)
            filter.addAction(ACTION_PREV)
            filter.addAction(ACTION_STOP_CASTING)

            // stopNotification() has already cleared mStarted at this point, so the receiver ends up
            // registered exactly once per build.
            if (mStarted) {
                mContext.unregisterReceiver(this)
            }
            mContext.registerReceiver(this, filter)
            mStarted = true
        }
    }

    /**
     * Picks one button from the playback state. Playing shows pause and fires mPauseIntent;
     * stopped shows play and fires mPlayIntent. Any other state (buffering, which comes from
     * IN_PROGRESS or IN_ERROR) shows the spinner icon with the pause label but fires mPlayIntent.
     */
    private fun addPlayPauseAction(builder: NotificationCompat.Builder) {
        val label: String
        val icon: Int
        val intent: PendingIntent
        if (mPlaybackState!!.state == PlaybackStateCompat.STATE_PLAYING) {
            label = mContext.getString(R.string.label_pause)
            icon = R.drawable.uamp_ic_pause_white_24dp
            intent = mPauseIntent
        } else if (mPlaybackState!!.state == PlaybackStateCompat.STATE_STOPPED) {
            label = mContext.getString(R.string.label_play)
            icon = R.drawable.uamp_ic_play_arrow_white_24dp
            intent = mPlayIntent
        } else {
            label = mContext.getString(R.string.label_pause)
            icon = R.drawable.spinner
            intent = mPlayIntent
        }
        builder.addAction(NotificationCompat.Action(icon, label, intent))
    }


    /**
     * Maps the player status to a PlaybackStateCompat with all five transport actions enabled,
     * position 0, speed 1 and the current elapsedRealtime as update time. IN_PLAY gives PLAYING,
     * IN_PROGRESS and IN_ERROR give BUFFERING, and anything else gives STOPPED.
     */
    private fun playPauseState(status: PlayerStatus): PlaybackStateCompat {
        val stateBuilder: PlaybackStateCompat.Builder = PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_PLAY_PAUSE)
        when (status) {
            PlayerStatus.IN_PLAY -> {
                stateBuilder.setState(
                    PlaybackStateCompat.STATE_PLAYING,
                    0,
                    1f,
                    SystemClock.elapsedRealtime()
                )
            }
            PlayerStatus.IN_PROGRESS, PlayerStatus.IN_ERROR -> {
                stateBuilder.setState(
                    PlaybackStateCompat.STATE_BUFFERING,
                    0,
                    1f,
                    SystemClock.elapsedRealtime()
                )
            }
            else -> {
                stateBuilder.setState(
                    PlaybackStateCompat.STATE_STOPPED,
                    0,
                    1f,
                    SystemClock.elapsedRealtime()
                )
            }
        }

        return stateBuilder.build()
    }

    /**
     * Only unregisters this receiver and clears mStarted; the notification itself stays until it
     * is replaced or removed by the cancel methods.
     */
    private fun stopNotification() {
        if (mStarted) {
            mStarted = false
            try {
                mContext.unregisterReceiver(this)
            } catch (ex: IllegalArgumentException) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Also stops the player. cancelNotificationKeepPlaying() does the same teardown but leaves
     * playback running.
     */
    fun cancelNotification() {
        PlayerManager.stop()
        service?.stopForeground(true)
        stopNotification()
        mNotificationManager.cancelAll()
    }

    /**
     * stopForeground(true) removes the foreground notification and cancelAll clears anything else
     * the app posted. The receiver is unregistered, so button taps no longer arrive.
     */
    fun cancelNotificationKeepPlaying() {
        service?.stopForeground(true)
        stopNotification()
        mNotificationManager.cancelAll()
    }

    /**
     * Each button handler rebuilds the notification so that its buttons match the new state.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {

            // Play and pause both call the same PlayerManager.pausePlay(). The state set next is
            // replaced during createNotification.
            ACTION_PLAY -> {
                PlayerManager.pausePlay()
                mPlaybackState = playPauseState(PlayerStatus.IN_PLAY)
                createNotification()
                mediaNotificationManagerInterface?.playPause(this)
            }

            ACTION_PAUSE -> {
                PlayerManager.pausePlay()
                mPlaybackState = playPauseState(PlayerStatus.IN_STOP)
                createNotification()
                mediaNotificationManagerInterface!!.playPause(this)
            }

            // The listener runs before the rebuild, so any metadata it passes to setMetadata
            // appears in the new notification.
            ACTION_NEXT -> {
                mediaNotificationManagerInterface?.next(this)
                createNotification()
            }
            ACTION_PREV -> {
                mediaNotificationManagerInterface?.previous(this)
                createNotification()
            }

            // This action is listed in the filter but handled as a no-op.
            ACTION_STOP_CASTING -> {
            }
            else -> {
            }
        }
    }

    /**
     * The id is read only while building, so a new value reaches HomeActivity at the next
     * createNotification.
     */
    fun setChannelId(channelId: Long) {
        this.channelId = channelId
    }

    fun setMediaNotificationManagerInterface(mediaNotificationManagerInterface: MediaNotificationManagerInterface?) {
        this.mediaNotificationManagerInterface = mediaNotificationManagerInterface;
    }

    /**
     * Implemented by the owner to react to button taps coming through onReceive; each callback
     * receives this manager.
     */
    interface MediaNotificationManagerInterface {
        fun playPause(mediaNotificationManager: MediaNotificationManager)
        fun next(mediaNotificationManager: MediaNotificationManager)
        fun previous(mediaNotificationManager: MediaNotificationManager)
    }
}

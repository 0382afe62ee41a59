/*
 * Plays one Channel stream at a time through a single ExoPlayer and reports its state to callbacks
 * that screens register. prepare() records the channel, restarts a metadata timer, pauses the old
 * stream and attaches a fresh listener before preparing a progressive media source. The listener
 * turns ExoPlayer state changes into a PlayerStatus and then calls afterPlay, afterBuffering or
 * afterEnd, which notify the PlayerManagerInterface, while onPlayerStatus sends status refreshes
 * to the screen callbacks chosen by channelType. updateMetadata runs on the timer thread, reads
 * ICY metadata from the stream, looks up an artist image, then calls the interface and sends a
 * local broadcast. All state sits in fields of this object, shared by the player callbacks and the
 * timer thread.
 */
package com.app.radio.manager

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.radio.enums.ChannelType
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.helpers.MyRenderersFactory
import com.app.radio.models.Channel
import com.app.radio.sharing.IcyStreamMeta
import com.app.radio.utils.Utils
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Clock

import java.net.URL
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

object PlayerManager {

    /**
     * Built on the first prepare() and reused for every later channel; the getters and controls
     * below reach it through this field.
     */
    private var simpleExoPlayer: SimpleExoPlayer? = null
    /**
     * Kept so prepare() can remove the previous listener before adding a new one, leaving one
     * listener from this object on the player.
     */
    private var eventListener: Player.EventListener? = null
    /**
     * Set to true by prepare() even when the channel is unchanged; read and written through the
     * started property.
     */
    private var isStarted: Boolean = false
    var channel: Channel? = null
    var channelType: ChannelType? = null
    private var channels: ArrayList<Channel>? = null
    var position: Int? = null
    /**
     * Moves to IN_PROGRESS in start() and pausePlay(), IN_PLAY on STATE_READY, IN_STOP on stop()
     * or STATE_ENDED, and IN_ERROR on a player error.
     */
    private var playerStatus: PlayerStatus = PlayerStatus.IN_STOP
    private var playerManagerInterface: PlayerManagerInterface? = null
    private var categoriesStatusInterface: CategoriesStatusInterface? = null
    private var countryChannelsStatusInterface: CountryChannelsStatusInterface? = null
    private var worldChannelsStatusInterface: WorldChannelsStatusInterface? = null
    private var channelsStatusInterface: ChannelsStatusInterface? = null
    private var subcategoryStatusInterface: SubcategoryStatusInterface? = null
    private var podcastStatusInterface: PodcastStatusInterface? = null
    private var podcastDurationInterface: PodcastDurationInterface? = null
    var categoryId: Long = 0
    var subcategoryId: Long = 0
    private var timer: Timer? = null
    /**
     * Written by the timer thread after each run and reset to true in startTimer, so only the
     * first run of each new timer passes withoutCheck = true.
     */
    private var isFirstTimeCall = true;
    /**
     * Updated by updateMetadata before the image lookup; the setters are private, so only this
     * object changes them.
     */
    var lastDetectedArtistName: String? = ""
        private set
    var lastDetectedDescription: String? = ""
        private set

    /**
     * Reports through the same startOnUrl callback as afterPlay, so the interface sees buffering
     * and playing alike; only playerStatus tells them apart.
     */
    internal fun afterBuffering() {
        playerStatus = PlayerStatus.IN_PROGRESS;
        if (playerManagerInterface != null) {
            playerManagerInterface!!.startOnUrl(channel!!.urlAddress);
        }
    }

    /**
     * Called for a player error and for a normal end of stream, so errorOnUrl fires in both cases;
     * callers set playerStatus before calling it.
     */
    internal fun afterEnd() {
        simpleExoPlayer!!.stop()
        if (playerManagerInterface != null) {
            playerManagerInterface!!.errorOnUrl(channel?.urlAddress);
        }
    }


    internal fun afterPlay() {
        playerStatus = PlayerStatus.IN_PLAY;
        if (playerManagerInterface != null) {
            playerManagerInterface!!.startOnUrl(channel?.urlAddress)
        }
    }

    private fun initListener() {
        eventListener = object : Player.EventListener {
            override fun onLoadingChanged(isLoading: Boolean) {
                println("1")
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                println("1")
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // The status is set before afterEnd and onPlayerStatus so both already see
                // IN_ERROR.
                playerStatus = PlayerStatus.IN_ERROR;
                afterEnd()
                onPlayerStatus()
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // State changes while playWhenReady is false are ignored, so a pause or stop()
                // does not alter playerStatus here.
                if (playWhenReady) {
                    //playing on media
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            // idle: nothing to report
                        }
                        Player.STATE_ENDED -> {
                            //Stopped
                            playerStatus = PlayerStatus.IN_STOP;
                            afterEnd()
                        }
                        Player.STATE_READY -> {
                            // The duration goes out before afterPlay, on every READY transition
                            // while playing; for a stream of unknown length ExoPlayer reports
                            // C.TIME_UNSET.
                            if (podcastDurationInterface != null) {
                                podcastDurationInterface!!.onDuration(simpleExoPlayer!!.duration)
                            }
                            //playing
                            afterPlay()
                        }
                        Player.STATE_BUFFERING -> {
                            //buffering
                            afterBuffering()
                        }
                        else -> {
                            // Reached only for a state value outside the four handled above; it
                            // refreshes the status screens without changing playerStatus.
                            onPlayerStatus()
                        }
                    }
                }
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                println("1")
            }

        }
    }

    /**
     * For CATEGORY, COUNTRY and WORLD the main callback must already be set, while every PODCAST
     * callback is optional; a null channelType notifies nobody.
     */
    internal fun onPlayerStatus() {
        when (channelType) {
            ChannelType.PODCAST -> {
                podcastStatusInterface?.onUpdateStatus()
                subcategoryStatusInterface?.onUpdate()
                channelsStatusInterface?.onUpdate()
            }
            ChannelType.CATEGORY -> {
                categoriesStatusInterface!!.onUpdateStatus()
                channelsStatusInterface?.onUpdate()
            }
            ChannelType.COUNTRY -> countryChannelsStatusInterface!!.onUpdateStatus()
            ChannelType.WORLD -> worldChannelsStatusInterface!!.onUpdateStatus()
        }
    }


    /**
     * Does not itself set IN_PLAY; the listener does that once the player reaches STATE_READY.
     * onPlay is called even if no player has been built yet.
     */
    fun start() {
        playerStatus = PlayerStatus.IN_PROGRESS;
        simpleExoPlayer?.playWhenReady = true
        if (playerManagerInterface != null) {
            playerManagerInterface!!.onPlay()
        }
    }


    /**
     * Cancelling the old timer keeps one metadata loop running; the first run starts with no
     * delay.
     */
    private fun startTimer(context: Context, ch: Channel) {
        if (timer != null) {
            timer!!.cancel();
            timer = null;
        }
        isFirstTimeCall = true;
        timer = Timer();
        // refreshes the stream metadata every 30 seconds; the first run skips the status check
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                updateMetadata(context, ch, isFirstTimeCall)
                isFirstTimeCall = false
            }
        }, 0, 30000);
    }

    /**
     * Runs on the timer thread and does network work there; withoutCheck = true skips the IN_PLAY
     * check, and nothing happens without a PlayerManagerInterface.
     */
    internal fun updateMetadata(context: Context, ch: Channel, withoutCheck: Boolean) {

        if (playerManagerInterface == null) {
            return;
        }
        if (withoutCheck == false) {
            if (playerStatus != PlayerStatus.IN_PLAY) {
                return;
            }
        }
        try {
            // The URL comes from the current channel field, not from ch; a null channel throws
            // here and lands in the outer catch.
            val url = URL(channel!!.urlAddress);
            val meta = IcyStreamMeta(url);
            meta.refreshMeta();
            // The identity check after the network fetch drops results if prepare() switched
            // channels meanwhile; a different Channel object with the same id also counts as a
            // switch.
            if (channel !== ch) {
                return;
            }
            // The artist and title are joined with a space. A missing part is left out, e.g. "Song".
            val currentTitle = listOfNotNull(meta.artist, meta.title).joinToString(" ");
            var bitmap: Bitmap? = null;
            var imageUrl: String? = null;
            val artistName = meta.artist;
            lastDetectedArtistName = artistName;
            lastDetectedDescription = currentTitle;
            // The image lookup runs only for a non-empty artist; an empty image URL becomes null
            // and a failed download leaves bitmap null, while the title is still sent.
            if (artistName != null && artistName.length > 0) {
                try {
                    imageUrl = Utils.getChannelImageUrl(artistName);
                    if (imageUrl.length <= 0) {
                        imageUrl = null;
                    } else {
                        try {
                            bitmap = Utils.getBitmapFromURL(imageUrl, context);
                        } catch (ex: Exception) {
                            ex.printStackTrace();
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace();
                }
            }
            // The interface is called first, then a "playerManagerEvents" broadcast with
            // channelType "metadata" tells other listeners to reread lastDetectedArtistName and
            // lastDetectedDescription.
            playerManagerInterface!!.updateMetadata(imageUrl, bitmap, currentTitle);
            val intent = Intent("playerManagerEvents");
            intent.putExtra("channelType", "metadata");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (ex: java.lang.Exception) {
            // Any failure from URL parsing or refreshMeta sends all nulls, so listeners clear the
            // metadata, followed by the same broadcast.
            playerManagerInterface!!.updateMetadata(null, null, null);
            val intent = Intent("playerManagerEvents");
            intent.putExtra("channelType", "metadata");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }


    }

    val exoPlayer: SimpleExoPlayer?
        get() = simpleExoPlayer

    /**
     * Writing null stores false.
     */
    var started: Boolean?
        get() = isStarted
        set(started) {
            isStarted = started == true
        }

    fun playerStatus(): PlayerStatus {
        return playerStatus
    }

    fun setChannels(channels: ArrayList<Channel>) {
        this.channels = channels
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setPlayerManagerInterface(playerManagerInterface: PlayerManagerInterface?) {
        this.playerManagerInterface = playerManagerInterface
    }

    fun setCategoriesStatusInterface(categoriesStatusInterface: CategoriesStatusInterface?) {
        this.categoriesStatusInterface = categoriesStatusInterface
    }

    fun setCountryChannelsStatusInterface(countryChannelsStatusInterface: CountryChannelsStatusInterface?) {
        this.countryChannelsStatusInterface = countryChannelsStatusInterface
    }

    fun setWorldChannelsStatusInterface(worldChannelsStatusInterface: WorldChannelsStatusInterface?) {
        this.worldChannelsStatusInterface = worldChannelsStatusInterface
    }

    fun setChannelsStatusInterface(channelsStatusInterface: ChannelsStatusInterface?) {
        this.channelsStatusInterface = channelsStatusInterface
    }

    fun setSubcategoryStatusInterface(subcategoryStatusInterface: SubcategoryStatusInterface?) {
        this.subcategoryStatusInterface = subcategoryStatusInterface
    }

    fun setPodcastStatusInterface(podcastStatusInterface: PodcastStatusInterface?) {
        this.podcastStatusInterface = podcastStatusInterface
    }

    fun setPodcastDurationInterface(podcastDurationInterface: PodcastDurationInterface?) {
        this.podcastDurationInterface = podcastDurationInterface
    }

    /**
     * Toggles playback, assuming a built player: it pauses only when playWhenReady is true and the
     * status is IN_PLAY or IN_PROGRESS, and any other case resumes. With IN_ERROR and
     * playWhenReady true, for example, it takes the resume branch and sets IN_PROGRESS.
     */
    fun pausePlay() {
        if (simpleExoPlayer!!.playWhenReady && (playerStatus == PlayerStatus.IN_PLAY || playerStatus == PlayerStatus.IN_PROGRESS)) {
            simpleExoPlayer?.playWhenReady = false;
            playerStatus = PlayerStatus.IN_STOP;
        } else {
            playerStatus = PlayerStatus.IN_PROGRESS;
            simpleExoPlayer?.playWhenReady = true
            simpleExoPlayer?.seekTo(simpleExoPlayer!!.currentPosition);
        }
    }

    /**
     * Returns true when the channel id matches the current one, doing nothing else; otherwise it
     * sets up the new stream and returns false. prepare(A) gives false, prepare(A) again gives
     * true, and prepare(B) gives false. channel is assigned before startTimer so the timer's first
     * run reads the new URL. After stop() playWhenReady stays false, so start() or pausePlay() is
     * needed to begin playback.
     */
    fun prepare(channel: Channel, context: Context): Boolean {
        isStarted = true;

        if (this.channel?.id == channel.id) {
            return true
        }

        this.channel = channel;
        startTimer(context, channel)

        stop();

        val uri = Uri.parse(channel.urlAddress)
        val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        val adaptiveTrackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()

        val trackSelector: TrackSelector = DefaultTrackSelector(context, adaptiveTrackSelectionFactory)
        val loadControl: LoadControl = DefaultLoadControl()
        val mediaSource = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, "userAgent")).createMediaSource(uri)
        val renderersFactory: RenderersFactory = MyRenderersFactory(context)

        if (simpleExoPlayer == null) {
            // Looper.myLooper() is null on a thread without a Looper, so the builder stays null,
            // no player is built, and the ?. calls below do nothing.
            val builder = Looper.myLooper()?.let {
                SimpleExoPlayer.Builder(context, renderersFactory, trackSelector, DefaultMediaSourceFactory(context), loadControl, bandwidthMeter, AnalyticsCollector(Clock.DEFAULT)
                ).setLooper(it).setUseLazyPreparation(true).setClock(Clock.DEFAULT)
            }
            simpleExoPlayer = builder?.build()
        }
        // Removing the old listener before initListener replaces the field keeps earlier listeners
        // from firing twice for the new stream.
        eventListener?.let { simpleExoPlayer?.removeListener(it) }
        initListener()
        simpleExoPlayer?.addListener(eventListener!!);
        simpleExoPlayer?.prepare(mediaSource)

        return false
    }

    /**
     * The status is always set to IN_STOP, and playback is paused in STATE_READY and while
     * buffering, so it does not start once buffering ends. The player is neither released nor
     * reset here.
     */
    fun stop() {
        playerStatus = PlayerStatus.IN_STOP;
        val state: Int = simpleExoPlayer?.playbackState ?: Player.STATE_IDLE
        try {
            if (simpleExoPlayer != null && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)) {
                simpleExoPlayer?.playWhenReady = false
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * Takes whole seconds: 90 seeks to 90000 ms; it also resumes playback.
     */
    fun setSecond(second: Int) {
        simpleExoPlayer!!.playWhenReady = true
        simpleExoPlayer!!.seekTo(second * 1000L)
    }

    /**
     * Returns the playback position in milliseconds, while podcastDuration returns the total
     * length; both need a built player.
     */
    val currentDuration: Long
        get() = simpleExoPlayer!!.currentPosition
    val podcastDuration: Long
        get() = simpleExoPlayer!!.duration

    interface SubcategoryStatusInterface {
        fun onUpdate()
    }

    interface CategoriesStatusInterface {
        fun onUpdateStatus()
    }

    interface CountryChannelsStatusInterface {
        fun onUpdateStatus()
    }

    interface ChannelsStatusInterface {
        fun onUpdate()
    }

    interface WorldChannelsStatusInterface {
        fun onUpdateStatus()
    }

    /**
     * startOnUrl fires on buffering and on ready, errorOnUrl on end or error, onPlay from start(),
     * and updateMetadata from the timer thread with all nulls on failure.
     */
    interface PlayerManagerInterface {
        fun startOnUrl(url: String?)
        fun onPlay()
        fun errorOnUrl(url: String?)
        fun updateMetadata(imageUrl: String?, bitmap: Bitmap?, title: String?);
    }

    interface PodcastStatusInterface {
        fun onUpdateStatus()
    }

    /**
     * Called with the length in milliseconds on each STATE_READY while playWhenReady is true.
     */
    interface PodcastDurationInterface {
        fun onDuration(milliseconds: Long)
    }
}

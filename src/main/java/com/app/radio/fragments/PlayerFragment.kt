/*
 * Runs a full-screen radio and podcast player shown as a dialog over HomeActivity. It picks the
 * channel from its arguments or from PlayerManager, builds the list that forward and backward step
 * through, and keeps buttons, artwork, description, volume and favorite state in step with
 * PlayerManager's status. A MotionLayout expand/collapse reports progress 0–255 through CustomView
 * callbacks: at 255 it shows sleep or network warnings and podcast timing, and at 0 it hands the
 * artwork to BottomPlayerViewModel, stops podcast ticks and ends any recording. A non-null
 * recordHandler marks a running one-second recording timer, which play, pause and channel steps
 * end first. Channel steps wait on interstitial ads unless "isAdsRemoved" is set, and listeners
 * registered in onViewCreated or onResume are removed in onDestroy or onPause.
 */
package com.app.radio.fragments

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.adapters.ChannelsHorizontalAdapter
import com.app.radio.dialogfragments.RecordSaveDialogFragment
import com.app.radio.enums.ChannelType
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager
import com.app.radio.manager.RecordManager
import com.app.radio.manager.SleepManager
import com.app.radio.models.Channel
import com.app.radio.models.ChannelDao
import com.app.radio.services.NotificationService
import com.app.radio.sharing.Constant
import com.app.radio.sharing.ScrollZoomLayoutManager
import com.app.radio.sync.DB
import com.app.radio.ui.ActionSheet
import com.app.radio.ui.CustomImageFilterView
import com.app.radio.ui.CustomView
import com.app.radio.ui.GifImageView
import com.app.radio.ui.SingleViewTouchableMotionLayout
import com.app.radio.ui.VerticalSeekBar
import com.app.radio.utils.CircleTransform
import com.app.radio.utils.Utils
import com.app.radio.viewmodels.BottomPlayerViewModel
import com.app.radio.viewmodels.FavoritesViewModel
import com.app.radio.viewmodels.UpdateViewModel
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.IOException
import java.util.Date

/**
 * Implements View.OnClickListener for every player button, RecordManager callbacks for finished
 * recordings, ActionSheet callbacks for the share menu and PlayerManager's podcast duration
 * callback. All view lookups go through requireView(), so most methods may only run between
 * onViewCreated and view destruction.
 */
class PlayerFragment : DialogFragment(), View.OnClickListener, RecordManager.RecordManagerInterface,
    ActionSheet.ActionSheetListener, PlayerManager.PodcastDurationInterface {

    /**
     * Non-null only while the recording timer built in updateRecordView is posting. Play, pause,
     * forward, backward and collapsing the player test it to know that a recording must be ended
     * before they act.
     */
    private var recordHandler: Handler? = null
    /**
     * Set when an interstitial is shown from a forward or backward click and cleared in
     * onAdClosed, so one loaded ad is shown at most once per load.
     */
    private var isShowInterstitial = false
    /**
     * True between onAdLoaded and onAdClosed. While it is false, channel steps proceed at once and
     * also start a new load.
     */
    private var isLoadedInterstitial = false
    private var interstitialAd: InterstitialAd? = null
    /**
     * Non-null while podcast seconds are being posted. showPodcastSeekBar does nothing while it is
     * set, and collapsing the player or onDestroy clears its callbacks.
     */
    var podcastDurationHandler: Handler? = null
    /**
     * Running clock of the current recording: starts equal to startDate and moves forward one
     * second per tick, so date minus startDate is the recorded length in milliseconds.
     */
    private var date: Date? = null
    private var startDate: Date? = null
    private var notificationService: NotificationService? = null
    /**
     * Current show title. When it is blank it gives way to the channel description or name in
     * updateDescription, and it is appended to the share quote.
     */
    var calculatedTitle: String? = ""
    /**
     * Last non-zero music volume, restored by the mute button. The volume listener and
     * SettingsContentObserver only overwrite it with non-zero values.
     */
    private var lastVolume = 0
    private var settingsContentObserver: SettingsContentObserver? = null
    /**
     * Artwork address handed to BottomPlayerViewModel when no show address is set. It starts empty
     * and is not reassigned in this class.
     */
    private var currentCacheUrl = ""
    /**
     * When non-empty, this address takes priority over the channel's own image in
     * updateChannelImage, and it is preferred over currentCacheUrl for the bottom player.
     */
    var currentShowUrl: String? = null
    /**
     * Last progress value from the whiteBackgroundView callback. 255 means fully open, which is
     * also the starting value, so isPlayerOpen reports true before any callback arrives.
     */
    private var oldProgress = 255
    /**
     * Channels that forward and backward step through, filled by initChannelList: either favorites
     * or the selected channel's category, ordered by priority.
     */
    var channelList: List<Channel>? = null
    /**
     * Registered in onResume and unregistered in onPause, so notification-driven channel changes
     * reach the player only while it is resumed. The screen refreshes from
     * PlayerManager.channel, not from the channel looked up by the broadcast id.
     */
    private val notificationChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra("id", -1)
            val channel = DB.sharedInsance().daoSession.channelDao.queryBuilder()
                .where(ChannelDao.Properties.Id.eq(id)).unique()
            updatePlayer(PlayerManager.channel)
            updateChannels()
        }
    }

    /**
     * Asks the ChannelsFragment in channelsContainer to refresh when the "channelsType" argument
     * names CATEGORY or PODCAST. Other types, or a missing argument, do nothing, and a name that
     * is not a ChannelType constant makes valueOf throw IllegalArgumentException.
     */
    private fun allowChannelsClick() {
        val channelsType = arguments?.get("channelsType") as String?
        if (channelsType != null) {
            when (ChannelType.valueOf(channelsType)) {
                ChannelType.CATEGORY -> {
                    val fragment = parentFragmentManager.findFragmentById(R.id.channelsContainer)
                            as ChannelsFragment?
                    if (fragment != null) fragment.updateScreen()
                }
                ChannelType.PODCAST -> {
                    val fragment = parentFragmentManager.findFragmentById(R.id.channelsContainer)
                            as ChannelsFragment?
                    if (fragment != null) fragment.updateScreen()
                }
                else -> {}
            }
        }
    }

    /**
     * Click feedback: both axes shrink to 0.8 over 200 ms and then play back in reverse because of
     * REVERSE with one repeat, so the pulse lasts 400 ms and ends at the view's previous scale.
     */
    private fun animate(view: View) {
        val scaleDownX = ObjectAnimator.ofFloat(view, "scaleX", 0.8f)
        val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 0.8f)
        scaleDownX.duration = 200
        scaleDownY.duration = 200
        scaleDownX.repeatMode = ValueAnimator.REVERSE
        scaleDownY.repeatMode = ValueAnimator.REVERSE
        scaleDownX.repeatCount = 1
        scaleDownY.repeatCount = 1
        val scaleDown = AnimatorSet()
        scaleDown.playTogether(scaleDownX, scaleDownY)
        scaleDown.start()
    }

    /**
     * Steps to the previous channel in channelList and wraps from the first to the last; with 5
     * channels, index 0 becomes 4 and index 3 becomes 2. Any running recording is ended first,
     * because the new stream replaces the one being recorded.
     */
    private fun backwardChannels(channel: Channel) {
        if (recordHandler != null) {
            RecordManager.getInstance().changeRecordState(context)
            updateRecordView()
        }
        var index = channelList?.indexOf(channel)
        index = if (index == 0) channelList?.size?.minus(1) else index?.minus(1)
        val selectedChannel = channelList!![index!!]
        // A stopped player is only prepared, so stepping channels while stopped keeps it silent.
        // In any other state the new channel is prepared and started at once.
        if (PlayerManager.playerStatus() === PlayerStatus.IN_STOP) {
            PlayerManager.prepare(selectedChannel, requireContext())
        } else {
            PlayerManager.prepare(selectedChannel, requireContext())
            PlayerManager.start()
        }
        // Refreshes podcast UI, notification (with an empty cache address), list view models and
        // the player screen, all for the newly selected channel.
        showPodcastSeekBar()
        updateNotification(selectedChannel, "")
        updateChannels()
        updatePlayer(selectedChannel)
    }

    /**
     * Sets up the small reversed horizontal channel list. A tap takes the channel at the tapped
     * position from channelList, so the adapter and channelList must hold the same list.
     */
    private fun configureHorizontalView() {
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)
        requireView().findViewById<RecyclerView>(R.id.horizontalRecyclerView).layoutManager =
            layoutManager
        val adapter = ChannelsHorizontalAdapter(context, channelList)
        requireView().findViewById<RecyclerView>(R.id.horizontalRecyclerView).adapter = adapter
        adapter.setSmall(true)
        adapter.setRecycleViewClickListener { position, _ ->
            val channel = channelList!![position]
            selectChannel(channel)
            updatePlayer(channel)
        }
        PlayerManager.channel
    }

    /**
     * Sets up a horizontal carousel through ScrollZoomLayoutManager, which is allowed to enlarge
     * items up to 1.5×. Nested scrolling is turned off so the list does not pass its scroll to
     * enclosing scrolling parents.
     */
    private fun configurePlayerRecyclerView(playerRecyclerView: RecyclerView) {
        playerRecyclerView.isNestedScrollingEnabled = false
        val layoutManager = ScrollZoomLayoutManager(
            context,
            RecyclerView.HORIZONTAL
        )
        layoutManager.setMaxScale(1.5f)
        playerRecyclerView.layoutManager = layoutManager
        val adapter = ChannelsHorizontalAdapter(context, channelList)
        adapter.setSmall(true)
        playerRecyclerView.adapter = adapter
    }

    /**
     * Binds the vertical volume bar to the music stream: its range is the stream maximum, its
     * position is the current volume, and every move writes straight to AudioManager. When the
     * stream starts muted, lastVolume is seeded with half the maximum, so with a maximum of 15 an
     * unmute restores 7 by integer division.
     */
    private fun controlVolume() {
        try {
            val manager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            requireView().findViewById<VerticalSeekBar>(R.id.volumeSeekBar)
                .maxValue = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            requireView().findViewById<VerticalSeekBar>(R.id.volumeSeekBar)
                .setProgress(manager.getStreamVolume(AudioManager.STREAM_MUSIC))
            lastVolume =
                if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) manager.getStreamMaxVolume(
                    AudioManager.STREAM_MUSIC
                ) / 2 else manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) requireView().findViewById<ImageView>(
                R.id.mute
            ).setImageResource(R.drawable.mute_icon_x_pink) else requireView().findViewById<ImageView>(
                R.id.mute
            ).setImageResource(R.drawable.mute_icon_pink)
            // The listener is the only place this class writes the stream volume. The mute button
            // and the observer move the bar or swap icons, and the icon here follows whether the
            // new progress is zero.
            requireView().findViewById<VerticalSeekBar>(R.id.volumeSeekBar)
                .setOnProgressChangeListener { progress: Int ->
                    if (progress != 0) lastVolume = progress
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    if (progress == 0) requireView().findViewById<ImageView>(
                        R.id.mute
                    ).setImageResource(R.drawable.mute_icon_x_pink) else requireView().findViewById<ImageView>(
                        R.id.mute
                    )
                        .setImageResource(R.drawable.mute_icon_pink)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Steps to the next channel and wraps from the last to the first; with 5 channels, index 4
     * becomes 0 and index 1 becomes 2. Like backwardChannels, it ends a running recording first
     * and keeps a stopped player stopped.
     */
    private fun forwardChannels(channel: Channel) {
        if (recordHandler != null) {
            RecordManager.getInstance().changeRecordState(context)
            updateRecordView()
        }
        var index = channelList?.indexOf(channel)
        index = if (index == channelList?.size?.minus(1)) 0 else index?.plus(1)
        val selectedChannel = channelList!![index!!]
        if (PlayerManager.playerStatus() === PlayerStatus.IN_STOP) {
            PlayerManager.prepare(selectedChannel, requireContext())
        } else {
            PlayerManager.prepare(selectedChannel, requireContext())
            PlayerManager.start()
        }
        updateNotification(selectedChannel, "")
        showPodcastSeekBar()
        updateChannels()
        updatePlayer(selectedChannel)
    }

    /**
     * Computes the screen width in dp from the display metrics, subtracts Utils.convertDpToPixel
     * for 5, and asks AdMob for an anchored adaptive banner of that width in the current
     * orientation.
     */
    private val adSize: AdSize
        get() {
            val display = requireActivity().windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidthPixels = outMetrics.widthPixels.toFloat()
            val adWidth = (adWidthPixels / density).toInt() - Utils.convertDpToPixel(requireContext(), 5)
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                requireContext(),
                adWidth
            )
        }

    /**
     * Finds a channel by id rather than by object equality, so a freshly loaded copy of the same
     * row still matches. It returns -1 when either argument is null or no id matches.
     */
    private fun getIndexByProperty(channelA: Channel?, channelsList: List<Channel>?): Int {
        if (channelA != null) {
            if (channelsList != null) {
                for (i in 0 until channelsList.size) {
                    val channelB = channelsList[i]
                    if (channelB.id == channelA.id) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    /**
     * Sends the hide request to the first host found: the ChannelsFragment in channelsContainer,
     * then the SubcategoriesFragment in subcategoriesContainer, and otherwise HomeActivity, which
     * assumes the host activity is a HomeActivity.
     */
    private fun hideWarning() {
        val fragment = parentFragmentManager.findFragmentById(R.id.channelsContainer)
                as ChannelsFragment?
        if (fragment != null) {
            fragment.hideWarning()
        } else {
            val subcategoriesFragment = parentFragmentManager.findFragmentById(R.id.subcategoriesContainer)
                    as SubcategoriesFragment?
            if (subcategoriesFragment == null) {
                (requireActivity() as HomeActivity).hideMainWarning()
            } else {
                subcategoriesFragment.hideWarning()
            }
        }
    }

    /**
     * Loads the channels used for stepping. The favorite case selects isFavorite = 1, otherwise
     * the selected channel's cat_id is used, and both are ordered by ascending Priority. The
     * non-favorite case needs a non-null channel.
     */
    private fun initChannelList(selectedChannel: Channel?, isFavorite: Boolean) {
        channelList = if (isFavorite) {
            DB.sharedInsance().daoSession.channelDao.queryBuilder()
                .where(ChannelDao.Properties.IsFavorite.eq(1))
                .orderAsc(ChannelDao.Properties.Priority)
                .list()
        } else {
            DB.sharedInsance().daoSession.channelDao.queryBuilder()
                .where(ChannelDao.Properties.Cat_id.eq(selectedChannel!!.cat_id))
                .orderAsc(ChannelDao.Properties.Priority)
                .list()
        }
    }

    /**
     * Pads the description only when the text would run under the side buttons. With a null
     * description it measures the channel name against the description width minus twice the
     * backward button width and a further 3 dp; otherwise setDescriptionPadding does the
     * measuring.
     */
    private fun initialDescriptionPadding(channel: Channel) {
        if (channel.desc == null) {
            val name = channel.name
            if (Utils.getTextWidth(requireView().findViewById<TextView>(R.id.description).paint,
                    name) > requireView().findViewById<TextView>(R.id.description).width
                        - requireView().findViewById<ImageView>(R.id.playerBackward).measuredWidth * 2
                        - Utils.convertDpToPixel(context, 3)
            ) {
                requireView().findViewById<TextView>(R.id.description).setPadding(
                    requireView().findViewById<ImageView>(R.id.playerBackward).measuredWidth + Utils.convertDpToPixel(
                        context, 3), 0,
                    requireView().findViewById<ImageView>(R.id.playerBackward).measuredWidth, 0
                )
            } else {
                requireView().findViewById<TextView>(R.id.description).setPadding(0, 0, 0, 0)
            }
        } else {
            setDescriptionPadding(channel.desc)
        }
    }

    /**
     * Adds a fresh SMART_BANNER AdView to channelPlayerAdContainer each time it runs, and
     * onViewCreated calls it only when ads have not been removed.
     */
    private fun loadBanner() {
        val adRequest = AdRequest.Builder().build()
        val adView = AdView(context)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = Constant.BANNER
        requireView().findViewById<FrameLayout>(R.id.channelPlayerAdContainer).addView(adView)
        adView.loadAd(adRequest)
    }

    /**
     * Loads an image into the round selected-channel view through Picasso and CircleTransform. On
     * error it falls back to the bundled radio icon; the nullable lookup there allows for the view
     * being gone by the time the callback fires.
     */
    private fun loadChannelImage(imageUrl: String) {
        Picasso.get()
            .load(imageUrl)
            .transform(CircleTransform())
            .into(requireView().findViewById<ImageFilterView>(R.id.selectedChannelImage),
                object : Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception) {
                        requireView().findViewById<ImageFilterView?>(R.id.selectedChannelImage)
                            ?.setImageResource(R.drawable.player_radio_icon)
                    }
                })
    }

    /**
     * Each close resets both flags, resumes playback via pausePlay, records the show time, and
     * starts loading the next ad.
     */
    private fun loadInterstitial() {
        interstitialAd = InterstitialAd(activity)
        interstitialAd?.adUnitId = Constant.INTERSTITIAL
        val extras = Bundle()
        // A "G" content rating passed as AdMob network extras limits interstitials to
        // general-audience content.
        extras.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        interstitialAd?.adListener = object : AdListener() {
            // Only this flag opens the ad path in onClick; until the ad reports loaded, forward
            // and backward switch channels without an ad.
            override fun onAdLoaded() {
                isLoadedInterstitial = true
            }

            override fun onAdClosed() {
                isLoadedInterstitial = false
                isShowInterstitial = false
                PlayerManager.pausePlay()
                Utils.saveInterstitialTime(context)
                loadInterstitial()
            }
        }
        interstitialAd?.loadAd(adRequest)
    }

    /**
     * The buttons are Twitter then Facebook, matching indices 0 and 1 in onButtonClicked; a
     * different order would swap the share targets. Cancel is drawn in the rose colour, and this
     * fragment receives the callbacks.
     */
    private fun openActionSheet() {
        val color1 = ContextCompat.getColor(requireContext(), R.color.blue)
        val color2 = ContextCompat.getColor(requireContext(), R.color.blue)
        val color3 = ContextCompat.getColor(requireContext(), R.color.blue)
        val color4 = ContextCompat.getColor(requireContext(), R.color.rose)
        //create the action sheet and show it
        ActionSheet.Builder()
            .setOtherBtn(
                arrayOf(
                    getString(R.string.twitter),
                    getString(R.string.facebook)
                ), intArrayOf(color1, color2, color3)
            )
            .setCancelBtn(getString(R.string.cancel), color4).setCancelableOnTouchOutside(true)
            .setActionSheetListener(this).build().show(activity?.supportFragmentManager)
    }

    /**
     * Reloads the rotate animation on each call and uses a linear interpolator so the disc spins
     * at a steady speed. Calling it again restarts the animation on the disc view.
     */
    private fun rotateDisc() {
        val rotationAnim = AnimationUtils.loadAnimation(context, R.anim.rotate)
        rotationAnim?.interpolator = LinearInterpolator()
        requireView().findViewById<AppCompatImageView>(R.id.playerDisc)?.startAnimation(rotationAnim)
    }

    private fun selectChannel(channel: Channel) {
    }

    /**
     * Pads the marquee description so it does not run under the side buttons. With a description
     * 1000 px wide and a backward button 100 px wide the limit is 800 px, so 900 px of text gets
     * left padding of 100 px plus 3 dp and right padding of 100 px, while 700 px of text gets no
     * padding.
     */
    private fun setDescriptionPadding(desc: String) {
        if (Utils.getTextWidth(requireView().findViewById<TextView>(R.id.description).paint,
                desc) > requireView().findViewById<TextView>(R.id.description).width
            - requireView().findViewById<ImageView>(R.id.playerBackward).measuredWidth * 2
        ) {
            requireView().findViewById<TextView>(R.id.description).setPadding(
                requireView().findViewById<ImageView>(R.id.playerBackward).measuredWidth + Utils.convertDpToPixel(
                    context, 3), 0,
                requireView().findViewById<ImageView>(R.id.playerBackward).measuredWidth, 0
            )
        } else {
            requireView().findViewById<TextView>(R.id.description).setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Routes every player control to onClick, which tells them apart by view id.
     */
    private fun setOnClickListener() {
        requireView().findViewById<ImageView>(R.id.cancelSleep).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.playerBackward).setOnClickListener(this)
        requireView().findViewById<CustomImageFilterView>(R.id.favorite).setOnClickListener(this)
        requireView().findViewById<ImageFilterView>(R.id.play).setOnClickListener(this)
        requireView().findViewById<ImageFilterView>(R.id.pause).setOnClickListener(this)
        requireView().findViewById<ImageFilterView>(R.id.backward).setOnClickListener(this)
        requireView().findViewById<ImageFilterView>(R.id.forward).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.record).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.mute).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.shareRadio).setOnClickListener(this)
    }

    /**
     * Gives PlayerManager a PlayerManagerCallback wrapping this fragment, set once from
     * onViewCreated.
     */
    private fun setPlayerInterface() {
        PlayerManager.setPlayerManagerInterface(PlayerManagerCallback(this))
    }

    /**
     * Starts playerPositionLoop for this fragment on GlobalScope, so the loop is not tied to this
     * fragment's lifecycle.
     */
    private fun setPlayerPosition() {
        GlobalScope.launch {
            playerPositionLoop(this@PlayerFragment)
        }
    }

    /**
     * Sets the seek bar max in whole seconds, e.g. 5,400,000 ms → 5400. The label uses HH:mm:ss
     * from 1 h up, so a 90-minute podcast shows 01:30:00.
     */
    private fun setPodcastSeconds(milliseconds: Long) {
        val podcastSeekBar = requireView().findViewById<SeekBar>(R.id.podcastDurationSeekBar)
        val duration = (milliseconds / 1000).toInt()
        podcastSeekBar.max = duration
        // The label is drawn as a clock time: the duration is added to Utils.startDay of now and
        // formatted, and the hour field is used only from 3,600,000 ms up, so 2,700,000 ms shows
        // 45:00.
        var localDate = Utils.startDay(Date())
        if (milliseconds / 3600000 >= 1) {
            requireView().findViewById<TextView>(R.id.podcastDuration).text =
                Utils.dateFormat("HH:mm:ss", Utils.addDuration(localDate, milliseconds))
        } else {
            requireView().findViewById<TextView>(R.id.podcastDuration).text =
                Utils.dateFormat("mm:ss", Utils.addDuration(localDate, milliseconds))
        }
        // A second, separate start value is handed to PodcastSecondsTask, which is posted with no
        // delay so the first tick runs on the next pass of the main looper.
        localDate = Utils.startDay(Date())
        // A new Handler replaces the field without cancelling any earlier one.
        podcastDurationHandler = Handler()
        podcastDurationHandler?.postDelayed(PodcastSecondsTask(this, localDate), 0)
    }

    private fun setPodcastSeekBar() {
        requireView().findViewById<SeekBar>(R.id.podcastDurationSeekBar)
            .setOnSeekBarChangeListener(PodcastSeekBarListener())
    }

    /**
     * Reacts to the expand/collapse progress (0–255) reported by whiteBackgroundView. Between the
     * ends the disc animation is cleared; the actions at each end run on every callback that
     * reports that end value, and the warning parts run only when the previous value was the same
     * end.
     */
    private fun setTransitionListener() {
        requireView().findViewById<CustomView>(R.id.whiteBackgroundView)
            .setCallback { progress: Int ->
                if (progress > 0 && progress < 255) requireView().findViewById<AppCompatImageView>(
                    R.id.playerDisc)
                        .clearAnimation()
                // The warning step needs oldProgress to be 255 already, so arriving at 255 from a
                // drag skips it and a later 255 runs it; the starting value of 255 lets the first
                // callback run it too. The disc restarts only while playing.
                if (progress == 255) {
                    if (oldProgress == 255) {
                        hideWarning()
                        if (Utils.isNetworkAvailable(context)) {
                            showPlayerSleepTimeIfNeed()
                        } else {
                            showWarning()
                        }
                    }
                    when (PlayerManager.playerStatus()) {
                        PlayerStatus.IN_PLAY -> rotateDisc()
                        else -> {}
                    }
                    showPodcastSeekBar()
                }
                // Collapsed: the sleep or network notice moves to the host screen, the bottom
                // player gets the show address or the cache address for COUNTRY, WORLD and
                // FAVORITE lists, podcast ticks stop, and a running recording is finalised.
                if (progress == 0) {
                    if (oldProgress == 0) {
                        if (Utils.isNetworkAvailable(context)) {
                            showSleepTimeIfNeed()
                        } else {
                            showNetworkWarning()
                        }
                    }
                    val bottomPlayerViewModel = ViewModelProviders.of(requireActivity())
                        .get(
                            BottomPlayerViewModel::class.java)
                    when (PlayerManager.playerStatus()) {
                        PlayerStatus.IN_PLAY -> rotateDisc()
                        else -> {}
                    }
                    allowChannelsClick()
                    if (PlayerManager.channelType === ChannelType.COUNTRY || PlayerManager.channelType === ChannelType.WORLD || PlayerManager.channelType === ChannelType.FAVORITE) if (currentShowUrl == null) bottomPlayerViewModel.setHomeBottomPlayer(
                        currentCacheUrl
                    ) else bottomPlayerViewModel.setHomeBottomPlayer(currentShowUrl)
                    // Clearing the handler to null lets showPodcastSeekBar set up the podcast UI
                    // again the next time the player opens.
                    if (podcastDurationHandler != null) {
                        if (podcastDurationHandler != null) podcastDurationHandler!!
                            .removeCallbacksAndMessages(null)
                        podcastDurationHandler = null
                    }
                    // Ends the recording because the collapsed player shows no record controls.
                    // The recorded length (date minus startDate) is passed to RecordManager and
                    // the record views go back to their idle look.
                    if (recordHandler != null) {
                        recordHandler = null
                        if (date != null) {
                            val timeRecord: Long = date!!.time - startDate!!.time
                            RecordManager.getInstance().setDuration(timeRecord)
                        }
                        requireView().findViewById<ImageView>(R.id.record).setImageResource(
                            R.drawable.player_record_icon_pink)
                        requireView().findViewById<TextView>(R.id.duration).text =
                            getString(R.string.time_model)
                        requireView().findViewById<TextView>(R.id.duration).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>(R.id.stop).visibility = View.INVISIBLE
                        requireView().findViewById<ImageView>(R.id.record).clearAnimation()
                        stopRecord()
                    }
                }
                // Kept after every callback so the end tests above can tell an arrival at an end
                // from a repeat at that end.
                oldProgress = progress
            }
    }

    /**
     * Pauses playback that is playing or buffering before showing the ad. onAdClosed calls
     * pausePlay again, which relies on pausePlay switching back, and the flags are reset there as
     * well.
     */
    private fun showInterstitial() {
        when (PlayerManager.playerStatus()) {
            PlayerStatus.IN_PROGRESS, PlayerStatus.IN_PLAY -> {
                PlayerManager.pausePlay()
            }
            else -> {}
        }
        interstitialAd?.show()
    }

    /**
     * Uses the same host order as hideWarning: ChannelsFragment, then SubcategoriesFragment, then
     * HomeActivity.
     */
    private fun showNetworkWarning() {
        val fragment = parentFragmentManager.findFragmentById(R.id.channelsContainer)
                as ChannelsFragment?
        if (fragment != null) {
            fragment.showNetworkWarning()
        } else {
            val subcategoriesFragment = parentFragmentManager.findFragmentById(R.id.subcategoriesContainer)
                    as SubcategoriesFragment?
            if (subcategoriesFragment == null) {
                (requireActivity() as HomeActivity).showNetworkWarning()
            } else {
                subcategoriesFragment.showNetworkWarning()
            }
        }
    }

    private fun showPlayerSleepTimeIfNeed() {
        // A null value passes these tests, but the counter math below then throws on null. Shows
        // "fullTime - elapsedTime + 1" minutes, e.g. 30 - 10 + 1 = 21.
        val elapsedTime = SleepManager.sharedInstance().elapsedTime
        val fullTime = SleepManager.sharedInstance().fullTime
        // The sleep row appears only when neither value is zero; a zero in either leaves the views
        // as they are. showWarning runs first, so the player switches to the warning transition
        // before the counter text is set.
        if (elapsedTime == null || elapsedTime != 0) {
            if (fullTime == null || fullTime != 0) {
                showWarning()
                requireView().findViewById<View>(R.id.sleepRelativeLayout).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.cancelSleep).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.sleepCounter).text =
                    getString(R.string.sleep_counter, fullTime - elapsedTime!! + 1)
            }
        }
    }

    /**
     * Sets loader, play, pause and disc views for PlayerManager's status when the view is created
     * or reopened. Unlike updatePlayButton, the IN_STOP branch also calls PlayerManager.pausePlay
     * and starts the disc, and IN_ERROR shows the loader as IN_PROGRESS does.
     */
    private fun showPlayerStatus() {
        when (PlayerManager.playerStatus()) {
            PlayerStatus.IN_PROGRESS -> {
                requireView().findViewById<ImageFilterView>(R.id.play).visibility = View.INVISIBLE
                requireView().findViewById<ImageFilterView>(R.id.pause).visibility = View.INVISIBLE
                requireView().findViewById<GifImageView>(R.id.loader).visibility = View.VISIBLE
                requireView().findViewById<GifImageView?>(R.id.bottomLoader)?.visibility = View.VISIBLE
                requireView().findViewById<GifImageView>(R.id.loader).setGifImageResource(
                    R.drawable.loader_gif_pink)
                requireView().findViewById<GifImageView>(R.id.bottomLoader)
                    .setGifImageResource(R.drawable.loader_gif_no_background)
            }
            PlayerStatus.IN_PLAY -> {
                requireView().findViewById<GifImageView>(R.id.loader).visibility = View.INVISIBLE
                requireView().findViewById<GifImageView?>(R.id.bottomLoader)?.visibility = View.INVISIBLE
                requireView().findViewById<ImageFilterView>(R.id.play).visibility = View.VISIBLE
                requireView().findViewById<ImageFilterView>(R.id.pause).visibility = View.GONE
                rotateDisc()
            }
            PlayerStatus.IN_STOP -> {
                requireView().findViewById<GifImageView>(R.id.loader).visibility = View.INVISIBLE
                requireView().findViewById<GifImageView?>(R.id.bottomLoader)?.visibility = View.INVISIBLE
                requireView().findViewById<ImageFilterView>(R.id.play).visibility = View.GONE
                requireView().findViewById<ImageFilterView>(R.id.pause).visibility = View.VISIBLE
                PlayerManager.pausePlay()
                rotateDisc()
            }
            PlayerStatus.IN_ERROR -> {
                requireView().findViewById<ImageFilterView>(R.id.play).visibility = View.GONE
                requireView().findViewById<ImageFilterView>(R.id.pause).visibility = View.GONE
                requireView().findViewById<GifImageView>(R.id.loader).visibility = View.VISIBLE
                requireView().findViewById<GifImageView?>(R.id.bottomLoader)?.visibility = View.VISIBLE
                requireView().findViewById<GifImageView>(R.id.loader).setGifImageResource(
                    R.drawable.loader_gif_pink)
                requireView().findViewById<GifImageView>(R.id.bottomLoader)
                    .setGifImageResource(R.drawable.loader_gif_no_background)
                requireView().findViewById<AppCompatImageView>(R.id.playerDisc).clearAnimation()
            }
            else -> {}
        }
    }

    /**
     * Sets up the podcast seek bar and time labels only when no podcast timer is running and the
     * "isPodcast" argument is true; other content hides them. It installs a duration callback that
     * restarts the seconds display whenever PlayerManager reports a duration, and uses the known
     * duration at once if already playing.
     */
    private fun showPodcastSeekBar() {
        if (podcastDurationHandler == null) {
            if (requireArguments().getBoolean("isPodcast", false)) {
                requireView()
                    .findViewById<SeekBar>(R.id.podcastDurationSeekBar).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.podcastTime).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.podcastDuration).visibility = View.VISIBLE
                setPodcastSeekBar()
                PlayerManager.setPodcastDurationInterface(object: PlayerManager.PodcastDurationInterface
                {
                    override fun onDuration(duration: Long) {
                        updateChannels()
                        requireView().findViewById<ImageFilterView>(R.id.play).visibility = View.VISIBLE
                        rotateDisc()
                        setPodcastSeconds(duration)
                    }
                })
                if (PlayerManager.playerStatus() === PlayerStatus.IN_PLAY) {
                    setPodcastSeconds(PlayerManager.podcastDuration)
                }
            } else {
                requireView()
                    .findViewById<SeekBar>(R.id.podcastDurationSeekBar).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.podcastTime).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.podcastDuration).visibility = View.GONE
            }
        }
    }

    /**
     * Hands the sleep notice to the same chain of hosts as hideWarning and showNetworkWarning.
     */
    private fun showSleepTimeIfNeed() {
        val fragment = parentFragmentManager.findFragmentById(R.id.channelsContainer)
                as ChannelsFragment?
        if (fragment != null) {
            fragment.showSleepTimeIfNeed()
        } else {
            val subcategoriesFragment = parentFragmentManager.findFragmentById(R.id.subcategoriesContainer)
                    as SubcategoriesFragment?
            if (subcategoriesFragment == null) {
                (requireActivity() as HomeActivity).showSleepTimeIfNeed()
            } else {
                subcategoriesFragment.showSleepTimeIfNeed()
            }
        }
    }

    /**
     * Cancels the per-second tick and passes the recorded length to RecordManager before stopping.
     * The length is date minus startDate, so it counts ticks rather than reading the clock.
     */
    private fun stopRecord() {
        if (recordHandler != null) recordHandler!!.removeCallbacksAndMessages(null)
        if (date != null) {
            val timeRecord: Long = date!!.time - startDate!!.time
            RecordManager.getInstance().setDuration(timeRecord)
        }
        RecordManager.getInstance().stopRecord()
    }

    /**
     * Picks the artwork: a non-empty currentShowUrl wins; otherwise channels with playerNumber 0
     * use imagename as given and the others get the fixed image base address in front. Only values
     * containing "http" are loaded; anything else, including a null imagename, gets the bundled
     * radio icon.
     */
    private fun updateChannelImage(channel: Channel) {
        if (requireView().findViewById<ImageFilterView>(R.id.selectedChannelImage) != null) {
            if (currentShowUrl != null) {
                if (currentShowUrl?.isNotEmpty() == true) {
                    loadChannelImage(currentShowUrl!!)
                    return
                }
            }
            val image = if (channel.playerNumber == 0) channel.imagename else "https://media.radio.example/images/" + channel.imagename
            if (image != null && image.contains("http")) {
                loadChannelImage(image)
            } else {
                requireView().findViewById<ImageFilterView>(R.id.selectedChannelImage)
                    .setImageResource(R.drawable.player_radio_icon)
            }
        }
    }

    /**
     * Tells the channel lists that the playing state changed, choosing the UpdateViewModel setters
     * by PlayerManager.channelType. PODCAST also refreshes the SubcategoriesFragment in place and
     * passes the "podcastId" argument, 0 when absent. Other types send nothing.
     */
    fun updateChannels() {
        val updateViewModel = ViewModelProviders.of(requireActivity()).get(
            UpdateViewModel::class.java)
        when (PlayerManager.channelType) {
            ChannelType.PODCAST -> {
                updateViewModel.setChannelUpdate(0)
                val fragment = parentFragmentManager.findFragmentById(R.id.subcategoriesContainer)
                        as SubcategoriesFragment?
                if (fragment != null) fragment.onUpdate()
                updateViewModel.setUpdatePodcasts(requireArguments().getLong("podcastId", 0))
            }
            ChannelType.COUNTRY -> updateViewModel.setUpdateCountryChannels(0)
            ChannelType.CATEGORY -> {
                updateViewModel.setChannelUpdate(0)
                updateViewModel.setCategoryUpdate(0)
            }
            ChannelType.WORLD -> updateViewModel.setUpdateWorldChannels(0)
            ChannelType.FAVORITE -> updateViewModel.setUpdateFavorites(0)
            else -> {}
        }
    }

    /**
     * Title order: a calculatedTitle that is not null, empty or a single space wins; otherwise a
     * description that is not null, empty or " " is used, and the channel name is the last
     * fallback. With calculatedTitle " " and description "Morning News" the text is "Morning
     * News". Setting isSelected starts the marquee scroll.
     */
    private fun updateDescription(channel: Channel) {
        val title = if (calculatedTitle?.isEmpty() != false || calculatedTitle == " ") {
            if (channel.desc == null) channel.name else if (channel.desc.isEmpty() || channel.desc == " ") channel.name else channel.desc
        } else {
            calculatedTitle
        }
        setDescriptionPadding(title!!)
        requireView().findViewById<TextView?>(R.id.description)
            ?.setText(title)
        requireView().findViewById<TextView?>(R.id.description)
            ?.isSelected = true
        requireView().findViewById<TextView?>(R.id.channelTitle)?.setText(channel.name)
    }

    /**
     * A null isFavorite counts as not favorite. Each state sets both the pink main icon and the
     * white alternate drawable that CustomImageFilterView uses.
     */
    private fun updateFavorite(channel: Channel) {
        if (channel.isFavorite == null || channel.isFavorite == 0) {
            requireView().findViewById<CustomImageFilterView?>(R.id.favorite)
                ?.setImageResource(R.drawable.player_favorite_icon_pink_outline)
            requireView().findViewById<CustomImageFilterView?>(R.id.favorite)
                ?.altDrawable = ContextCompat.getDrawable(requireContext(),
                R.drawable.player_favorite_icon_outline_white)
        } else {
            requireView().findViewById<CustomImageFilterView?>(R.id.favorite)
                ?.setImageResource(R.drawable.player_favorite_icon_pink)
            requireView().findViewById<CustomImageFilterView?>(R.id.favorite)
                ?.altDrawable = ContextCompat.getDrawable(requireContext(),
                R.drawable.player_favorite_icon_white)
        }
    }

    /**
     * Runs updateNotificationTask on GlobalScope with the chosen channel and the cache address;
     * channel steps pass an empty address.
     */
    private fun updateNotification(selected: Channel, cacheUrl: String?) {
        GlobalScope.launch {
            updateNotificationTask(this@PlayerFragment, selected, cacheUrl)
        }
    }

    /**
     * Maps the status to the visible control: IN_PLAY shows play with the disc spinning, IN_STOP
     * shows pause, and IN_PROGRESS or IN_ERROR hide both and show the two loaders. Most lookups
     * are nullable, so views missing from the layout are skipped.
     */
    private fun updatePlayButton() {
        when (PlayerManager.playerStatus()) {
            PlayerStatus.IN_PLAY -> {
                rotateDisc()
                requireView().findViewById<ImageFilterView?>(R.id.play)?.visibility = View.VISIBLE
                requireView().findViewById<ImageFilterView?>(R.id.pause)?.visibility = View.GONE
                requireView().findViewById<GifImageView?>(R.id.loader)?.visibility = View.INVISIBLE
                requireView().findViewById<GifImageView?>(R.id.bottomLoader)
                    ?.visibility = View.INVISIBLE
            }
            PlayerStatus.IN_STOP -> {
                requireView().findViewById<AppCompatImageView?>(R.id.playerDisc)?.clearAnimation()
                requireView().findViewById<ImageFilterView?>(R.id.play)?.visibility = View.GONE
                requireView().findViewById<ImageFilterView?>(R.id.pause)?.visibility = View.VISIBLE
                requireView().findViewById<GifImageView?>(R.id.loader)?.visibility = View.INVISIBLE
                requireView().findViewById<GifImageView?>(R.id.bottomLoader)
                    ?.visibility = View.INVISIBLE
            }
            PlayerStatus.IN_PROGRESS, PlayerStatus.IN_ERROR -> {
                requireView().findViewById<AppCompatImageView?>(R.id.playerDisc)?.clearAnimation()
                requireView().findViewById<ImageFilterView?>(R.id.play)?.visibility = View.GONE
                requireView().findViewById<ImageFilterView?>(R.id.pause)?.visibility = View.GONE
                requireView().findViewById<GifImageView?>(R.id.loader)?.visibility = View.VISIBLE
                requireView().findViewById<GifImageView?>(R.id.bottomLoader)?.visibility = View.VISIBLE
                requireView().findViewById<GifImageView?>(R.id.loader)?.setGifImageResource(
                    R.drawable.loader_gif_pink)
                requireView().findViewById<GifImageView>(R.id.bottomLoader)
                    .setGifImageResource(R.drawable.loader_gif_no_background)
            }
            else -> {}
        }
    }

    /**
     * Refreshes favorite icon, play state, description and artwork for one channel. A null channel
     * throws at the first step.
     */
    fun updatePlayer(channel: Channel?) {
        updateFavorite(channel!!)
        updatePlayButton()
        updateDescription(channel)
        updateChannelImage(channel)
    }

    /**
     * Follows RecordManager.recordState, which callers have just toggled. When recording, it shows
     * the timer, resets date and startDate to the same value and posts a tick at once; when not,
     * it drops the handler, passes the length to RecordManager and resets the views.
     */
    private fun updateRecordView() {
        if (RecordManager.getInstance().recordState) {
            requireView().findViewById<TextView>(R.id.duration).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.stop).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.record)
                .setImageResource(R.drawable.player_record_stop_icon)
            date = Utils.startDay(Date())
            startDate = Utils.startDay(Date())
            requireView().findViewById<ImageView>(R.id.record).clearAnimation()
            requireView().findViewById<ImageView>(R.id.record)
                .startAnimation(AnimationUtils.loadAnimation(
                    context, R.anim.record))
            recordHandler = Handler()
            recordHandler?.postDelayed(object : Runnable {
                // Each tick advances date by Utils.addSecond and re-posts itself after 1000 ms
                // only while recording is on, so turning recordState off stops the loop after at
                // most one more tick. After 3,725 ticks the difference is 3,725,000 ms, at least
                // 3,600,000, so HH:mm:ss is used.
                override fun run() {
                    if (RecordManager.getInstance().recordState) {
                        date = Utils.addSecond(date)
                        requireView().findViewById<TextView>(R.id.duration).text =
                            if (date?.time?.minus(startDate!!.time)?.div(3600000L)!! >= 1L) Utils
                                .dateFormat("HH:mm:ss",
                                    date) else Utils.dateFormat("mm:ss", date)
                        recordHandler?.postDelayed(this, 1000)
                    }
                }
            }, 0)
        } else {
            recordHandler = null
            if (date != null) {
                val timeRecord: Long = date!!.time - startDate!!.time
                RecordManager.getInstance().setDuration(timeRecord)
            }
            requireView().findViewById<ImageView>(R.id.record)
                .setImageResource(R.drawable.player_record_icon_pink)
            requireView().findViewById<ImageView>(R.id.record).clearAnimation()
            requireView().findViewById<TextView>(R.id.duration).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.stop).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.duration).text = getString(R.string.time_model)
        }
    }

    fun cancelNotification() {
        notificationService?.cancelNotification()
    }

    /**
     * Runs the MotionLayout toward its end state, which setTransitionListener handles as the
     * collapsed player (progress 0).
     */
    fun closePlayer() {
        requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout).transitionToEnd()
    }

    /**
     * Switches back to the default transition, undoing the warning or sleep transitions set by
     * showWarning and the cancel-sleep action.
     */
    fun hidePlayerWarning() {
        requireView().findViewById<SingleViewTouchableMotionLayout?>(R.id.motionLayout)
            ?.setTransition(R.id.transition)
    }

    /**
     * True while the last progress from whiteBackgroundView was 255, including before any callback
     * has arrived.
     */
    fun isPlayerOpen(): Boolean {
        return oldProgress == 255
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    /**
     * Shares "channel name + show title" together with the app's store page, built from the
     * package name. Index 0 opens a Twitter compose intent with the URL-encoded quote; index 1
     * uses the Facebook share dialog only if it can show link content, with the channel image as
     * the preview. Other indices do nothing.
     */
    override fun onButtonClicked(actionSheet: ActionSheet, btnIdx: Int) {
        val quote = "${PlayerManager.channel?.name} $calculatedTitle"
        val url =
            "http://play.google.com/store/apps/details?id=${requireActivity().packageName}"
        when (btnIdx) {
            0 -> {
                val uri =
                    Uri.parse("https://twitter.com/intent/tweet?text=${Uri.encode(quote)}&url=$url")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
            1 -> if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val content = ShareLinkContent.Builder()
                    .setImageUrl(Uri.parse("https://media.radio.example/images/" + PlayerManager.channel?.imagename))
                    .setContentUrl(Uri.parse(url))
                    .setQuote(quote)
                    .build()
                val shareDialog = ShareDialog(activity)
                shareDialog.show(content)
            }
        }
    }

    /**
     * Handles all player buttons by view id in one pass; each branch is independent. The channel
     * is read from PlayerManager at the start, so branches act on the channel that was playing
     * when the click arrived.
     */
    override fun onClick(v: View) {
        val selectedItem = PlayerManager.channel
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Play and pause first end any running recording. pausePlay is called for both IN_PLAY and
        // IN_STOP, so it acts as a toggle here; buffering or error only shows the loaders.
        // Afterwards the lists and notification are refreshed.
        if (v.id == R.id.play) {
            if (recordHandler != null) {
                RecordManager.getInstance().changeRecordState(context)
                updateRecordView()
            }
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PLAY -> {
                    requireView().findViewById<GifImageView>(R.id.loader).visibility = View.INVISIBLE
                    requireView().findViewById<GifImageView>(R.id.bottomLoader).visibility = View.INVISIBLE
                    PlayerManager.pausePlay()
                    RecordManager.getInstance().stopRecord()
                    requireView().findViewById<AppCompatImageView>(R.id.playerDisc).clearAnimation()
                    requireView().findViewById<ImageFilterView>(R.id.play).visibility = View.GONE
                    requireView().findViewById<ImageFilterView>(R.id.pause).visibility = View.VISIBLE
                }
                PlayerStatus.IN_PROGRESS, PlayerStatus.IN_ERROR -> {
                    requireView().findViewById<GifImageView>(R.id.loader).visibility = View.VISIBLE
                    requireView().findViewById<GifImageView>(R.id.bottomLoader).visibility = View.VISIBLE
                    requireView().findViewById<GifImageView>(R.id.loader).setGifImageResource(
                        R.drawable.loader_gif_pink)
                    requireView().findViewById<GifImageView>(R.id.bottomLoader)
                        .setGifImageResource(R.drawable.loader_gif_no_background)
                }
                PlayerStatus.IN_STOP -> {
                    requireView().findViewById<GifImageView>(R.id.loader).visibility = View.INVISIBLE
                    requireView().findViewById<GifImageView>(R.id.bottomLoader).visibility = View.INVISIBLE
                    PlayerManager.pausePlay()
                    requireView().findViewById<ImageFilterView>(R.id.play).visibility = View.VISIBLE
                    requireView().findViewById<ImageFilterView>(R.id.pause).visibility = View.GONE
                    rotateDisc()
                }
                else -> {}
            }
            updateChannels()
            notificationService?.update()
        }
        if (v.id == R.id.pause) {
            if (recordHandler != null) {
                RecordManager.getInstance().changeRecordState(context)
                updateRecordView()
            }
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PLAY -> {
                    requireView().findViewById<GifImageView>(R.id.loader).visibility = View.INVISIBLE
                    requireView().findViewById<GifImageView>(R.id.bottomLoader).visibility = View.INVISIBLE
                    PlayerManager.pausePlay()
                    RecordManager.getInstance().stopRecord()
                    requireView().findViewById<AppCompatImageView>(R.id.playerDisc).clearAnimation()
                    requireView().findViewById<ImageFilterView>(R.id.play).visibility = View.GONE
                    requireView().findViewById<ImageFilterView>(R.id.pause).visibility = View.VISIBLE
                }
                PlayerStatus.IN_PROGRESS, PlayerStatus.IN_ERROR -> {
                    requireView().findViewById<GifImageView>(R.id.loader).visibility = View.VISIBLE
                    requireView().findViewById<GifImageView>(R.id.bottomLoader).visibility = View.VISIBLE
                    requireView().findViewById<GifImageView>(R.id.loader).setGifImageResource(
                        R.drawable.loader_gif_pink)
                    requireView().findViewById<GifImageView>(R.id.bottomLoader)
                        .setGifImageResource(R.drawable.loader_gif_no_background)
                }
                // Differs from the play branch only here: after resuming, the play control is
                // shown for podcasts and left hidden for other content.
                PlayerStatus.IN_STOP -> {
                    requireView().findViewById<GifImageView>(R.id.loader).visibility = View.INVISIBLE
                    requireView().findViewById<GifImageView>(R.id.bottomLoader).visibility = View.INVISIBLE
                    PlayerManager.pausePlay()
                    requireView().findViewById<ImageFilterView>(R.id.pause).visibility = View.GONE
                    if (requireArguments().getBoolean("isPodcast", false)) requireView().findViewById<ImageFilterView>(R.id.play).visibility =
                        View.VISIBLE else requireView().findViewById<ImageFilterView>(
                        R.id.play)
                        .visibility = View.GONE
                    rotateDisc()
                }
                else -> {}
            }
            updateChannels()
            notificationService?.update()
        }
        // Lists of one channel or fewer are ignored. Without the ad-free flag, a due and loaded ad
        // that has not yet been shown is displayed and the step is skipped for this click; if no
        // ad is due or none is loaded, the channel changes and a missing ad starts loading.
        if (v.id == R.id.forward) {
            val channelsCount = channelList?.size
            if (channelsCount!! <= 1) return
            if (PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .getBoolean("isAdsRemoved", false)) {
                forwardChannels(selectedItem!!)
            } else {
                if (Utils.isNeedToShowAd(activity) && isLoadedInterstitial && !isShowInterstitial) {
                    showInterstitial()
                    isShowInterstitial = true
                }
                if (!Utils.isNeedToShowAd(activity) || !isLoadedInterstitial) {
                    forwardChannels(selectedItem!!)
                    if (!isLoadedInterstitial) {
                        loadInterstitial()
                    }
                }
            }
        }
        if (v.id == R.id.backward) {
            val channelsCount = channelList?.size
            if (channelsCount!! <= 1) return
            if (PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .getBoolean("isAdsRemoved", false)) {
                backwardChannels(selectedItem!!)
            } else {
                if (Utils.isNeedToShowAd(activity) && isLoadedInterstitial && !isShowInterstitial) {
                    showInterstitial()
                    isShowInterstitial = true
                }
                if (!Utils.isNeedToShowAd(activity) || !isLoadedInterstitial) {
                    backwardChannels(selectedItem!!)
                    if (!isLoadedInterstitial) {
                        loadInterstitial()
                    }
                }
            }
        }
        // Recording needs storage write permission and a playing stream; in other states the click
        // does nothing. IO and interrupt failures from toggling the record state are printed.
        if (v.id == R.id.record) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                if (PlayerManager.playerStatus() === PlayerStatus.IN_PLAY) {
                    try {
                        RecordManager.getInstance().changeRecordState(context)
                        updateRecordView()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Without permission, a warning dialog explains the need. Its OK button requests
                // permission on first use, requests again while the system still allows a
                // rationale, and otherwise opens the app's settings page, since a further request
                // would not show a prompt. Request code 1 is handled in
                // onRequestPermissionsResult.
                val dialog = Dialog(requireContext(), android.R.style.Theme_Dialog)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.setContentView(R.layout.permission_warning_layout)
                dialog.setCanceledOnTouchOutside(false)
                val textView = dialog.findViewById(R.id.ok) as TextView
                val isFirstPermission = preferences.getBoolean("isFirstPermission", true)
                textView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                        if (isFirstPermission) {
                            requestPermissions(arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE), 1)
                            preferences.edit().putBoolean("isFirstPermission", false).apply()
                        } else {
                            if (shouldShowRequestPermissionRationale(Manifest
                                    .permission.WRITE_EXTERNAL_STORAGE)) {
                                requestPermissions(
                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE), 1)
                            } else {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                val uri: Uri = Uri.fromParts("package", requireContext().packageName, null)
                                intent.data = uri
                                startActivityForResult(intent, 0)
                            }
                        }
                    }
                })
                dialog.show()
            }
        }
        // Toggles isFavorite between 1 and 0 on the playing channel, writes the row back with
        // insertOrReplace, tells FavoritesViewModel, and swaps both drawables to match. A null
        // PlayerManager.channel throws in the else branch.
        if (v.id == R.id.favorite) {
            val favoriteViewModel = ViewModelProviders.of(
                requireActivity()).get(FavoritesViewModel::class.java)
            if (selectedItem?.isFavorite == null || selectedItem.isFavorite == 0) {
                selectedItem?.isFavorite = 1
                DB.sharedInsance().daoSession.channelDao.insertOrReplace(selectedItem)
                favoriteViewModel.setFavorite(true)
                requireView().findViewById<CustomImageFilterView>(R.id.favorite)
                    .setImageResource(R.drawable.player_favorite_icon_pink)
                requireView().findViewById<CustomImageFilterView>(R.id.favorite)
                    ?.altDrawable = ContextCompat.getDrawable(requireContext(),
                    R.drawable.player_favorite_icon_white)
            } else {
                selectedItem.isFavorite = 0
                DB.sharedInsance().daoSession.channelDao.insertOrReplace(selectedItem)
                favoriteViewModel.setFavorite(false)
                requireView().findViewById<CustomImageFilterView>(R.id.favorite)
                    .setImageResource(R.drawable.player_favorite_icon_pink_outline)
                requireView().findViewById<CustomImageFilterView>(R.id.favorite)
                    ?.altDrawable = ContextCompat.getDrawable(requireContext(),
                    R.drawable.player_favorite_icon_outline_white)
            }
            animate(v)
        }
        // Decides from the live stream volume rather than the icon: at zero it moves the bar to
        // lastVolume, otherwise to zero. The icon is set directly here; the stream volume is
        // written only by the progress listener from controlVolume.
        if (v.id == R.id.mute) {
            val manager = requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                requireView().findViewById<VerticalSeekBar>(R.id.volumeSeekBar).setProgress(lastVolume)
                requireView().findViewById<ImageView>(R.id.mute)
                    .setImageResource(R.drawable.mute_icon_pink)
            } else {
                requireView().findViewById<ImageView>(R.id.mute)
                    .setImageResource(R.drawable.mute_icon_x_pink)
                requireView().findViewById<VerticalSeekBar>(R.id.volumeSeekBar).setProgress(0)
            }
        }
        if (v.id == R.id.shareRadio) {
            openActionSheet()
        }
        // Collapses the player only when the MotionLayout is at its start (progress 0); clicks
        // during a transition are ignored.
        if (v.id == R.id.playerBackward) {
            if (requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout).progress
                == 0f) {
                requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout).transitionToEnd()
            }
        }
        // Cancels the sleep timer and plays transition1 to its end. After 500 ms it switches back
        // to the default transition and returns to start; emptyView's callback restarts the disc
        // when its progress reaches 0 and then removes itself, so it fires only once.
        if (v.id == R.id.cancelSleep) {
            SleepManager.sharedInstance().finish(true)
            requireView().findViewById<AppCompatImageView>(R.id.playerDisc).clearAnimation()
            requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout)
                .setTransition(
                R.id.transition1)
            requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout).transitionToEnd()
            Handler().postDelayed(object: Runnable
            {
                override fun run() {
                    requireView().findViewById<SingleViewTouchableMotionLayout?>(R.id.motionLayout)
                        ?.setTransition(R.id.transition)
                    requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout).transitionToStart()
                }
            }, 500)
            requireView().findViewById<CustomView>(R.id.emptyView)
                .setCallback { progress: Int ->
                    if (progress == 0) {
                        rotateDisc()
                        requireView().findViewById<CustomView>(R.id.emptyView).setCallback(null)
                    }
                }
        }
    }

    /**
     * Needs a HomeActivity host: it marks the channel position, takes the notification service for
     * later updates and starts the position loop before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.hideKeyboard(requireActivity())
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
        val homeActivity = activity as HomeActivity
        homeActivity.setChannelsPosition(true)
        notificationService = homeActivity.notificationService
        setPlayerPosition()
    }

    /**
     * Swallows the back button so the player dialog is only closed through its own controls.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {}
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    /**
     * Hands the artwork to the bottom player for COUNTRY, WORLD and FAVORITE lists, then undoes
     * registrations from onViewCreated: the settings observer, podcast ticks, any recording, and
     * the podcast duration callback. The observer unregister needs onViewCreated to have run,
     * because of the !! on the field.
     */
    override fun onDestroy() {
        super.onDestroy()
        val bottomPlayerViewModel = ViewModelProviders.of(requireActivity()).get(
            BottomPlayerViewModel::class.java)
        if (PlayerManager.channelType === ChannelType.COUNTRY || PlayerManager.channelType === ChannelType.WORLD || PlayerManager.channelType === ChannelType.FAVORITE) if (currentShowUrl == null) bottomPlayerViewModel.setHomeBottomPlayer(
            currentCacheUrl
        ) else bottomPlayerViewModel.setHomeBottomPlayer(currentShowUrl)
        activity?.applicationContext?.contentResolver
            ?.unregisterContentObserver(settingsContentObserver!!)
        allowChannelsClick()
        if (podcastDurationHandler != null) if (podcastDurationHandler != null) podcastDurationHandler!!
            .removeCallbacksAndMessages(null)
        if (recordHandler != null) {
            stopRecord()
        }
        PlayerManager.setPodcastDurationInterface(null)
        // The view is usually gone by now
        view?.findViewById<View>(R.id.sleepRelativeLayout)?.visibility = View.GONE
    }

    /**
     * Dismissal of the share sheet needs no handling.
     */
    override fun onDismiss(actionSheet: ActionSheet, byUserAction: Boolean) {}

    /**
     * Podcast durations arrive through the callback set in showPodcastSeekBar instead of this
     * method.
     */
    override fun onDuration(milliseconds: Long) {}

    /**
     * Called by RecordManager when a recording ends; it opens the dialog for naming and saving it.
     */
    override fun onFinishRecord() {
        RecordSaveDialogFragment().show(parentFragmentManager, "RecordTitle")
    }

    /**
     * Updates the sleep counter text with the remaining minutes as the sleep timer ticks.
     */
    fun onMinuteChange(minute: Int) {
        requireView().findViewById<TextView>(R.id.sleepCounter).text =
            getString(R.string.sleep_counter, minute)
    }

    /**
     * Pairs with the registration in onResume, so channel-change broadcasts are only handled while
     * the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(notificationChangeReceiver)
    }

    /**
     * Handles request code 1 from the record permission dialog. If write access is now granted and
     * a stream is playing, recording starts at once, so the user need not tap record again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
                if (PlayerManager.playerStatus() === PlayerStatus.IN_PLAY) {
                    try {
                        RecordManager.getInstance().changeRecordState(context)
                        updateRecordView()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            notificationChangeReceiver,
            IntentFilter(NotificationService.NOTIFICAITON_CHANGE)
        )
    }

    /**
     * Order matters: status and transition listeners are set before the channel is resolved, the
     * channel falls back to PlayerManager's when the "id" argument is 0 or missing from the
     * database, and channelList is filled before ads and click listeners can trigger channel
     * steps. A null result from both sources throws.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val id = requireArguments().getLong("id", 0)
        val isFavorite = requireArguments().getBoolean("isFavorite", false)
        showPodcastSeekBar()
        showPlayerStatus()
        setTransitionListener()
        requireView().findViewById<TextView>(R.id.duration).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.stop).visibility = View.INVISIBLE
        var selectedChannel: Channel? = DB.sharedInsance().daoSession.channelDao.load(id)
        if (selectedChannel == null) selectedChannel = PlayerManager.channel
        initialDescriptionPadding(selectedChannel!!)
        updatePlayer(selectedChannel)
        RecordManager.getInstance().setRecordManagerInterface(this)
        initChannelList(selectedChannel, isFavorite)
        loadInterstitial()
        setPlayerInterface()
        setOnClickListener()
        controlVolume()
        updateNotification(selectedChannel, currentShowUrl)
        // Observing Settings.System with descendants included lets hardware volume key changes
        // update the bar; the observer is removed in onDestroy.
        settingsContentObserver = SettingsContentObserver(Handler())
        activity?.applicationContext?.contentResolver
            ?.registerContentObserver(
                Settings.System.CONTENT_URI, true,
                settingsContentObserver!!)
        showPlayerSleepTimeIfNeed()
        if (!PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("isAdsRemoved", false)) loadBanner()
    }

    /**
     * Expands the player again and refreshes everything from the arguments, rebuilding channelList
     * since favorites or category may have changed while it was collapsed. It resolves the channel
     * as onViewCreated does and refreshes the notification, lists and sleep notice.
     */
    fun openPlayer() {
        Utils.hideKeyboard(requireActivity())
        requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout).transitionToStart()
        val id = requireArguments().getLong("id", 0)
        val isFavorite = requireArguments().getBoolean("isFavorite", false)
        var selectedChannel: Channel? = DB.sharedInsance().daoSession.channelDao.load(id)
        if (selectedChannel == null) selectedChannel = PlayerManager.channel
        initChannelList(selectedChannel, isFavorite)
        updateFavorite(selectedChannel!!)
        showPlayerStatus()
        updateDescription(selectedChannel)
        updateChannelImage(selectedChannel)
        initialDescriptionPadding(selectedChannel)
        updateNotification(selectedChannel, currentShowUrl)
        updateChannels()
        showPlayerSleepTimeIfNeed()
    }

    fun removeAds() {
        requireView().findViewById<FrameLayout>(R.id.channelPlayerAdContainer)
            .visibility = View.GONE
    }

    /**
     * Shows the network message only when offline, hiding the cancel-sleep control. It then plays
     * transition1 back to start, and sleepEmptyView's callback switches to warningTransition and
     * restarts the disc once progress reaches 0, removing itself after one use.
     */
    fun showWarning() {
        if (!Utils.isNetworkAvailable(context)) {
            requireView().findViewById<View>(R.id.sleepRelativeLayout).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.cancelSleep).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.sleepCounter).text =
                getString(R.string.network_connection)
        }
        requireView().findViewById<AppCompatImageView>(R.id.playerDisc).clearAnimation()
        requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout)
            .setTransition(R.id.transition1)
        requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout).transitionToStart()
        requireView().findViewById<CustomView>(R.id.sleepEmptyView)
            .setCallback { progress: Int ->
                if (progress == 0) {
                    requireView().findViewById<SingleViewTouchableMotionLayout>(R.id.motionLayout)
                        .setTransition(
                        R.id.warningTransition)
                    rotateDisc()
                    requireView().findViewById<CustomView>(R.id.sleepEmptyView).setCallback(null)
                }
            }
    }

    /**
     * Puts the controls in their stopped look (pause shown, loaders hidden, disc still) and
     * refreshes the notification, without calling PlayerManager.
     */
    fun stopPlayer() {
        requireView().findViewById<AppCompatImageView>(R.id.playerDisc).clearAnimation()
        notificationService?.update()
        requireView().findViewById<AppCompatImageView?>(R.id.playerDisc)?.clearAnimation()
        requireView().findViewById<ImageFilterView?>(R.id.play)?.visibility = View.GONE
        requireView().findViewById<ImageFilterView?>(R.id.pause)?.visibility = View.VISIBLE
        requireView().findViewById<GifImageView?>(R.id.loader)?.visibility = View.INVISIBLE
        requireView().findViewById<GifImageView?>(R.id.bottomLoader)?.visibility = View.INVISIBLE
    }

    /**
     * Runs on every change under Settings.System, not only volume changes. It resyncs the bar's
     * range and position, remembers a non-zero volume for unmute, and swaps the mute icon. It runs
     * on the handler given in onViewCreated.
     */
    inner class SettingsContentObserver(handler: Handler?) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val manager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            requireView().findViewById<VerticalSeekBar>(R.id.volumeSeekBar)
                .maxValue = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            requireView().findViewById<VerticalSeekBar>(R.id.volumeSeekBar)
                .setProgress(manager.getStreamVolume(AudioManager.STREAM_MUSIC))
            if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) lastVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) requireView().findViewById<ImageView>(
                R.id.mute
            ).setImageResource(R.drawable.mute_icon_x_pink) else requireView().findViewById<ImageView>(
                R.id.mute
            ).setImageResource(R.drawable.mute_icon_pink)
        }
    }
}

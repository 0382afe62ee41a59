/*
 * Shows a full-screen dialog with the channels of one subcategory or podcast. Channels are read
 * from the local database by priority; when none are stored, they are fetched through
 * Synchronisation behind a shimmer placeholder. A tap on a channel may first show an ad, with
 * interstitial and rewarded ads taking turns; the ad's close callback replays the tap through
 * startPlayerAfterAd into onClick. onClick records the choice in PlayerManager, notifies
 * UpdateViewModel, and opens or reuses the PlayerFragment in playerContainer. A sleep-timer or
 * no-network banner can push the list down, and the list's bottom constraint depends on whether
 * that player fragment exists. subcategoryId and isPodcast are only set in onViewCreated, so the
 * methods that force-unwrap them depend on it having run.
 */
package com.app.radio.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.adapters.ChannelsAdapter
import com.app.radio.adapters.ShimmerAdapter
import com.app.radio.enums.ChannelType
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager
import com.app.radio.manager.SleepManager
import com.app.radio.models.CategoryDao
import com.app.radio.models.Channel
import com.app.radio.models.ChannelDao
import com.app.radio.models.PodcastCategoryDao
import com.app.radio.services.NotificationService
import com.app.radio.sharing.Constant
import com.app.radio.sync.DB
import com.app.radio.sync.Synchronisation
import com.app.radio.ui.hiddensearchwithrecyclerview.HiddenSearchWithRecyclerView
import com.app.radio.ui.swipebacklayout.SwipeBackLayout
import com.app.radio.utils.ItemOffsetDecoration
import com.app.radio.utils.Utils.convertDpToPixel
import com.app.radio.utils.Utils.getTextWidth
import com.app.radio.utils.Utils.hideFragmentKeyboard
import com.app.radio.utils.Utils.isNeedToShowAd
import com.app.radio.utils.Utils.isNetworkAvailable
import com.app.radio.utils.Utils.saveInterstitialTime
import com.app.radio.viewmodels.BottomPlayerViewModel
import com.app.radio.viewmodels.UpdateViewModel
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import kotlinx.android.synthetic.main.fragment_channels.*
import java.util.ArrayList
import java.util.Locale

class ChannelsFragment : DialogFragment(), Synchronisation.SynchronizationChannelInterface,
    HiddenSearchWithRecyclerView.SearchViewInterface,
    PlayerManager.ChannelsStatusInterface, ChannelsAdapter.RecycleViewClickListener {

    /**
     * Read from the arguments in onViewCreated, with 0 as the default. Every channel query filters
     * on it as Cat_id, and startPlayer passes it on to the player.
     */
    private var subcategoryId: Long? = null
    /**
     * Set in onViewCreated from IS_PODCAST. It chooses the podcast or category branch for the
     * title, sync, the complete callback and onDestroy, all of which force-unwrap it.
     */
    private var isPodcast: Boolean? = null
    /**
     * Built on the first initAdapter call and kept afterwards, so later loads and searches only
     * replace its data.
     */
    private var channelsAdapter: ChannelsAdapter? = null
    /**
     * Taken from the host in onCreate, which casts the activity to HomeActivity.
     */
    private var notificationService: NotificationService? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedVideoAd? = null
    /**
     * Chooses the ad showAd uses next: true means the interstitial. Closing an interstitial sets
     * it to false and closing a rewarded ad sets it back to true, so the two ads take turns.
     */
    private var isShowInterstitialAd = true
    /**
     * Set by either ad's load callback and cleared when either ad is closed. showAd does not read
     * it.
     */
    private var isLoadedAd = false

    /**
     * Shows and starts the placeholder list while channels are being synchronised. complete hides
     * and stops it again.
     */
    private fun animateShimmer() {
        channelsShimmerViewContainer.visibility = View.VISIBLE
        channelsShimmerRecyclerView.layoutManager = LinearLayoutManager(context)
        channelsShimmerRecyclerView.adapter = ShimmerAdapter()
        channelsShimmerViewContainer.startShimmerAnimation()
    }

    /**
     * Reuses the existing adapter or creates one, then gives it the list and this click listener.
     * For a non-favourite list with the player started, it scrolls to the row whose id matches
     * PlayerManager.channel. Example: the current channel is at index 5, so the list scrolls to
     * position 5. If no row matches, the list stays where it is.
     */
    private fun initAdapter(channels: List<Channel>) {
        channelsAdapter = channelsAdapter ?: ChannelsAdapter(context)
        channelsAdapter?.apply {
            setChannels(channels)
            setRecycleViewClickListener(this@ChannelsFragment)
        }

        if (PlayerManager.channelType != null && PlayerManager.channelType != ChannelType.FAVORITE) {
            if (PlayerManager.started != null && PlayerManager.started!!) {
                for (i in channels.indices) {
                    // PlayerManager.channel is force-unwrapped, so this needs a channel to be set
                    // whenever started is true.
                    if (channels[i].id == PlayerManager.channel!!.id) {
                        channelsRecyclerView.scrollToPosition(i)
                        break
                    }
                }
            }
        }
    }

    /**
     * Sets up the list with 2 dp item spacing, a vertical linear layout and the adapter. Called
     * from onViewCreated when channels are already stored, and from complete after a sync.
     */
    private fun initRecyclerView(channels: List<Channel>) {
        channelsRecyclerView.setHasFixedSize(true)
        channelsRecyclerView.addItemDecoration(
            ItemOffsetDecoration(
                convertDpToPixel(
                    requireContext(),
                    2
                )
            )
        )
        channelsRecyclerView.layoutManager = LinearLayoutManager(context)
        initAdapter(channels)
        channelsRecyclerView.adapter = channelsAdapter
    }

    /**
     * Creates the interstitial and starts loading it with a G maximum content rating extra. This
     * listener only marks the load. setInterstitialListener replaces it before the ad is shown.
     */
    private fun loadInterstitial(){
        interstitialAd = InterstitialAd(context)
        interstitialAd?.adUnitId = Constant.INTERSTITIAL
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        interstitialAd?.apply {
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    isLoadedAd = true
                }
            }
        }
        interstitialAd?.loadAd(adRequest)
    }

    /**
     * Gets the shared rewarded video instance and starts loading it with the same rating extra. As
     * with the interstitial, this listener only reacts to the load, and setRewardedListener
     * replaces it later.
     */
    private fun loadRewarded(){
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context)
        rewardedAd?.userId = "userId"
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        rewardedAd?.apply {
            rewardedVideoAdListener = object : RewardedVideoAdListener{
                override fun onRewardedVideoAdClosed() {
                }

                override fun onRewarded(p0: RewardItem?) {
                }

                override fun onRewardedVideoAdLeftApplication() {
                }

                override fun onRewardedVideoAdFailedToLoad(p0: Int) {
                }

                override fun onRewardedVideoAdLoaded() {
                    isLoadedAd = true
                }

                override fun onRewardedVideoAdOpened() {
                }

                override fun onRewardedVideoStarted() {
                }

                override fun onRewardedVideoCompleted() {
                }

            }
        }
        rewardedAd?.loadAd(Constant.REWARDED, adRequest)
    }

    /**
     * Rebuilds the list's constraints: top under the title and full width. The bottom has four
     * cases: player plus banner goes to channelsSleepTopGuideline; player only goes to
     * channelsTopGuideline; banner only goes to channelsBottomGuideline1; neither goes to the
     * parent bottom.
     */
    private fun positionRecyclerView(isSleepTime: Boolean) {
        val set = ConstraintSet()
        set.clone(channelsMotionLayout)
        set.connect(hiddenSearchWithRecyclerView.id, ConstraintSet.TOP, channelsTitle.id, ConstraintSet.BOTTOM)
        set.connect(hiddenSearchWithRecyclerView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(hiddenSearchWithRecyclerView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        // The lookup goes through the activity's fragment manager, so a player hosted outside this
        // dialog still counts as open.
        val fragment =
            activity?.supportFragmentManager?.findFragmentById(R.id.playerContainer) as PlayerFragment?
        if (fragment != null) {
            if (isSleepTime) {
                set.connect(
                    hiddenSearchWithRecyclerView.id,
                    ConstraintSet.BOTTOM,
                    channelsSleepTopGuideline.id,
                    ConstraintSet.BOTTOM
                )
            } else {
                set.connect(
                    hiddenSearchWithRecyclerView.id,
                    ConstraintSet.BOTTOM,
                    channelsTopGuideline.id,
                    ConstraintSet.BOTTOM
                )
            }
        } else {
            if (isSleepTime) {
                set.connect(
                    hiddenSearchWithRecyclerView.id,
                    ConstraintSet.BOTTOM,
                    channelsBottomGuideline1.id,
                    ConstraintSet.BOTTOM
                )
            } else {
                set.connect(
                    hiddenSearchWithRecyclerView.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
            }
        }
        set.applyTo(channelsMotionLayout)
    }

    /**
     * Looks up the row with subcategoryId in the podcast or category table. Podcasts show the
     * row's name and categories show its identifier. If no row is found, the title keeps its
     * layout text.
     */
    private fun setChannelsTitle() {
        if (isPodcast!!) {
            val subcategories = DB.sharedInsance().daoSession.podcastCategoryDao.queryBuilder()
                .where(PodcastCategoryDao.Properties.Id.eq(subcategoryId)).list()
            if (subcategories.size > 0) {
                channelsTitle.text = subcategories[0].name
            }
        } else {
            val subcategories = DB.sharedInsance().daoSession.categoryDao.queryBuilder()
                .where(CategoryDao.Properties.Id.eq(subcategoryId)).list()
            if (subcategories.size > 0) {
                channelsTitle.text = subcategories[0].identifier
            }
        }
    }

    /**
     * Waits for the first pre-draw, when widths have been measured, and removes itself so it runs
     * only once. If the text is wider than the title minus twice the close button's width, both
     * sides get padding of the button width plus 3 dp. Example: title 300 px and button 40 px give
     * a limit of 220; 250 px of text gets 40 px plus 3 dp on each side.
     */
    private fun setDescriptionPadding(closeChannels: ImageView, channelsTitle: TextView) {
        closeChannels.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                closeChannels.viewTreeObserver.removeOnPreDrawListener(this)
                    if (getTextWidth(channelsTitle.paint, channelsTitle.text.toString()) > channelsTitle.width - closeChannels.measuredWidth * 2) {
                        channelsTitle.setPadding(
                            closeChannels.measuredWidth + convertDpToPixel(
                                context,
                                3
                            ), 0, closeChannels.measuredWidth + convertDpToPixel(context, 3), 0
                        )
                    } else {
                        channelsTitle.setPadding(0, 0, 0, 0)
                    }
                // Returning true lets the current frame draw.
                return true
            }
        })
    }

    /**
     * Rebinds the interstitial listener so its close callback carries this tap's channel, the
     * channel that was playing, and the position. On close it makes the rewarded ad next and
     * reloads it, saves the ad time, then resumes the tap.
     */
    private fun setInterstitialListener(channel: Channel, playerChannel: Channel?, position: Int) {
        interstitialAd?.apply {
            adListener = object : AdListener() {
                // Keeps the load handler as well, because this listener replaces the one set in
                // loadInterstitial.
                override fun onAdClosed() {
                    isShowInterstitialAd = false
                    isLoadedAd = false
                    val extras = Bundle()
                    extras.putString("max_ad_content_rating", "G")
                    val adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                    if (rewardedAd != null) {
                        rewardedAd?.loadAd(Constant.REWARDED, adRequest)
                    }
                    saveInterstitialTime(context)
                    startPlayerAfterAd(channel, playerChannel, position, true)
                }

                override fun onAdLoaded() {
                    isLoadedAd = true
                }
            }
        }
    }

    /**
     * The cancel button stops the sleep timer through SleepManager. It then hides this dialog's
     * banner and the player's warning, so both screens agree.
     */
    private fun setOnClickListener() {
        closeChannels.setOnClickListener { closeChannels() }
        cancelSleep.setOnClickListener {
            SleepManager.sharedInstance().finish(true)
            hideWarning()
            val player = parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?
            player?.hidePlayerWarning()
        }
    }

    /**
     * Mirrors setInterstitialListener for the rewarded ad. Closing it makes the interstitial next,
     * reloads the interstitial, saves the ad time and resumes the tap.
     */
    private fun setRewardedListener(channel: Channel, playerChannel: Channel?, position: Int) {
        rewardedAd?.apply {
            rewardedVideoAdListener = object : RewardedVideoAdListener{
                override fun onRewardedVideoAdClosed() {
                    isLoadedAd = false
                    isShowInterstitialAd = true
                    val extras = Bundle()
                    extras.putString("max_ad_content_rating", "G")
                    val adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                    if (interstitialAd != null) {
                        interstitialAd?.loadAd(adRequest)
                    }
                    saveInterstitialTime(context)
                    startPlayerAfterAd(channel, playerChannel, position, true)
                }

                override fun onRewarded(p0: RewardItem?) {
                }

                override fun onRewardedVideoAdLeftApplication() {
                }

                override fun onRewardedVideoAdFailedToLoad(p0: Int) {
                }

                override fun onRewardedVideoAdLoaded() {
                    isLoadedAd = true
                }

                override fun onRewardedVideoAdOpened() {
                }

                override fun onRewardedVideoStarted() {
                }

                override fun onRewardedVideoCompleted() {
                }

            }
        }
    }

    /**
     * Dismisses only when a swipe finishes at its end; partial swipes that snap back do nothing.
     */
    private fun setSwipeBackListener() {
        channelsSwipeBackLayout.setSwipeBackListener(object : SwipeBackLayout.OnSwipeBackListener {
            override fun onViewPositionChanged(
                mView: View,
                swipeBackFraction: Float,
                swipeBackFactor: Float
            ) {
            }

            override fun onViewSwipeFinished(mView: View, isEnd: Boolean) {
                if (isEnd) {
                    dismiss()
                }
            }
        })
    }

    /**
     * Returns whether the due ad was already loaded and is now being shown. The listener is
     * rebound first, so a close callback plays this channel. The playing channel is captured
     * before the ad pauses anything. If the ad is not loaded, a load is started for it and false
     * is returned.
     */
    private fun showAd(channel: Channel, position: Int): Boolean {
        // The notification is cancelled on every call, including calls where no ad ends up being
        // shown.
        notificationService?.cancelNotification()
        val playerChannel = PlayerManager.channel
        if (isShowInterstitialAd) {
            setInterstitialListener(channel, playerChannel, position)
        } else {
            setRewardedListener(channel, playerChannel, position)
        }
        // isLoadedAd is shared by both ad types, so the ad due next is asked whether it has loaded.
        val isDueAdLoaded = if (isShowInterstitialAd) interstitialAd?.isLoaded == true else rewardedAd?.isLoaded == true
        if (isDueAdLoaded) {
            hideFragmentKeyboard(requireActivity(), hiddenSearchWithRecyclerView.searchBarSearchView)
            // Only a playing or buffering player is paused and its notification refreshed. Other
            // statuses are left as they are.
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PROGRESS, PlayerStatus.IN_PLAY->
                {
                    PlayerManager.pausePlay()
                    notificationService?.update()
                }
            }

            if (isShowInterstitialAd) {
                interstitialAd?.show()
            } else {
                rewardedAd?.show()
            }

        } else {
            // Starting a load here means a later tap can find this ad ready.
            val extras = Bundle()
            extras.putString("max_ad_content_rating", "G")
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
            if (isShowInterstitialAd) {
                interstitialAd?.loadAd(adRequest)
            } else {
                rewardedAd?.loadAd(Constant.REWARDED, adRequest)
            }
        }
        return isDueAdLoaded
    }

    /**
     * Packs the channel, podcast, list type and current subcategory into the player arguments. If
     * playerContainer exists and is empty, a new PlayerFragment is added with slide animations.
     * Otherwise the fragment already in playerContainer gets the new arguments and openPlayer is
     * called on it.
     */
    private fun startPlayer(channelId: Long, channelType: String, podcastId: Long) {
        val args = Bundle()
        args.putLong(CHANNEL_ID, channelId)
        args.putLong(PODCAST_ID, podcastId)
        args.putBoolean(IS_PODCAST, isPodcast!!)
        args.putLong(SUBCATEGORY_ID, subcategoryId!!)
        args.putString(
            CHANNELS_TYPE,
            channelType
        )
        val container = activity?.findViewById<FrameLayout>(R.id.playerContainer)
        if (container != null && container.childCount == 0) {
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_top_start_fragment,
                    R.anim.slide_top_end_fragment
                )
                .replace(R.id.playerContainer, PlayerFragment().apply {
                    arguments = args
                }).commit()
        } else {
            (parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment).apply {
                arguments = args
                openPlayer()
            }
        }
    }

    /**
     * Runs from both ads' close callbacks with isLoadAd true. If the player started and is playing
     * or buffering, the same channel as before the ad is paused with pausePlay, and a different
     * channel is started. If the player never started, it is started. Either way the tap then
     * finishes through onClick.
     */
    private fun startPlayerAfterAd(
        channel: Channel,
        playerChannel: Channel?,
        position: Int,
        isLoadAd: Boolean
    ) {
        if (PlayerManager.started!!) {
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PLAY, PlayerStatus.IN_PROGRESS-> {
                    if (isLoadAd) {
                        if (channel.id == playerChannel?.id) {
                            PlayerManager.pausePlay()
                        } else {
                            PlayerManager.start()
                        }
                    } else {
                        PlayerManager.pausePlay()
                    }
                }
            }
        } else {
            PlayerManager.start()
        }
        onClick(position, channel)
    }

    /**
     * Reads the subcategory's whole list again on every call, then keeps channels whose name
     * contains the query, ignoring case, in the default locale. Example: "ROCK" keeps "Classic
     * Rock". An empty query restores the full list, while a non-empty query drops channels with a
     * null name.
     */
    private fun updateChannelsFromQuery(query: String) {
        var channels = DB.sharedInsance().daoSession.channelDao.queryBuilder()
            .where(ChannelDao.Properties.Cat_id.eq(subcategoryId))
            .orderAsc(ChannelDao.Properties.Priority).list()

        val filteredChannels: MutableList<Channel> = ArrayList()
        if (query.isNotEmpty()) {
            for (channel in channels) {
                if (channel.name != null && channel.name.toLowerCase(Locale.getDefault())
                        .contains(query.toLowerCase(Locale.getDefault()))
                ) {
                    filteredChannels.add(channel)
                }
            }
            channels = filteredChannels
        }

        channelsAdapter?.setChannels(channels)
        channelsAdapter?.notifyDataSetChanged()
    }

    /**
     * Asks the screen for the current PlayerManager.channelType to refresh at this position.
     * Category lists then also push a category update. Podcast lists refresh SubcategoriesFragment
     * and the podcast.
     */
    private fun updateRootChannels(position: Int) {
        val model = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
        when (PlayerManager.channelType) {
            ChannelType.WORLD -> model.setUpdateWorldChannels(position)
            ChannelType.COUNTRY -> {
                val fragment: SubcategoriesFragment? =
                    parentFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?
                fragment?.onUpdate()
            }
            ChannelType.FAVORITE -> model.setUpdateFavorites(position)
            ChannelType.CATEGORY -> model.setCategoryUpdate(position)
            else -> {
            }
        }
        // The podcast id argument defaults to 0, and 0 means this dialog lists category channels.
        val podcastId = requireArguments().getLong(PODCAST_ID, 0)
        if (podcastId == 0L) {
            model.setCategoryUpdate(position)
        } else {
            val fragment: SubcategoriesFragment? =
                parentFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?
            fragment?.onUpdate()
            model.setUpdatePodcasts(podcastId)
        }
    }

    /**
     * Slides the whole layout down by its own height over 500 ms, then dismisses. The close icon
     * and the back key both come here.
     */
    fun closeChannels() {
        val animator = ObjectAnimator.ofFloat(
            channelsSwipeBackLayout,
            "translationY",
            channelsSwipeBackLayout.height.toFloat()
        )
        animator.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(p0: Animator?) {
            }

            // Android also calls onAnimationEnd after a cancel, so a cancelled slide still
            // dismisses.
            override fun onAnimationEnd(p0: Animator?) {
                dismiss()
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }

        })
        animator.duration = 500
        animator.start()
    }

    /**
     * Synchronisation callback. For podcasts, obj must be an ArrayList of channels; it is stored
     * with insertOrReplace and then shown. For categories, the list is read back from the database
     * ordered by priority. The placeholder is then hidden and stopped.
     */
    override fun complete(obj: Any?) {
        val channels: MutableList<Channel>?
        val channelDao = DB.sharedInsance().daoSession.channelDao
        if (isPodcast!!) {
            channels = obj as ArrayList<Channel>
            channelDao.insertOrReplaceInTx(channels)
        } else {
            channels = channelDao.queryBuilder()
                .where(ChannelDao.Properties.Cat_id.eq(subcategoryId))
                .orderAsc(ChannelDao.Properties.Priority).list()
        }
        initRecyclerView(channels!!)
        channelsShimmerViewContainer.visibility = View.GONE
        channelsShimmerViewContainer.stopShimmerAnimation()
    }

    /**
     * Search view callback; every change of text re-filters through updateChannelsFromQuery.
     */
    override fun filter(value: String) {
        updateChannelsFromQuery(value)
    }

    /**
     * Puts the list bottom back to the no-banner constraint and hides the banner. It then animates
     * the list and empty view back to zero offset over 300 ms, undoing showWarning.
     */
    fun hideWarning() {
        positionRecyclerView(false)
        sleepRelativeLayout.visibility = View.GONE
        val animator = ObjectAnimator.ofFloat(hiddenSearchWithRecyclerView, "translationY", 0F)
        animator.duration = 300
        animator.start()
        val animatorEmpty = ObjectAnimator.ofFloat(emptyView, "translationY", 0F)
        animatorEmpty.duration = 300
        animatorEmpty.start()
    }

    /**
     * Adapter callback. An ad is only tried when Utils says one is due, and channel must then be
     * non-null. It returns showAd's result, or false when no ad is due.
     */
    override fun isShowAd(channel: Channel?, position: Int): Boolean {
        return if (isNeedToShowAd(activity)){
            showAd(channel!!, position)
        } else
            false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window exists by this point, so its enter and exit animation can be set here.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    /**
     * Writes the tapped channel into PlayerManager. It notifies the view model for the list type
     * that was active before the tap, then switches the type to CATEGORY or PODCAST. That order
     * lets the list that lost the player redraw as well as this one. Finally it closes search,
     * starts the player and hides the banner.
     */
    override fun onClick(position: Int?, item: Any?) {
        val channel = item as Channel?
        val podcastId = requireArguments().getLong(PODCAST_ID, 0)
        var channelType: String
        PlayerManager.subcategoryId = subcategoryId!!
        PlayerManager.channel = channel
        val model = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
        // channelType is read before it is overwritten below, so this refreshes the previously
        // active list.
        if (PlayerManager.channelType != null) {
            when (PlayerManager.channelType) {
                ChannelType.WORLD -> model.setUpdateWorldChannels(position!!)
                ChannelType.COUNTRY -> model.setUpdateCountryChannels(position!!)
                ChannelType.FAVORITE -> model.setUpdateFavorites(position!!)
                ChannelType.PODCAST -> model.setUpdatePodcasts(podcastId)
                ChannelType.CATEGORY -> {
                    PlayerManager.categoryId = -1L
                    model.setCategoryUpdate(position!!)
                }
                else -> {
                }
            }
        }
        if (podcastId == 0L) {
            // Bundle.getLong returns 0 when the key is absent.
            val categoryId = requireArguments().getLong("categoryId")
            PlayerManager.categoryId = categoryId
            PlayerManager.channelType = ChannelType.CATEGORY
            model.setCategoryUpdate(position!!)
            channelType = ChannelType.CATEGORY.name
        } else {
            model.setUpdatePodcasts(podcastId)
            model.setChannelUpdate(position!!)
            PlayerManager.channelType = ChannelType.PODCAST
            PlayerManager.categoryId = podcastId
            channelType = ChannelType.PODCAST.name
        }
        hiddenSearchWithRecyclerView.closeSearch()
        startPlayer(channel!!.id, channelType, podcastId)
        sleepRelativeLayout.visibility = View.GONE
    }

    /**
     * setStyle has to come before the dialog is created in onCreateDialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
        notificationService = (activity as HomeActivity).notificationService
    }

    /**
     * Overrides back so it runs the slide-out in closeChannels instead of dismissing at once.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = object : Dialog(requireActivity(),
            theme
        ) {
            override fun onBackPressed() {
                closeChannels()
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_channels, container, false)
    }

    /**
     * Hands control back to the screen underneath. Podcast lists restore SubcategoriesFragment's
     * sleep banner and clicks, and its network warning when offline. Category lists set
     * setCategoryOpenChannels(true) and ask HomeActivity for the same banners. For WORLD, COUNTRY,
     * FAVORITE or CATEGORY, the home bottom player is refreshed with an empty string.
     */
    override fun onDestroy() {
        super.onDestroy()
        val model = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
        if (isPodcast!!) {
            val fragment: SubcategoriesFragment? =
                parentFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?
            fragment?.showSleepTimeIfNeed()
            fragment?.allowSubcategoriesClick()
            if (!isNetworkAvailable(requireActivity())) {
                fragment?.showNetworkWarning()
            }
        } else {
            model.setCategoryOpenChannels(true)
            (requireActivity() as HomeActivity).apply {
                showSleepTimeIfNeed()
                if (!isNetworkAvailable(context)){
                    showNetworkWarning()
                }
            }
        }
        if (PlayerManager.channelType != null) {
            if (PlayerManager.channelType == ChannelType.WORLD || PlayerManager.channelType == ChannelType.COUNTRY || PlayerManager.channelType == ChannelType.FAVORITE) {
                val bottomPlayerViewModel =
                    ViewModelProviders.of(requireActivity()).get(BottomPlayerViewModel::class.java)
                bottomPlayerViewModel.setHomeBottomPlayer("")
            }

            if (PlayerManager.channelType == ChannelType.CATEGORY) {
                val bottomPlayerViewModel =
                    ViewModelProviders.of(requireActivity()).get(BottomPlayerViewModel::class.java)
                bottomPlayerViewModel.setHomeBottomPlayer("")
            }
        }
    }

    /**
     * Writes the given minute count into the banner through the sleep_counter string.
     */
    fun onMinuteChange(minute: Int) {
        sleepCounter.text = getString(R.string.sleep_counter, minute)
    }

    /**
     * PlayerManager status callback; rebinds every row so the play state shown matches the player.
     */
    override fun onUpdate() {
        channelsAdapter?.notifyDataSetChanged()
    }

    /**
     * Runs the setup in order: listeners, ad loads, then the arguments that the query, title and
     * sync need. With no stored channels and network available, it shows the placeholder and syncs
     * with this fragment as callback. With no stored channels while offline, the list stays empty
     * and the network banner appears.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hiddenSearchWithRecyclerView.setSearchViewInterface(this)
        setSwipeBackListener()
        loadInterstitial()
        loadRewarded()
        setOnClickListener()
        PlayerManager.setChannelsStatusInterface(this)
        subcategoryId = requireArguments().getLong(SUBCATEGORY_ID, 0)
        isPodcast = requireArguments().getBoolean(IS_PODCAST, false)
        val channels = DB.sharedInsance().daoSession.channelDao.queryBuilder()
            .where(ChannelDao.Properties.Cat_id.eq(subcategoryId))
            .orderAsc(ChannelDao.Properties.Priority).list()

        if (channels.size == 0) {
            if (isNetworkAvailable(requireActivity())) {
                animateShimmer()
                if (isPodcast!!) {
                    Synchronisation.sharedInsance()
                        ?.podcastMedias(subcategoryId!!, this)
                } else {
                    Synchronisation.sharedInsance()
                        ?.channelSynchronization(
                            subcategoryId,
                            this,
                            context
                        )
                }
            }
        } else {
            initRecyclerView(channels)
        }

        setChannelsTitle()

        val model = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
        // Tied to the view lifecycle, so updates stop after the view is destroyed. Each update
        // refreshes the rows, and also the root lists at position 0 once a channel type is set.
        model.channelUpdate.observe(viewLifecycleOwner, Observer {
            channelsAdapter?.notifyDataSetChanged()
            if (PlayerManager.channelType != null) {
                updateRootChannels(0)
            }
        })
        setDescriptionPadding(closeChannels, channelsTitle)
        // If a player is already open, the list bottom is raised to channelsTopGuideline.
        if(activity?.supportFragmentManager?.findFragmentById(R.id.playerContainer) as PlayerFragment? != null){
            setPlayerPosition(true)
        }
        showSleepTimeIfNeed()
        if(!isNetworkAvailable(context)){
            showNetworkWarning()
        }
    }

    /**
     * Forwards to the adapter, which owns the ad rows.
     */
    fun removeAds(){
        channelsAdapter?.removeAds()
    }

    /**
     * Same constraints as positionRecyclerView, but ignoring the banner: an open player uses
     * channelsTopGuideline, otherwise the parent bottom is used.
     */
    fun setPlayerPosition(isPlayerOpen: Boolean) {
        val set = ConstraintSet()
        set.clone(channelsMotionLayout)
        set.connect(hiddenSearchWithRecyclerView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(hiddenSearchWithRecyclerView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        if(isPlayerOpen){
            set.connect(
                hiddenSearchWithRecyclerView.id,
                ConstraintSet.BOTTOM,
                channelsTopGuideline.id,
                ConstraintSet.BOTTOM
            )
        } else {
            set.connect(
                hiddenSearchWithRecyclerView.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
        }
        set.connect(hiddenSearchWithRecyclerView.id, ConstraintSet.TOP, channelsTitle.id, ConstraintSet.BOTTOM)
        set.applyTo(channelsMotionLayout)
    }

    fun showNetworkWarning(){
        showWarning()
    }

    /**
     * Shows the sleep banner when neither elapsed nor full time is 0. The remaining minutes shown
     * are full minus elapsed plus 1; example: full 30 and elapsed 10 give 21. showWarning then
     * lays out and shifts the list.
     */
    fun showSleepTimeIfNeed(){
        val elapsedTime = SleepManager.sharedInstance().elapsedTime
        val fullTime = SleepManager.sharedInstance().fullTime
        if (((elapsedTime == null) || (elapsedTime != 0)) && ((fullTime == null) || (fullTime != 0))) {
            sleepRelativeLayout.visibility = View.VISIBLE
            cancelSleep.visibility = View.VISIBLE
            sleepCounter.text = getString(R.string.sleep_counter, fullTime!! - elapsedTime!! + 1)
            showWarning()
        }
    }

    /**
     * When offline, the banner shows the network text and hides the cancel button, replacing any
     * sleep counter. In both cases the list moves to the banner constraint and slides down by 4%
     * of screen height over 300 ms. Example: a 2000 px display gives an 80 px offset.
     */
    fun showWarning(){
        if (!isNetworkAvailable(context)) {
            sleepRelativeLayout.visibility = View.VISIBLE
            cancelSleep.visibility = View.GONE
            sleepCounter.text = getString(R.string.network_connection)
        } else {
            cancelSleep.visibility = View.VISIBLE
        }
        positionRecyclerView(true)

        val metrics = DisplayMetrics()
        val wm = requireActivity().windowManager
        wm.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels

        sleepRelativeLayout.visibility = View.VISIBLE
        val animator = ObjectAnimator.ofFloat(hiddenSearchWithRecyclerView, "translationY", (height * 0.04).toFloat())
        animator.duration = 300
        animator.start()
        val animatorEmpty = ObjectAnimator.ofFloat(emptyView, "translationY", (height * 0.04).toFloat())
        animatorEmpty.duration = 300
        animatorEmpty.start()
    }

    /**
     * Repeats onViewCreated's empty-table sync, without its network check. Stored channels mean
     * nothing happens.
     */
    fun synchronizeChannelsIfNeed(){
        val channels = DB.sharedInsance().daoSession.channelDao.queryBuilder()
            .where(ChannelDao.Properties.Cat_id.eq(subcategoryId))
            .orderAsc(ChannelDao.Properties.Priority).list()
        if(channels.size == 0){
            animateShimmer()
            if (isPodcast!!) {
                Synchronisation.sharedInsance()
                    ?.podcastMedias(subcategoryId!!, this)
            } else {
                Synchronisation.sharedInsance()
                    ?.channelSynchronization(
                        subcategoryId,
                        this,
                        context
                    )
            }
        }
    }

    /**
     * Tells the adapter the player is closed and checks the sleep banner again.
     */
    fun updateScreen(){
        channelsAdapter?.setPlayerOpen(false)
        showSleepTimeIfNeed()
    }

    /**
     * Argument keys read by this dialog and also written into the PlayerFragment arguments built
     * in startPlayer.
     */
    companion object {
        private const val PODCAST_ID = "podcastId"
        private const val IS_PODCAST = "isPodcast"
        private const val SUBCATEGORY_ID = "subcategoryId"
        private const val CHANNELS_TYPE = "channelsType"
        private const val CHANNEL_ID = "id"
    }
}

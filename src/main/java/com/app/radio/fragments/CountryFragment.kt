/*
 * Shows the channels of the first non-world category in a searchable list, puts an interstitial or
 * rewarded ad in front of playback, and opens or reuses a PlayerFragment to play the chosen
 * channel. onViewCreated wires everything: the search callbacks, the RecyclerView and its adapter
 * filled by fullChannels, both ad loaders, a local broadcast receiver and an activity-scoped
 * UpdateViewModel observer. isShowAd decides whether an ad comes first; once a shown ad closes,
 * its listener calls startPlayerAfterAd, which adjusts PlayerManager and then runs onClick and
 * startPlayer. The two ads share the isShowInterstitialAd and isLoadedAd flags, and each close
 * handler flips the turn and preloads the other type.
 */
package com.app.radio.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.SearchView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.adapters.ChannelsAdapter
import com.app.radio.enums.ChannelType
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager
import com.app.radio.models.Category
import com.app.radio.models.Channel
import com.app.radio.models.ChannelDao
import com.app.radio.services.NotificationService
import com.app.radio.sharing.Constant
import com.app.radio.sync.DB
import com.app.radio.ui.hiddensearchwithrecyclerview.HiddenSearchWithRecyclerView
import com.app.radio.utils.ItemOffsetDecoration
import com.app.radio.utils.Utils
import com.app.radio.viewmodels.UpdateViewModel
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

import java.util.Locale

/**
 * Implements the search, PlayerManager and adapter callback interfaces, so all three call back
 * into this fragment; onCreate casts the host, so it must be a HomeActivity.
 */
class CountryFragment : DialogFragment(), HiddenSearchWithRecyclerView.SearchViewInterface,
    PlayerManager.CountryChannelsStatusInterface,
    ChannelsAdapter.RecycleViewClickListener {
    /**
     * Created in initAdapter during onViewCreated and null before that, which is why the other
     * callbacks use safe calls on it.
     */
    private var channelsAdapter: ChannelsAdapter? = null
    private var homeFragmentInterface: HomeFragmentInterface? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Which ad type is due on the next tap: true means interstitial, false means rewarded. Each
     * close handler flips it, so the two types alternate.
     */
    private var isShowInterstitialAd = true
    /**
     * Set by whichever ad finishes loading and cleared when either ad closes; showAd checks each
     * ad's own isLoaded instead.
     */
    private var isLoadedAd = false
    private var notificationService: NotificationService? = null
    private var rewardedAd: RewardedVideoAd? = null
    /**
     * After a local "synchronisationFinish" broadcast, reloads the full list from the database,
     * replacing any search-filtered list.
     */
    private val synchronisationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val channels = fullChannels()
            if (channels != null) channelsAdapter?.setChannels(channels)
            channelsAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Host callback taking a nullable focus flag; setHomeFragmentInterface stores the instance.
     */
    interface HomeFragmentInterface {
        fun onSearch(isFocus: Boolean?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the host is a HomeActivity; the service reference is read once
        // here and may be null.
        notificationService = (activity as HomeActivity).notificationService
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_country, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers this fragment with PlayerManager, which calls back through onUpdateStatus.
        PlayerManager.setCountryChannelsStatusInterface(this)
        requireView().findViewById<HiddenSearchWithRecyclerView>(R.id.countryHiddenSearchWithRecycler)
            .setSearchViewInterface(this)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.countryChannelsRecycleView)
        recyclerView.setLayoutManager(LinearLayoutManager(context))
        // Row spacing comes from an ItemOffsetDecoration of 2 dp converted to pixels for the
        // device density.
        requireView().findViewById<RecyclerView>(R.id.countryChannelsRecycleView)
            .addItemDecoration(
                ItemOffsetDecoration(
                    Utils.convertDpToPixel(
                        context,
                        2
                    )
                )
            )
        // Ads are requested early so one may be ready by the first tap; initAdapter must run
        // before setAdapter because channelsAdapter is null until then.
        loadInterstitial()
        loadRewarded()
        initAdapter()
        requireView().findViewById<RecyclerView>(R.id.countryChannelsRecycleView)
            .setAdapter(channelsAdapter)
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(synchronisationReceiver, IntentFilter("synchronisationFinish"))
        // Scoped to the activity, so other fragments of the host share this UpdateViewModel;
        // observing with viewLifecycleOwner drops the observer when this view is destroyed, and a
        // change only redraws rows without re-querying.
        val model =
            ViewModelProviders.of(requireActivity())[UpdateViewModel::class.java]
        model.updateCountryChannels.observe(viewLifecycleOwner, object : Observer<Int?> {
            override fun onChanged(value: Int?) {
                channelsAdapter?.notifyDataSetChanged()
            }
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(synchronisationReceiver)
        super.onDestroy()
    }

    private fun initAdapter() {
        // Fills the adapter with the full country list and registers this fragment as its
        // RecycleViewClickListener.
        val channels = fullChannels()
        channelsAdapter = ChannelsAdapter(context)
        if (channels != null) channelsAdapter!!.setChannels(channels)
        channelsAdapter!!.setRecycleViewClickListener(this)
    }

    /**
     * PlayerManager callback; redraws all rows with the data already in the adapter.
     */
    override fun onUpdateStatus() {
        channelsAdapter?.notifyDataSetChanged()
    }

    /**
     * Reads the channels of countryCategory from the database in ascending Priority order; with no
     * such category it returns an empty list, not null. The !! calls throw if the database or its
     * session is not ready.
     */
    private fun fullChannels(): List<Channel>? {
        val userCategory = countryCategory()
        var channels: List<Channel> = ArrayList()
        if (userCategory != null) channels =
            DB.sharedInsance()!!.daoSession!!.channelDao.queryBuilder()
                .where(ChannelDao.Properties.Cat_id.eq(userCategory.id))?.orderAsc(
                    ChannelDao.Properties.Priority
                )?.list()!!
        return channels
    }

    // First category that is not marked as world
    private fun countryCategory(): Category? {
        // categories!! throws when the database or session is unavailable; an empty table makes
        // the loop finish and return null.
        val categories = DB.sharedInsance()?.daoSession?.categoryDao?.loadAll()
        for (category in categories!!) {
            if (category.isWorld == false) return category
        }
        return null
    }

    private fun handleOpenKeyboardEvent(recyclerView: RecyclerView) {
        // Scrolls back to the top when the layout shrinks, e.g. when the soft keyboard opens
        recyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                // Posting defers the scroll until the current layout pass has finished.
                recyclerView.post { recyclerView.scrollToPosition(0) }
            }
        }
    }

    /**
     * Reloads the full list from the database first, so each query filters all country channels
     * rather than the subset shown before. A null or empty query restores the full list.
     */
    private fun updateChannelsFromQuery(query: String?) {
        var defaultChannels = fullChannels()
        val channels: MutableList<Channel> = java.util.ArrayList()
        if (query != null && query.isNotEmpty()) {
            for (channel in defaultChannels!!) {
                if (channel.name != null) {
                    // Case-insensitive substring match in the default locale, e.g. query "Jazz"
                    // matches "Smooth jazz 24"; channels with a null name are skipped.
                    val lowerCase = channel.name.lowercase(Locale.getDefault())
                    val queryLowerCase = query.lowercase(Locale.getDefault())
                    if (lowerCase.contains(queryLowerCase)) channels.add(channel)
                }
            }
            defaultChannels = channels
        }
        if (defaultChannels != null) channelsAdapter?.setChannels(defaultChannels)
        channelsAdapter?.notifyDataSetChanged()

    }

    /**
     * Delegates to the adapter and does nothing before the adapter exists.
     */
    fun removeAds() {
        channelsAdapter?.removeAds()
    }

    private fun setInterstitialListener(
        channel: Channel,
        playerChannel: Channel?,
        position: Int
    ) {
        // Replaces the load-only listener from loadInterstitial on each tap, so the close handler
        // uses the channel and position of the latest tap.
        if (interstitialAd != null) interstitialAd!!.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }

            // After an interstitial closes, the rewarded ad becomes due and is requested now so it
            // can load before the next tap; the time is saved through Utils and playback continues
            // in startPlayerAfterAd.
            override fun onAdClosed() {
                isShowInterstitialAd = false
                isLoadedAd = false
                val extras = Bundle()
                // Network extra that limits AdMob ads to the G content rating; every ad request in
                // this class sets it.
                extras.putString("max_ad_content_rating", "G")
                val adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                if (rewardedAd != null) rewardedAd!!.loadAd(Constant.REWARDED, adRequest)
                Utils.saveInterstitialTime(context)
                startPlayerAfterAd(channel, playerChannel, position, true)
            }
        })
    }

    private fun setRewardedListener(
        channel: Channel,
        playerChannel: Channel?,
        position: Int
    ) {
        // Rewarded counterpart of setInterstitialListener; only the load and close events do
        // anything.
        if (rewardedAd != null) rewardedAd!!.setRewardedVideoAdListener(object :
            RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                isLoadedAd = true
            }

            override fun onRewardedVideoAdOpened() {}
            override fun onRewardedVideoStarted() {}
            // Mirror of the interstitial close handler: the interstitial becomes due again and is
            // reloaded, then playback continues.
            override fun onRewardedVideoAdClosed() {
                isLoadedAd = false
                isShowInterstitialAd = true
                val extras = Bundle()
                extras.putString("max_ad_content_rating", "G")
                val adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                if (interstitialAd != null) interstitialAd!!.loadAd(adRequest)
                Utils.saveInterstitialTime(context)
                startPlayerAfterAd(channel, playerChannel, position, true)
            }

            override fun onRewardedVideoAdLeftApplication() {}
            override fun onRewardedVideoAdFailedToLoad(p0: Int) {}
            override fun onRewarded(rewardItem: RewardItem?) {}
            override fun onRewardedVideoCompleted() {}
        })
    }

    /**
     * Decides playback after an ad closes, then runs onClick. playerChannel is the channel
     * PlayerManager held before the ad. Example: channel 7 was playing and channel 9 was tapped;
     * with status IN_PLAY the ids differ, so PlayerManager.start() runs, while the same id calls
     * pausePlay. Other statuses change nothing, and a player that has not started is started.
     */
    private fun startPlayerAfterAd(
        channel: Channel,
        playerChannel: Channel?,
        position: Int,
        isLoadAd: Boolean
    ) {
        // started is nullable; !! throws if it is still null.
        if (PlayerManager.started!!) {
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PROGRESS, PlayerStatus.IN_PLAY -> if (isLoadAd) {
                    if (channel.id == playerChannel?.id) PlayerManager.pausePlay() else PlayerManager.start()
                } else PlayerManager.pausePlay()
                else -> {}
            }
        } else {
            PlayerManager.start()
        }
        onClick(position, channel)
    }

    /**
     * Creates the interstitial, sets its unit id from Constant and starts loading; this listener
     * only records the load and is replaced on each tap by setInterstitialListener.
     */
    private fun loadInterstitial() {
        interstitialAd = InterstitialAd(context)
        interstitialAd!!.adUnitId = Constant.INTERSTITIAL
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        if (interstitialAd != null) interstitialAd!!.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }
        })
        if (interstitialAd != null) interstitialAd!!.loadAd(adRequest)
    }

    /**
     * Gets the rewarded ad instance and loads it with the same G-rated request;
     * setRewardedListener replaces this load-only listener on each tap.
     */
    private fun loadRewarded() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context)
        rewardedAd?.userId = "userId"
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        if (rewardedAd != null) rewardedAd!!.setRewardedVideoAdListener(object :
            RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                isLoadedAd = true
            }

            override fun onRewardedVideoAdOpened() {}
            override fun onRewardedVideoStarted() {}
            override fun onRewardedVideoAdClosed() {}
            override fun onRewardedVideoAdLeftApplication() {}
            override fun onRewardedVideoAdFailedToLoad(p0: Int) {}
            override fun onRewarded(rewardItem: RewardItem?) {}
            override fun onRewardedVideoCompleted() {}
        })
        if (rewardedAd != null) rewardedAd!!.loadAd(
            Constant.REWARDED,
            adRequest
        )
    }

    /**
     * Refreshes the notification, tells UpdateViewModel to refresh the list type that was active
     * before, closes the search bar and starts the player. The when must read
     * PlayerManager.channelType before startPlayer sets it to COUNTRY. The cast throws if item is
     * not a Channel.
     */
    override fun onClick(position: Int?, item: Any?) {
        val channel = item as Channel
        val model =
            ViewModelProviders.of(requireActivity())[UpdateViewModel::class.java]
        notificationService?.update()
        when (PlayerManager.channelType) {
            ChannelType.FAVORITE -> model.setUpdateFavorites(-1)
            ChannelType.PODCAST -> {
                PlayerManager.subcategoryId = -1L
                model.setUpdatePodcasts(0L)
            }
            ChannelType.CATEGORY -> {
                PlayerManager.categoryId = -1L
                // position!! throws when the previous type is CATEGORY and no position was passed.
                model.setCategoryUpdate(position!!)
            }
            ChannelType.WORLD -> model.setUpdateWorldChannels(-1)
            ChannelType.COUNTRY -> {}
            else -> {}
        }
        requireView().findViewById<HiddenSearchWithRecyclerView>(R.id.countryHiddenSearchWithRecycler)
            .closeSearch()
        startPlayer(channel.id)
    }

    /**
     * Returns true only when the due ad type had already loaded and show() was called; otherwise
     * it requests that ad and returns false. The PlayerManager channel is captured before any
     * pause so the close handler can compare it with the tapped channel.
     */
    private fun showAd(channel: Channel, position: Int): Boolean {
        notificationService?.cancelNotification()
        val playerChannel: Channel? = PlayerManager.channel
        if (isShowInterstitialAd) setInterstitialListener(
            channel,
            playerChannel,
            position
        ) else setRewardedListener(channel, playerChannel, position)
        // Only the ad type due next is shown, and only once that ad itself has loaded; the shared
        // isLoadedAd flag is set by whichever ad finished loading.
        val isDueAdLoaded = if (isShowInterstitialAd) interstitialAd?.isLoaded == true else rewardedAd?.isLoaded == true
        if (isDueAdLoaded) {
            Utils.hideFragmentKeyboard(
                requireActivity(),
                requireView().findViewById<HiddenSearchWithRecyclerView>(R.id.countryHiddenSearchWithRecycler)
                    .searchBarSearchView
            )
            // Pauses a playing or loading stream so it does not play under the ad, and refreshes
            // the notification to match.
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PLAY, PlayerStatus.IN_PROGRESS -> {
                    PlayerManager.pausePlay()
                    notificationService?.update()
                }
                else -> {}
            }
            if (isShowInterstitialAd) {
                if (interstitialAd != null) interstitialAd!!.show()
            } else {
                if (rewardedAd != null) rewardedAd!!.show()
            }
        } else {
            // The due ad has not loaded yet, so a fresh load of that type starts and may be ready
            // for a later tap.
            val extras = Bundle()
            extras.putString("max_ad_content_rating", "G")
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            if (isShowInterstitialAd) {
                if (interstitialAd != null) interstitialAd!!.loadAd(adRequest)
            } else {
                if (rewardedAd != null) rewardedAd!!.loadAd(
                    Constant.REWARDED,
                    adRequest
                )
            }
        }
        return isDueAdLoaded
    }

    /**
     * Forwards the player's open state to the adapter; nothing happens before onViewCreated.
     */
    fun setPlayerOpen(playerOpen: Boolean) {
        channelsAdapter?.setPlayerOpen(playerOpen)
    }

    fun updateChannels() {
        channelsAdapter?.updateChannels()
    }

    fun setHomeFragmentInterface(homeFragmentInterface: HomeFragmentInterface?) {
        this.homeFragmentInterface = homeFragmentInterface
    }

    /**
     * Hides the soft keyboard when the fragment stops, using the window token of the view with id
     * searchView; flag 0 asks for no special hide behaviour.
     */
    override fun onStop() {
        val hideKeyboard = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      hideKeyboard.hideSoftInputFromWindow(
                  requireView().findViewById<SearchView>(R.id.searchView)?.windowToken, 0)
        super.onStop()
    }

    /**
     * Passes the channel id and the COUNTRY type to the player and records COUNTRY in
     * PlayerManager. An empty playerContainer gets a new PlayerFragment with slide animations;
     * otherwise the fragment already there gets the new arguments and openPlayer. That branch also
     * runs when the container view is absent, and the cast then throws.
     */
    private fun startPlayer(id: Long) {
        val bundle = Bundle()
        bundle.putLong("id", id)
        bundle.putString("channelsType", ChannelType.COUNTRY.name)
        PlayerManager.channelType = ChannelType.COUNTRY
        if (activity?.findViewById<FrameLayout?>(R.id.playerContainer) != null && (activity!!.findViewById<FrameLayout?>(
                R.id.playerContainer
            ).childCount == 0)
        ) {
            val ft = parentFragmentManager.beginTransaction()
            ft.setCustomAnimations(R.anim.slide_top_start_fragment, R.anim.slide_top_end_fragment)
            val playerFragment = PlayerFragment()
            playerFragment.arguments = bundle
            ft.replace(R.id.playerContainer, playerFragment).commit()
        } else {
            val playerFragment =
                parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment
            playerFragment.arguments = bundle
            playerFragment.openPlayer()
        }
    }

    /**
     * Search callback; each text change reruns updateChannelsFromQuery.
     */
    override fun filter(value: String) {
        updateChannelsFromQuery(value)
    }

    /**
     * Shows an ad only when Utils.isNeedToShowAd allows it and otherwise returns false at once;
     * channel!! throws if an ad is needed and channel is null.
     */
    override fun isShowAd(channel: Channel?, position: Int): Boolean {
        return if (Utils.isNeedToShowAd(activity)) {
            showAd(
                channel!!, position
            )
        } else {
            false
        }
    }
}

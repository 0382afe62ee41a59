/*
 * Shows the radio channels of the category flagged as world in a searchable list, reading them
 * from the local database and reloading them after a "synchronisationFinish" local broadcast or an
 * update signal from the shared view model. When a tapped channel is due an ad, the fragment
 * alternates between an interstitial and a rewarded video ad through isShowInterstitialAd. Each
 * ad's close callback preloads the other kind and resumes through startPlayerAfterAd, which
 * adjusts PlayerManager and then goes through onClick to open or reuse PlayerFragment. onCreate
 * must run before showAd so notificationService is taken from HomeActivity, and onCreateView loads
 * both ads before building the adapter.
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

class WorldFragment : DialogFragment(),
    HiddenSearchWithRecyclerView.SearchViewInterface, PlayerManager.WorldChannelsStatusInterface,
    ChannelsAdapter.RecycleViewClickListener {

    /**
     * Created in initAdapter from onCreateView, so it is null until the view exists; every use
     * goes through ?. and does nothing before then.
     */
    private var channelsAdapter: ChannelsAdapter? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedVideoAd? = null
    /**
     * Shared by both ad kinds: any ad's load callback sets it and either ad's close callback
     * clears it.
     */
    private var isLoadedAd: Boolean = false
    private var worldFragmentInterface: WorldFragmentInterface? = null
    private var notificationService: NotificationService? = null
    /**
     * Picks the ad kind for the next due tap. It starts true, becomes false after an interstitial
     * closes and true after a rewarded ad closes, so the two kinds alternate.
     */
    private var isShowInterstitialAd: Boolean = true

    /**
     * Returns the first category whose isWorld is true, treating a null isWorld as false, or null
     * when none matches. The !! throws if the database chain yields no list.
     */
    private fun categoryFromWorld(): Category? {
        val list = DB.sharedInsance()?.daoSession?.categoryDao?.loadAll()!!
        for (cat in list) {
            if(cat.isWorld != null && cat.isWorld!!) {
                return cat
            }
        }
        return null
    }

    /**
     * Runs a fresh query on each call, giving the world category's channels sorted by ascending
     * Priority, or an empty list when there is no world category. Search filtering therefore
     * always starts from the complete set.
     */
    private fun fullChannels(): MutableList<Channel> {
        val category = categoryFromWorld()
        var channels = mutableListOf<Channel>()
        if(category != null) {
            channels =
                DB.sharedInsance().daoSession.channelDao.queryBuilder()
                    .where(ChannelDao.Properties.Cat_id.eq(category.id)).orderAsc(ChannelDao.Properties.Priority).list()
        }
        return channels
    }

    /**
     * Replaces the adapter's whole list after a sync finishes. It is registered in onCreateView
     * and unregistered in onDestroy.
     */
    private val synchronisationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val channels = fullChannels()
            channelsAdapter?.setChannels(channels)
            channelsAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Builds a new adapter each time the view is created and registers this fragment as its click
     * listener, so taps arrive in isShowAd and onClick.
     */
    private fun initAdapter() {
        val channels = fullChannels()
        channelsAdapter = ChannelsAdapter(context)
        channelsAdapter?.setChannels(channels)
        channelsAdapter?.setRecycleViewClickListener(this)
        channelsAdapter?.notifyDataSetChanged()
    }

    /**
     * Requests an interstitial with a maximum ad content rating of G. This listener only records
     * the load; setInterstitialListener replaces it when a channel is tapped.
     */
    private fun loadInterstitial() {
        interstitialAd = InterstitialAd(context)
        interstitialAd?.adUnitId = Constant.INTERSTITIAL
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")

        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }
        }
        interstitialAd?.loadAd(adRequest)

    }

    /**
     * Gets the rewarded video instance and requests an ad with the same G rating extras. Only the
     * loaded callback does anything here; setRewardedListener replaces the listener before a
     * rewarded ad is shown.
     */
    private fun loadRewarded() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context)
        rewardedAd?.userId = "userId"
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")

        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        rewardedAd?.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLeftApplication() {
            }

            override fun onRewardedVideoAdClosed() {
            }

            override fun onRewarded(p0: RewardItem?) {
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
        rewardedAd?.loadAd(Constant.REWARDED, adRequest)
    }

    /**
     * Installs a fresh listener that holds the tapped channel, its position and the channel that
     * was playing at tap time. On close it hands the next turn to the rewarded ad, preloads it,
     * saves the interstitial time and resumes playback.
     */
    private fun setInterstitialListener(channel: Channel, playerChannel: Channel?, position: Int) {
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }

            override fun onAdClosed() {
                isShowInterstitialAd = false
                isLoadedAd = false
                val extras = Bundle()
                extras.putString("max_ad_content_rating", "G")
                val adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
                rewardedAd?.loadAd(Constant.REWARDED, adRequest)
                Utils.saveInterstitialTime(context)
                startPlayerAfterAd(channel, playerChannel, position, true)
            }
        }
    }


    /**
     * Mirror of setInterstitialListener: on close it hands the next turn back to the interstitial,
     * reloads it, saves the same interstitial time and resumes playback with the captured channel.
     */
    private fun setRewardedListener(channel: Channel, playerChannel: Channel?, position: Int) {
        rewardedAd?.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLeftApplication() {
            }

            override fun onRewardedVideoAdClosed() {
                isLoadedAd = false
                isShowInterstitialAd = true
                val extras = Bundle()
                extras.putString("max_ad_content_rating", "G")

                val adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
                interstitialAd?.loadAd(adRequest)
                Utils.saveInterstitialTime(context)
                startPlayerAfterAd(channel, playerChannel, position, true)
            }

            override fun onRewarded(p0: RewardItem?) {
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

    /**
     * Returns true only when the ad due this turn was already loaded and show was called; playback
     * then continues from that ad's close callback. The listener is set before the check so the
     * close callback already knows this channel. When the due ad is not ready, it only requests a
     * load and returns false.
     */
    private fun showAd(channel: Channel, position: Int): Boolean {
        notificationService?.cancelNotification()
        val playerChannel = PlayerManager.channel
        if (isShowInterstitialAd) {
            setInterstitialListener(channel, playerChannel, position)
        } else {
            setRewardedListener(channel, playerChannel, position)
        }
        // isLoadedAd is shared by both ad kinds. It is set by whichever ad finished loading and
        // cleared only when an ad closes, so it does not by itself prove the selected ad is ready:
        // the selected ad is asked itself.
        val isDueAdLoaded = if (isShowInterstitialAd) interstitialAd?.isLoaded == true else rewardedAd?.isLoaded == true
        if (isDueAdLoaded) {
            // Needs the view to exist because of view!!; the search keyboard is hidden before the
            // ad covers the screen.
            Utils.hideFragmentKeyboard(
                requireActivity(),
                view!!.findViewById<HiddenSearchWithRecyclerView>(R.id.countryHiddenSearchWithRecycler).searchBarSearchView
            )
            // Only IN_PROGRESS and IN_PLAY are paused while the ad shows; the notification is
            // refreshed to match. Any other state is left as it is.
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PROGRESS,
                PlayerStatus.IN_PLAY -> {
                    PlayerManager.pausePlay()
                    notificationService?.update()
                }
                else -> {

                }
            }

            if (isShowInterstitialAd) {
                interstitialAd?.show()
            } else {
                rewardedAd?.show()
            }
        } else {
            // Requests the due ad so that a later tap can show it; this call shows nothing.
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
     * The cast throws unless the host activity is HomeActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationService = (activity as HomeActivity).notificationService
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_country, container, false)

        //Hidden section with search bar
        val hiddenSearchView =
            view.findViewById<HiddenSearchWithRecyclerView>(R.id.countryHiddenSearchWithRecycler)
        // Registers this fragment so that player status changes call onUpdateStatus.
        PlayerManager.setWorldChannelsStatusInterface(this)
        hiddenSearchView.setSearchViewInterface(this)

        val countryChannelsRecycleView =
            view.findViewById<RecyclerView>(R.id.countryChannelsRecycleView)
        countryChannelsRecycleView.setHasFixedSize(true)
        // Keeps up to 20 off-screen rows cached, and the 2 dp item offset is converted to pixels
        // for this device.
        countryChannelsRecycleView.setItemViewCacheSize(20)
        countryChannelsRecycleView.layoutManager = LinearLayoutManager(context)

        countryChannelsRecycleView.addItemDecoration(
            ItemOffsetDecoration(
                Utils.convertDpToPixel(
                    context,
                    2
                )
            )
        )

        // Both ads are requested every time the view is created, before the adapter is built.
        loadInterstitial()
        loadRewarded()
        initAdapter()
        countryChannelsRecycleView.adapter = channelsAdapter
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(synchronisationReceiver, IntentFilter("synchronisationFinish"))

        // The view model is scoped to the activity, so other screens can post updateWorldChannels.
        // The observer is tied to the view's lifecycle and only redraws rows without reloading
        // data.
        val channelsViewModel = ViewModelProviders.of(requireActivity()).get(
            UpdateViewModel::class.java
        )
        channelsViewModel.updateWorldChannels.observe(viewLifecycleOwner, Observer<Int?> {
            channelsAdapter?.notifyDataSetChanged()
        })
        return view
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(synchronisationReceiver)
        super.onDestroy()
    }

    override fun onStop() {
        val searchView = view?.findViewById<SearchView>(R.id.searchView)
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0)

        super.onStop()
    }

    /**
     * Filters the list by name, ignoring case, in the default locale. For example, the query "fm"
     * keeps "Radio FM One" and drops channels whose name is null, while a null or empty query
     * restores the full list.
     */
    private fun updateChannelsFromQuery(query: String?) {
        var channels = fullChannels()
        val filteredChannels =
            ArrayList<Channel>()

        if (!query.isNullOrEmpty()) {
            for (channel: Channel in channels) {
                if(channel.name?.toLowerCase(Locale.getDefault())?.contains(query.toLowerCase(Locale.getDefault())) == true) {
                    filteredChannels.add(channel)
                }
            }
            channels = filteredChannels
        }
        channelsAdapter?.setChannels(channels)
        channelsAdapter?.notifyDataSetChanged()
    }

    override fun filter(value: String) {
        updateChannelsFromQuery(value)
    }

    /**
     * Utils decides whether an ad is due. When it is, the channel must be non-null because of
     * channel!!. When no ad is due, it returns false without showing one.
     */
    override fun isShowAd(channel: Channel?, position: Int): Boolean {
        return if (Utils.isNeedToShowAd(activity))
            showAd(channel!!, position) else {
            false
        }
    }

    /**
     * Called through PlayerManager's world status callback; it redraws rows so their play state
     * matches.
     */
    override fun onUpdateStatus() {
        channelsAdapter?.notifyDataSetChanged()
    }

    /**
     * Passes the channel id and the WORLD type to the player. If the player container is empty, it
     * adds a new PlayerFragment with a slide animation. Otherwise it assumes the container holds a
     * PlayerFragment, updates its arguments and calls openPlayer.
     */
    private fun startPlayer(channelId: Long) {
        val args = Bundle()
        args.putLong("id", channelId)
        args.putString("channelsType", ChannelType.WORLD.name)
        PlayerManager.channelType = ChannelType.WORLD
        val frameLayout = activity?.findViewById<FrameLayout>(R.id.playerContainer)
        if (frameLayout?.childCount == 0) {
            val ft = parentFragmentManager.beginTransaction()
            ft.setCustomAnimations(
                R.anim.slide_top_start_fragment,
                R.anim.slide_top_end_fragment
            )
            val playerFragment = PlayerFragment()
            playerFragment.arguments = args
            ft.replace(R.id.playerContainer, playerFragment).commit()
        } else {
            val playerFragment = parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment
            playerFragment.arguments = args
            playerFragment.openPlayer()

        }
    }

    /**
     * Traced case: the player has started, its status is IN_PLAY and the playing channel had id 5.
     * Tapping id 5 calls pausePlay and tapping any other id calls start. If the player has not
     * started, it calls start. onClick always runs last. Both call sites pass isLoadAd as true.
     */
    private fun startPlayerAfterAd(
        channel: Channel,
        playerChannel: Channel?,
        position: Int,
        isLoadAd: Boolean
    ) {
        // The !! throws if PlayerManager.started is null.
        if (PlayerManager.started!!) {
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PLAY,
                PlayerStatus.IN_PROGRESS -> {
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
                else -> {

                }
            }
        } else {
            PlayerManager.start()
        }
        onClick(position, channel)
    }

    /**
     * PlayerManager.channelType still holds the previous list's type here, because startPlayer
     * only sets WORLD afterwards. That previous list is told through the view model to clear its
     * marker using -1 or 0 values. WORLD falls into the empty branch.
     */
    override fun onClick(position: Int?, item: Any?) {
        notificationService?.update()
        val listItem = item as Channel
        val updateViewModel = ViewModelProviders.of(requireActivity()).get(
            UpdateViewModel::class.java
        )

        when (PlayerManager.channelType) {
            ChannelType.FAVORITE -> {
                updateViewModel.setUpdateFavorites(-1)
            }

            ChannelType.PODCAST -> {
                PlayerManager.subcategoryId = -1L
                updateViewModel.setUpdatePodcasts(0L)
            }

            ChannelType.CATEGORY -> {
                PlayerManager.categoryId = -1L
                updateViewModel.setCategoryUpdate(-1)
            }

            ChannelType.COUNTRY -> {
                updateViewModel.setUpdateCountryChannels(-1)
            }

            else -> {

            }
        }
        // Closes the search bar before the player opens; this requires the view to exist.
        view!!.findViewById<HiddenSearchWithRecyclerView>(R.id.countryHiddenSearchWithRecycler).closeSearch()
        startPlayer(listItem.id)
    }

    fun setHomeFragmentInterface(worldFragmentInterface: WorldFragmentInterface?) {
        this.worldFragmentInterface = worldFragmentInterface
    }

    /**
     * This and the next two delegates do nothing until onCreateView has created the adapter.
     */
    fun removeAds() {
        channelsAdapter?.removeAds()
    }

    fun setPlayerOpen(isPlayerOpen: Boolean) {
        channelsAdapter?.setPlayerOpen(isPlayerOpen)
    }

    fun updateChannels() {
        channelsAdapter?.updateChannels()
    }

    /**
     * Callback that reports whether the search field has focus, where null is allowed.
     */
    interface WorldFragmentInterface {
        fun onSearch(isFocus: Boolean?)
    }

}

/*
 * Shows the favourite channels stored in the local database as a list and opens the shared player
 * when one is tapped, sometimes showing a full-screen ad first. When the view is created, the
 * fragment loads the favourites ordered by priority, registers itself as the adapter's click
 * listener and preloads one interstitial ad and one rewarded ad. When the adapter asks isShowAd,
 * showAd installs a close handler for whichever ad type is due. That handler resumes playback
 * through startPlayerAfterAd, which ends in onClick and startPlayer. The steps share isLoadedAd
 * and isShowInterstitialAd, along with PlayerManager's global channel and channel type.
 */
package com.app.radio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.adapters.ChannelsAdapter
import com.app.radio.enums.ChannelType
import com.app.radio.enums.PlayerStatus
import com.app.radio.manager.PlayerManager
import com.app.radio.models.Channel
import com.app.radio.models.ChannelDao
import com.app.radio.services.NotificationService
import com.app.radio.sharing.Constant
import com.app.radio.sync.DB
import com.app.radio.utils.ItemOffsetDecoration
import com.app.radio.utils.Utils
import com.app.radio.viewmodels.FavoritesViewModel
import com.app.radio.viewmodels.UpdateViewModel
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class FavoriteFragment : Fragment(), ChannelsAdapter.RecycleViewClickListener {

    /**
     * Created in onViewCreated, so the public helpers at the bottom do nothing until the view
     * exists.
     */
    private var channelsAdapter: ChannelsAdapter? = null
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedVideoAd? = null
    private var notificationService: NotificationService? = null

    /**
     * Set to true by the load callback of either ad type and set to false by either close handler.
     */
    private var isLoadedAd = false
    /**
     * True means the next ad shown is the interstitial; each close handler sets it so the other
     * type comes next.
     */
    private var isShowInterstitialAd = true

    /**
     * Builds a new interstitial and starts loading it with a G content-rating extra. This listener
     * only records the load, and setInterstitialListener replaces it once a tap needs an ad.
     */
    private fun loadInterstitial() {
        interstitialAd = InterstitialAd(context)
        interstitialAd?.adUnitId = Constant.INTERSTITIAL
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        interstitialAd?.adListener = object : com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }
        }
        interstitialAd?.loadAd(adRequest)
    }

    private fun loadRewarded() {
        // Only the load callback does anything here; setRewardedListener later swaps in a listener
        // that also handles closing.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context)
        rewardedAd?.userId = "userId";
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        rewardedAd?.rewardedVideoAdListener = object: RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                isLoadedAd = true
            }

            override fun onRewardedVideoAdOpened() {
            }

            override fun onRewardedVideoStarted() {
            }

            override fun onRewardedVideoAdClosed() {
            }

            override fun onRewarded(p0: RewardItem?) {
            }

            override fun onRewardedVideoAdLeftApplication() {
            }

            override fun onRewardedVideoAdFailedToLoad(p0: Int) {
            }

            override fun onRewardedVideoCompleted() {
            }
        }
        rewardedAd?.loadAd(Constant.REWARDED, adRequest)
    }

    /**
     * Replaces the interstitial listener so that closing the ad resumes playback for this tapped
     * channel and position. The playback state from before the ad is captured in playerChannel.
     */
    private fun setInterstitialListener(channel: Channel, playerChannel: Channel?, position: Int) {
        interstitialAd?.adListener = object : com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }

            override fun onAdClosed() {
                // The next ad will be the rewarded one, so it is preloaded here to be ready for
                // the next tap.
                isShowInterstitialAd = false
                isLoadedAd = false
                val extras = Bundle()
                extras.putString("max_ad_content_rating", "G")
                val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                rewardedAd?.loadAd(Constant.REWARDED, adRequest)

                // Runs after either ad type closes, so it records the time of the rewarded ad as
                // well.
                Utils.saveInterstitialTime(context)
                // Passing true makes startPlayerAfterAd compare the tapped channel with
                // playerChannel instead of always pausing.
                startPlayerAfterAd(channel, playerChannel, position, true)
            }
        }
    }

    /**
     * Mirrors setInterstitialListener, except that closing this ad makes the interstitial due next
     * and preloads it.
     */
    private fun setRewardedListener(channel: Channel, playerChannel: Channel?, position: Int) {
        rewardedAd?.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewardedVideoAdLoaded() {
                isLoadedAd = true
            }

            override fun onRewardedVideoAdOpened() {
            }

            override fun onRewardedVideoStarted() {
            }

            override fun onRewardedVideoAdClosed() {
                isLoadedAd = false
                isShowInterstitialAd = true
                val extras = Bundle()
                extras.putString("max_ad_content_rating", "G")
                val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                interstitialAd?.loadAd(adRequest)

                Utils.saveInterstitialTime(context)
                startPlayerAfterAd(channel, playerChannel, position, true)
            }

            override fun onRewarded(p0: RewardItem?) {
            }

            override fun onRewardedVideoAdLeftApplication() {
            }

            override fun onRewardedVideoAdFailedToLoad(p0: Int) {
            }

            override fun onRewardedVideoCompleted() {
            }
        }
    }

    /**
     * Returns true only when the due ad was loaded and shown. Otherwise it starts loading that ad
     * type and returns false, and this tap gets no ad.
     */
    private fun showAd(channel: Channel, position: Int): Boolean {
        notificationService?.cancelNotification()
        // The channel playing before the ad is saved so that the close handler can tell whether
        // the same channel was tapped.
        val playerChannel = PlayerManager.channel
        // Interstitial and rewarded ads take turns; each close handler flips the flag
        if (isShowInterstitialAd) {
            setInterstitialListener(channel, playerChannel, position)
        } else {
            setRewardedListener(channel, playerChannel, position)
        }

        // isLoadedAd is one flag shared by both ad types; every load callback sets it to true, and
        // it is cleared only when one of the two close handlers runs. So the ad due next is shown
        // only once that ad itself has loaded.
        val isDueAdLoaded = if (isShowInterstitialAd) interstitialAd?.isLoaded == true else rewardedAd?.isLoaded == true
        if (isDueAdLoaded) {
            // Playback is paused only while it is playing or buffering, so the ad does not play
            // over the radio.
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PLAY, PlayerStatus.IN_PROGRESS -> {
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
            // The due ad is not ready, so a load is requested now for a later tap; the other ad
            // type is not tried in its place.
            val extras = Bundle()
            extras.putString("max_ad_content_rating", "G")
            val adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            if (isShowInterstitialAd) {
                interstitialAd?.loadAd(adRequest)
            } else {
                rewardedAd?.loadAd(Constant.REWARDED, adRequest)
            }
        }
        return isDueAdLoaded
    }

    /**
     * If the player container is empty, a new PlayerFragment slides in with these arguments.
     * Otherwise the fragment already there is given new arguments and reopened, which requires it
     * to be a PlayerFragment or the cast throws.
     */
    private fun startPlayer(channelId: Long) {
        val bundle = Bundle()
        bundle.putLong("id", channelId)
        bundle.putBoolean("isFavorite", true)
        bundle.putString("channelsType", ChannelType.FAVORITE.name)
        // Set here, so the next onClick treats FAVORITE as the previous list type.
        PlayerManager.channelType = ChannelType.FAVORITE
        val playerContainer = activity?.findViewById<FrameLayout>(R.id.playerContainer)
        if (playerContainer != null && playerContainer.childCount == 0) {
            val transaction = parentFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.slide_top_start_fragment, R.anim.slide_top_end_fragment)
            val playerFragment = PlayerFragment()
            playerFragment.arguments = bundle
            transaction.replace(R.id.playerContainer, playerFragment).commit()
        } else {
            val playerFragment = parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment
            playerFragment.arguments = bundle
            playerFragment.openPlayer()
        }
    }

    /**
     * Trace: if the player has not started, start it. If it is playing or buffering and isLoadAd
     * is true, tapping the channel that was playing (id 7 tapped, id 7 playing) pauses it, while
     * any other id starts the player. If isLoadAd is false, it always pauses. Any other status
     * changes nothing, and onClick always runs afterwards.
     */
    private fun startPlayerAfterAd(channel: Channel, playerChannel: Channel?, position: Int, isLoadAd: Boolean) {
        // This throws if PlayerManager.started returns null.
        if (PlayerManager.started!!) {
            when (PlayerManager.playerStatus()) {
                PlayerStatus.IN_PLAY, PlayerStatus.IN_PROGRESS -> {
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
     * Re-queries the favourites instead of trusting the adapter's list, so channels added or
     * removed elsewhere show up here.
     */
    private fun updateFavorites(channelsAdapter: ChannelsAdapter) {
        val channels = DB.sharedInsance().daoSession.channelDao.queryBuilder()
            .where(ChannelDao.Properties.IsFavorite.eq(1))
            .orderAsc(ChannelDao.Properties.Priority)
            .list()
        // Both branches set the empty-list image, so it hides again once a favourite exists;
        // onViewCreated only ever shows it.
        if (channels.size == 0) {
            val favoriteEmptyPandaImage = requireView().findViewById<ImageView>(R.id.favoriteEmptyPanda)
            favoriteEmptyPandaImage.visibility = View.VISIBLE
        } else {
            val favoriteEmptyPandaImage = requireView().findViewById<ImageView>(R.id.favoriteEmptyPanda)
            favoriteEmptyPandaImage.visibility = View.GONE
        }
        channelsAdapter.setFavorite(true)
        channelsAdapter.setChannels(channels)
        channelsAdapter.notifyDataSetChanged()
    }

    /**
     * Ads are considered only when Utils.isNeedToShowAd allows them; a null channel then throws at
     * the !!.
     */
    override fun isShowAd(channel: Channel?, position: Int): Boolean {
        return if (Utils.isNeedToShowAd(activity)) {
            showAd(channel!!, position)
        } else {
            false
        }
    }

    /**
     * Before opening the player, the selection in the list that was last playing is reset through
     * the shared UpdateViewModel. For example, coming from WORLD sends -1 to
     * setUpdateWorldChannels, while FAVORITE and PODCAST both clear subcategoryId and send 0 to
     * setUpdatePodcasts.
     */
    override fun onClick(position: Int?, item: Any?) {
        notificationService?.update()
        // A null item passes this cast but then throws at channel!!.id below.
        val channel = item as Channel?
        val updateViewModel = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
        if (PlayerManager.channelType != null) {
            when (PlayerManager.channelType) {
                ChannelType.WORLD -> updateViewModel.setUpdateWorldChannels(-1)
                ChannelType.COUNTRY -> updateViewModel.setUpdateCountryChannels(-1)
                ChannelType.FAVORITE, ChannelType.PODCAST -> {
                    PlayerManager.subcategoryId = -1
                    updateViewModel.setUpdatePodcasts(0)
                }
                ChannelType.CATEGORY -> {
                    PlayerManager.categoryId = -1
                    updateViewModel.setCategoryUpdate(-1)
                }
                else -> {
                }
            }
        }
        val channelId = channel!!.id
        startPlayer(channelId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assumes the host activity is HomeActivity; the cast throws in any other activity.
        notificationService = (activity as HomeActivity).notificationService
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.favoritesRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.favoritesRecyclerView).addItemDecoration(ItemOffsetDecoration(Utils.convertDpToPixel(context, 2)))

        // Uses the same query as updateFavorites, but here only the empty case is handled, because
        // the image's initial state comes from the layout.
        var channels = DB.sharedInsance().daoSession.channelDao.queryBuilder().where(ChannelDao.Properties.IsFavorite.eq(1)).orderAsc(ChannelDao.Properties.Priority).list()
        if (channels.size == 0) {
            val favoriteEmptyPandaImage = requireView().findViewById<ImageView>(R.id.favoriteEmptyPanda)
            favoriteEmptyPandaImage.visibility = View.VISIBLE
        }
        channelsAdapter = ChannelsAdapter(context)
        channelsAdapter?.setChannels(channels)
        channelsAdapter?.setFavorite(true)
        channelsAdapter?.setRecycleViewClickListener(this)
        // Both ads are preloaded here so that the first tap can find them already loaded.
        loadInterstitial()
        loadRewarded()
        requireView().findViewById<RecyclerView>(R.id.favoritesRecyclerView).adapter = channelsAdapter

        val favoritesViewModel = ViewModelProviders.of(requireActivity()).get(FavoritesViewModel::class.java)
        // Any value from the view model reloads the list from the database; the Boolean itself is
        // ignored.
        favoritesViewModel.getFavorite().observe(viewLifecycleOwner, Observer { isFavorite: Boolean? -> updateFavorites(channelsAdapter!!) })
        val viewModel = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
        // A position of -1 means redraw without scrolling; any other value scrolls to that row
        // first.
        viewModel.updateFavorites.observe(viewLifecycleOwner, Observer { position: Int ->
            if (position != -1)
                requireView().findViewById<RecyclerView>(R.id.favoritesRecyclerView).scrollToPosition(position)
            channelsAdapter?.notifyDataSetChanged()
        })
    }

    /**
     * This delegates to the adapter and does nothing before onViewCreated has created it.
     */
    fun removeAds() {
        channelsAdapter?.removeAds()
    }

    fun setPlayerOpen(isPlayerOpen: Boolean) {
        channelsAdapter?.setPlayerOpen(isPlayerOpen)
    }

    /**
     * Unlike the private overload, this only redraws the current rows and does not re-query the
     * database.
     */
    fun updateFavorites() {
        channelsAdapter?.notifyDataSetChanged()
    }
}

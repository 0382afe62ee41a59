/*
 * Shows the saved recordings in a list inside a dialog, keeps an empty-state image in step with
 * the record table, and opens a record player dialog when a row is tapped. Before playback it may
 * show an ad, switching between an interstitial and a rewarded video: closing either ad flips
 * isShowInterstitialAd, loads the other kind and then opens the player. A running channel player
 * is stopped, and the list screen for the last channel type is reset through PlayerManager and
 * UpdateViewModel. The adapter and the delete dialog call back into this fragment, and
 * RecordsViewModel signals when the list must be reloaded.
 */
package com.app.radio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.adapters.RecordsAdapter
import com.app.radio.dialogfragments.RecordDeleteDialogFragment
import com.app.radio.enums.ChannelType
import com.app.radio.manager.PlayerManager
import com.app.radio.models.Record
import com.app.radio.services.NotificationService
import com.app.radio.sharing.Constant
import com.app.radio.sync.DB
import com.app.radio.utils.ItemOffsetDecoration
import com.app.radio.utils.Utils
import com.app.radio.viewmodels.RecordsViewModel
import com.app.radio.viewmodels.UpdateViewModel
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

/**
 * Implements both callback interfaces, so adapter rows and the delete dialog, which gets this
 * fragment as its target, report back here.
 */
class RecordsFragment : DialogFragment(), RecordsAdapter.RecordAdapterListener, RecordDeleteDialogFragment.RecordDeleteInterface {

    private var recordsAdapter: RecordsAdapter? = null
    private var notificationService: NotificationService? = null
    /**
     * Set on the first accepted tap in playRecord and cleared only when RecordsViewModel's
     * record-player-open value emits, so repeated taps can't open a second player or ad meanwhile.
     */
    private var isRecordPlayerOpen = false
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedVideoAd? = null
    private var isLoadedAd = false
    /**
     * Starts true, so the first ad is an interstitial; closing an interstitial sets it false and
     * closing a rewarded video sets it true again, so the two kinds take turns.
     */
    private var isShowInterstitialAd = true

    /**
     * PlayerManager.started must not be null, because the !! throws otherwise; the teardown runs
     * only when it is true, but the reset below runs for any non-null channel type.
     */
    private fun closeChannelsPlayer() {
        // if channels player open
        if (PlayerManager.started!!) {
            PlayerManager.started = false
            PlayerManager.stop()
            PlayerManager.channel = null
            (parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?)?.dismiss()
            (parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?)?.cancelNotification()
            (activity?.supportFragmentManager?.findFragmentById(R.id.channelsContainer) as ChannelsFragment?)?.setPlayerPosition(false)
            (activity?.supportFragmentManager?.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?)?.setPlayerPosition(false)
            (activity as HomeActivity).setChannelsPosition(false)
        }
        // reset updates
        if (PlayerManager.channelType != null) {
            // Activity-scoped, so this is the same UpdateViewModel instance that any fragment of
            // this activity gets from ViewModelProviders.of(activity).
            val model = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
            // Podcasts are reset with 0L while the other list updates use -1; RECORD and any other
            // type take the empty branch.
            when (PlayerManager.channelType) {
                ChannelType.CATEGORY -> {
                    PlayerManager.categoryId = -1L
                    model.setCategoryUpdate(-1)
                }
                ChannelType.PODCAST -> {
                    PlayerManager.subcategoryId = -1L
                    model.setUpdatePodcasts(0L)
                }
                ChannelType.COUNTRY -> {
                    model.setUpdateCountryChannels(-1)
                }
                ChannelType.WORLD -> {
                    model.setUpdateWorldChannels(-1)
                }
                ChannelType.FAVORITE -> {
                    model.setUpdateFavorites(-1)
                }
                else -> {
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_records, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The empty image starts hidden, so this path only ever makes it visible.
        val records = DB.sharedInsance().daoSession.recordDao.loadAll() as ArrayList<Record>
        if (records.isEmpty()) {
            requireView().findViewById<ImageView?>(R.id.recordEmptyPanda).visibility = View.VISIBLE
        }
        // Must run here, after onCreateView, because initAdapter calls requireView, which throws
        // while no view exists.
        initAdapter()
        // Both ad kinds start loading as soon as the list is shown, so either one can be ready
        // when showAd picks it.
        loadRewarded()
        loadInterstitial()
        // Observers are bound to viewLifecycleOwner, so they stop with the view and their
        // requireView calls only run while it exists.
        val model = ViewModelProviders.of(requireActivity()).get(RecordsViewModel::class.java)
        // This reloads from the database on every change. When the list is empty, the adapter gets
        // the empty list too and the empty image is shown.
        model.getRecord().observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(value: Boolean?) {
                val records = DB.sharedInsance().daoSession.recordDao.loadAll() as ArrayList<Record>
                if (records.isEmpty()) {
                    requireView().findViewById<ImageView?>(R.id.recordEmptyPanda).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<ImageView?>(R.id.recordEmptyPanda).visibility = View.GONE
                }
                recordsAdapter?.setRecords(records)
                recordsAdapter?.notifyDataSetChanged()
            }
        })
        model.getRecordPlayerOpen().observe(viewLifecycleOwner, object : Observer<Boolean?> {
            override fun onChanged(value: Boolean?) {
                // The emitted value is ignored: any emission re-enables playRecord.
                isRecordPlayerOpen = false
            }
        })
    }

    private fun initAdapter() {
        val records = DB.sharedInsance().daoSession.recordDao.loadAll() as ArrayList<Record>
        // Each call adds another 2 dp offset decoration, so this must run once per view.
        requireView().findViewById<RecyclerView>(R.id.recordsRecyclerView).addItemDecoration(ItemOffsetDecoration(Utils.convertDpToPixel(context, 2)))
        requireView().findViewById<RecyclerView>(R.id.recordsRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recordsRecyclerView).layoutManager = LinearLayoutManager(context)
        recordsAdapter = RecordsAdapter(context)
        recordsAdapter?.setRecords(records)
        recordsAdapter?.setRecordAdapterListener(this)
        requireView().findViewById<RecyclerView>(R.id.recordsRecyclerView).adapter = recordsAdapter
    }

    /**
     * With isRemoveAds true, or when Utils says no ad is due, the player opens at once. Otherwise
     * showAd decides: true means the ad is showing and its close callback opens the player; false
     * means the chosen ad wasn't loaded, so the player opens now, with channels already closed by
     * showAd.
     */
    override fun playRecord(recordId: Long, isRemoveAds: Boolean) {
        if (!isRecordPlayerOpen) {
            isRecordPlayerOpen = true
            if (isRemoveAds) {
                closeChannelsPlayer()
                openRecordPlayer(recordId)
            } else {
                if (Utils.isNeedToShowAd(activity)) {
                    if (!showAd(recordId)) {
                        openRecordPlayer(recordId)
                    }
                } else {
                    closeChannelsPlayer()
                    openRecordPlayer(recordId)
                }
            }
        }
    }

    /**
     * Public entry point that only forwards to the adapter.
     */
    fun removeAds() {
        recordsAdapter?.removeAds()
    }

    private fun loadInterstitial() {
        // This listener only marks the ad as loaded; setInterstitialListener later replaces it
        // with one that also opens the player on close.
        interstitialAd = InterstitialAd(context)
        interstitialAd?.adUnitId = Constant.INTERSTITIAL
        val extras = Bundle()
        // Asks AdMob to serve only ads rated G; every ad request in this class carries the same
        // extra.
        extras.putString("max_ad_content_rating", "G")
        val adRequest: AdRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()

        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }
        }

        interstitialAd?.loadAd(adRequest)
    }

    private fun loadRewarded() {
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context)
        rewardedAd?.userId = "userId"
        val extras = Bundle()
        extras.putString("max_ad_content_rating", "G")
        val adRequest: AdRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        // No rewarded listener is attached until setRewardedListener, so this first load result is
        // not recorded in isLoadedAd.
        rewardedAd?.loadAd(Constant.REWARDED, adRequest)
    }

    /**
     * The id travels under the "recordId" argument key. Setting channelType to RECORD means a
     * later closeChannelsPlayer takes the empty branch.
     */
    private fun openRecordPlayer(recordId: Long) {
        val bundle = Bundle()
        bundle.putLong("recordId", recordId)
        val recordPlayerFragment = RecordPlayerFragment()
        recordPlayerFragment.arguments = bundle
        recordPlayerFragment.show(parentFragmentManager, "dialog")
        PlayerManager.channelType = ChannelType.RECORD
    }

    /**
     * Replaced on every showAd call, so the close callback opens the recording that was tapped
     * most recently.
     */
    private fun setInterstitialListener(recordId: Long) {
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }

            // After an interstitial closes, the next ad will be a rewarded video, which is
            // preloaded here before the player opens.
            override fun onAdClosed() {
                isShowInterstitialAd = false
                isLoadedAd = false
                val extras = Bundle()
                extras.putString("max_ad_content_rating", "G")
                val adRequest: AdRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                rewardedAd?.loadAd(Constant.REWARDED, adRequest)
                Utils.saveInterstitialTime(context)
                closeChannelsPlayer()
                openRecordPlayer(recordId)
            }
        }
    }

    /**
     * onRewarded is empty, so the player opens on close whether or not the video was watched to
     * the end.
     */
    private fun setRewardedListener(recordId: Long) {
        rewardedAd?.rewardedVideoAdListener = object : RewardedVideoAdListener {

            override fun onRewarded(rewardItem: RewardItem) {

            }

            override fun onRewardedVideoAdLoaded() {
                isLoadedAd = true
            }

            override fun onRewardedVideoCompleted() {
            }

            // Mirrors the interstitial close: the next ad will be an interstitial again, which is
            // reloaded here.
            override fun onRewardedVideoAdClosed() {
                isLoadedAd = false
                isShowInterstitialAd = true
                val extras = Bundle()
                extras.putString("max_ad_content_rating", "G")
                val adRequest: AdRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
                interstitialAd?.loadAd(adRequest)
                Utils.saveInterstitialTime(context)
                closeChannelsPlayer()
                openRecordPlayer(recordId)
            }

            override fun onRewardedVideoAdOpened() {
            }

            override fun onRewardedVideoStarted() {
            }

            // A failed load sets nothing; the next showAd finds the ad not loaded and requests it
            // again.
            override fun onRewardedVideoAdFailedToLoad(i: Int) {
            }

            override fun onRewardedVideoAdLeftApplication() {
            }

        }
    }

    /**
     * Example: first tap with the interstitial loaded shows it and returns true, and the player
     * opens from onAdClosed. If it isn't loaded, a new load is requested and false is returned, so
     * playRecord opens the player right away.
     */
    private fun showAd(recordId: Long): Boolean {
        // Runs before any ad decision, so the channel player stops whether or not an ad is shown.
        closeChannelsPlayer()
        if (isShowInterstitialAd) {
            setInterstitialListener(recordId)
        } else {
            setRewardedListener(recordId)
        }
        // isLoadedAd is shared by both ad kinds. It is set by whichever onAdLoaded callback fired
        // last, so it does not always match the ad chosen above: that ad is asked itself.
        val isDueAdLoaded = if (isShowInterstitialAd) interstitialAd?.isLoaded == true else rewardedAd?.isLoaded == true
        if (isDueAdLoaded) {
            if (isShowInterstitialAd) {
                interstitialAd?.show()
            } else {
                rewardedAd?.show()
            }
        } else {
            val extras = Bundle()
            extras.putString("max_ad_content_rating", "G")
            val adRequest: AdRequest = AdRequest.Builder()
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
     * The view check covers calls that arrive after the view was destroyed, when requireView would
     * throw.
     */
    override fun setVisibleNotRecord() {
        if (view != null) {
            val records = DB.sharedInsance().daoSession.recordDao.loadAll() as ArrayList<Record>
            if (records.isEmpty()) {
                requireView().findViewById<View?>(R.id.recordEmptyPanda).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View?>(R.id.recordEmptyPanda).visibility = View.GONE
            }
        }
    }

    /**
     * Reads the table after the delete, so the empty image appears only when no records remain;
     * the row itself is removed from the adapter's list.
     */
    override fun updateRecordAdapter(record: Record) {
        val records = DB.sharedInsance().daoSession.recordDao.loadAll() as ArrayList<Record>
        if (records.isEmpty()) {
            setVisibleNotRecord()
        }
        recordsAdapter?.deleteRecord(record)
    }

    override fun deleteRecord(recordId: Long) {
        val bundle = Bundle()
        bundle.putLong("recordId", recordId)
        val deleteDialog = RecordDeleteDialogFragment()
        deleteDialog.arguments = bundle
        // setTargetFragment lets the dialog reach this fragment through the RecordDeleteInterface
        // it implements.
        deleteDialog.setTargetFragment(this, 0)
        deleteDialog.show(parentFragmentManager, "recordDelete")
    }

    override fun notifyDataSetChanged() {
        // Posting through runOnUiThread lets callers on any thread refresh the list; once
        // detached, activity is null and nothing runs.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                recordsAdapter?.notifyDataSetChanged()
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A host that is not a HomeActivity makes this cast throw; a null activity leaves
        // notificationService null.
        notificationService = (activity as HomeActivity?)?.notificationService
    }

}

/*
 * Shows the top-level podcast genres and opens a tapped genre's podcasts in a
 * SubcategoriesFragment in subcategoriesContainer. When the view is created, the genres are read
 * from the database. If none are stored, the genre sync starts under the shimmer placeholder, or
 * the shimmer is hidden when offline, and complete() later builds the adapter from the database. A
 * tap goes through onClick, which may first show an interstitial; closing the ad opens the genre.
 * The updatePodcasts observer and PlayerManager's podcast status callback both redraw the rows.
 */
package com.app.radio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.adapters.PodcastAdapter
import com.app.radio.adapters.ShimmerAdapter
import com.app.radio.manager.PlayerManager
import com.app.radio.models.PodcastCategory
import com.app.radio.models.PodcastCategoryDao
import com.app.radio.sharing.Constant
import com.app.radio.sync.DB
import com.app.radio.sync.Synchronisation
import com.app.radio.utils.ItemOffsetDecoration
import com.app.radio.utils.Utils
import com.app.radio.viewmodels.UpdateViewModel
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * Podcast tab: lists the podcast genres and opens the podcasts of a tapped genre in
 * subcategoriesContainer. Genres are synced, with the shimmer shown, when none are stored.
 */
class PodcastFragment : Fragment(), PodcastAdapter.PodcastAdapterInterface,
    PlayerManager.PodcastStatusInterface, Synchronisation.SynchronizationChannelInterface {

    /**
     * Null until genres are available, so every call made through it with ?. does nothing before
     * then.
     */
    private var podcastAdapter: PodcastAdapter? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set by the ad listeners' onAdLoaded and cleared when an ad closes; showAd shows an ad only
     * while this is true.
     */
    private var isLoadedAd = false
    /**
     * Blocks further taps until the opened podcasts close (UpdateViewModel.openPodcasts).
     */
    private var isPodcastsOpen = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_podcast, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.podcastRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Rows are spaced by 2 dp, converted to pixels for this screen's density.
        recyclerView.addItemDecoration(ItemOffsetDecoration(Utils.convertDpToPixel(context, 2)))

        val podcastCategories = genres()
        if (podcastCategories.size == 0) {
            // With no network no sync starts, so the shimmer is hidden and the list stays empty
            // until synchronizePodcastsIfNeed runs.
            if (Utils.isNetworkAvailable(activity)) {
                animateShimmer()
                Synchronisation.sharedInsance()?.podcastCategorySynchronisation(this)
            } else {
                view.findViewById<ShimmerFrameLayout>(R.id.podcastShimmerViewContainer).visibility = View.GONE
            }
        } else {
            initAdapter(podcastCategories)
        }

        // The first load starts here, so an ad may already be ready by the first tap.
        loadInterstitial()
        // PlayerManager reports podcast status changes to onUpdateStatus.
        PlayerManager.setPodcastStatusInterface(this)

        val model = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
        // The id is the genre whose podcast plays; 0 clears the row indicator.
        model.updatePodcasts.observe(viewLifecycleOwner, Observer { podcastId: Long ->
            podcastAdapter?.setPodcastId(podcastId)
            // The whole list is redrawn because the adapter is not told which row changed.
            podcastAdapter?.notifyDataSetChanged()
        })
        model.openPodcasts.observe(viewLifecycleOwner, Observer {
            // Any emission re-enables taps; the value itself is ignored.
            isPodcastsOpen = false
        })
    }

    /**
     * Top-level genres (stored by the sync with ParentId 0), in priority order.
     */
    private fun genres(): List<PodcastCategory> {
        return DB.sharedInsance().daoSession.podcastCategoryDao.queryBuilder()
            .where(PodcastCategoryDao.Properties.ParentId.eq(0L))
            .orderAsc(PodcastCategoryDao.Properties.Priroity).list()
    }

    private fun animateShimmer() {
        // requireView throws without a view, so callers run this only once the view exists;
        // synchronizePodcastsIfNeed checks that first.
        val shimmerViewContainer = requireView().findViewById<ShimmerFrameLayout>(R.id.podcastShimmerViewContainer)
        shimmerViewContainer.visibility = View.VISIBLE
        val shimmerRecyclerView = requireView().findViewById<RecyclerView>(R.id.podcastShimmerRecyclerView)
        shimmerRecyclerView.layoutManager = LinearLayoutManager(context)
        shimmerRecyclerView.adapter = ShimmerAdapter()
        shimmerViewContainer.startShimmerAnimation()
    }

    private fun initAdapter(podcastCategories: List<PodcastCategory>) {
        podcastAdapter = PodcastAdapter(requireContext())
        // The adapter gets its own ArrayList copy of the query result.
        podcastAdapter!!.setCategories(ArrayList(podcastCategories))
        podcastAdapter!!.setRecycleViewClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.podcastRecyclerView).adapter = podcastAdapter
    }

    private fun loadInterstitial() {
        interstitialAd = InterstitialAd(context)
        interstitialAd!!.adUnitId = Constant.INTERSTITIAL
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }
        }
        interstitialAd?.loadAd(adRequest())
    }

    private fun adRequest(): AdRequest {
        val bundle = Bundle()
        // Asks for ads rated G, passed through the AdMob network extras.
        bundle.putString("max_ad_content_rating", "G")
        return AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
            .build()
    }

    /**
     * Shows the loaded interstitial, whose close opens the genre, and returns true; otherwise
     * starts a load and returns false.
     */
    private fun showAd(podcastCategory: PodcastCategory): Boolean {
        if (!isLoadedAd) {
            interstitialAd?.loadAd(adRequest())
            return false
        }
        // Replaces the listener set in loadInterstitial so that this ad's close opens this genre.
        // onAdLoaded is kept so the reload started on close marks the next ad as ready.
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
                isLoadedAd = false
                interstitialAd?.loadAd(adRequest())
                Utils.saveInterstitialTime(context)
                openPodcasts(podcastCategory)
            }

            override fun onAdLoaded() {
                isLoadedAd = true
            }
        }
        interstitialAd?.show()
        return true
    }

    private fun openPodcasts(podcastCategory: PodcastCategory) {
        val bundle = Bundle()
        // SubcategoriesFragment reads the genre id from this argument.
        bundle.putLong("podcastId", podcastCategory.id)
        val transaction = parentFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_top_start_fragment, R.anim.slide_top_end_fragment)
        val subcategoriesFragment = SubcategoriesFragment()
        subcategoriesFragment.arguments = bundle
        // replace swaps out any podcast list already shown in subcategoriesContainer.
        transaction.replace(R.id.subcategoriesContainer, subcategoriesFragment).commit()
        (activity as HomeActivity).hideMainWarning()
    }

    override fun onClick(podcastCategory: PodcastCategory, isRemoveAds: Boolean) {
        if (!isPodcastsOpen) {
            isPodcastsOpen = true
            // The checks short-circuit in order. With isRemoveAds true, or no ad due, showAd is
            // never called and the genre opens at once. Otherwise the genre opens here only when
            // showAd returns false because no ad was loaded; a shown ad opens it on close instead.
            if (isRemoveAds || !Utils.isNeedToShowAd(activity) || !showAd(podcastCategory)) {
                openPodcasts(podcastCategory)
            }
        }
    }

    /**
     * Genre sync finished; the genres are read back from the database.
     */
    override fun complete(obj: Any?) {
        // requireView needs the view to still exist when the sync reports completion.
        val view = requireView()
        view.findViewById<ShimmerFrameLayout>(R.id.podcastShimmerViewContainer).visibility = View.GONE
        view.findViewById<ShimmerFrameLayout>(R.id.podcastShimmerViewContainer).stopShimmerAnimation()
        // The genres are read back from the database; obj is not used.
        initAdapter(genres())
    }

    override fun onUpdateStatus() {
        // A status change redraws every row so the playing indicator follows the player.
        podcastAdapter?.notifyDataSetChanged()
    }

    fun removeAds() {
        podcastAdapter?.removeAds()
    }

    /**
     * Restarts the genre sync only if the view exists and no genres are stored yet.
     */
    fun synchronizePodcastsIfNeed() {
        if (view == null) return
        // Stored genres mean an earlier sync already succeeded, so nothing is restarted.
        if (genres().size == 0) {
            animateShimmer()
            Synchronisation.sharedInsance()?.podcastCategorySynchronisation(this)
        }
    }
}

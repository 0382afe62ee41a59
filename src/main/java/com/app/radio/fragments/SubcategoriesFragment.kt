/*
 * Shows a podcast's subcategories in a full-screen dialog and opens a ChannelsFragment for the one
 * tapped, sometimes after an interstitial or rewarded ad. onViewCreated reads podcastId from the
 * arguments and queries the local database for rows whose ParentId equals it. If there are none,
 * it starts a network sync whose result comes back through complete(), which stores the rows and
 * builds the list. A tap goes through initAdapter's listener, then showAd, then an ad close
 * callback, then openChannels. Sleep-timer and no-network banners push the list down through
 * ConstraintSet changes and translation animations.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.adapters.ShimmerAdapter
import com.app.radio.adapters.SubcategoriesAdapter
import com.app.radio.enums.ChannelType
import com.app.radio.manager.PlayerManager
import com.app.radio.manager.SleepManager
import com.app.radio.models.PodcastCategory
import com.app.radio.models.PodcastCategoryDao
import com.app.radio.services.NotificationService
import com.app.radio.sharing.Constant
import com.app.radio.sharing.LanguageHelper
import com.app.radio.sharing.Language
import com.app.radio.sync.DB
import com.app.radio.sync.Synchronisation
import com.app.radio.ui.hiddensearchwithrecyclerview.HiddenSearchWithRecyclerView
import com.app.radio.ui.swipebacklayout.SwipeBackLayout
import com.app.radio.utils.ItemOffsetDecoration
import com.app.radio.utils.Utils
import com.app.radio.viewmodels.BottomPlayerViewModel
import com.app.radio.viewmodels.UpdateViewModel
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

import java.util.Locale

class SubcategoriesFragment : DialogFragment(),
    HiddenSearchWithRecyclerView.SearchViewInterface, PlayerManager.SubcategoryStatusInterface,
    Synchronisation.SynchronizationChannelInterface {

    /**
     * Created in loadInterstitial; its listener is later replaced by setInterstitialListener so
     * that closing the ad opens the tapped subcategory.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Blocks repeated taps: the first tap sets it and later taps are ignored until
     * allowSubcategoriesClick clears it.
     */
    private var isChannelsOpen = false

    /**
     * Set true by the load callbacks of both ad types and false when an ad closes.
     */
    private var isLoadedAd = false

    private var notificationService: NotificationService? = null

    private var rewardedAd: RewardedVideoAd? = null

    private var subcategoriesAdapter: SubcategoriesAdapter? = null

    /**
     * Stays -1 until onViewCreated reads the "podcastId" argument, so database queries must run
     * after that read.
     */
    private var podcastId = -1L

    /**
     * Chooses which ad showAd uses: true means the interstitial, false the rewarded video.
     */
    private var isShowInterstitialAd = true

    /**
     * Shows the placeholder shimmer list while a sync runs; complete() hides it and stops the
     * animation.
     */
    private fun animateShimmer() {
        requireView().findViewById<ShimmerFrameLayout>(R.id.channelsShimmerViewContainer).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.shimmerRecyclerView).layoutManager = LinearLayoutManager(context)
        val shimmerAdapter = ShimmerAdapter()
        requireView().findViewById<RecyclerView>(R.id.shimmerRecyclerView).adapter = shimmerAdapter
        requireView().findViewById<ShimmerFrameLayout>(R.id.channelsShimmerViewContainer).startShimmerAnimation()
    }

    /**
     * Compares paths case-insensitively in the default locale, so "US" matches "us". With no match
     * it falls back to the first language, which means the list must not be empty.
     */
    private fun countryForPath(
        languages: ArrayList<Language>,
        path: String
    ): Language {
        for (language in languages) {
            if (language.path.toLowerCase(Locale.getDefault()) == path.toLowerCase(Locale.getDefault())) {
                return language
            }
        }
        return languages[0]
    }

    /**
     * The adapter is created once and reused, so later calls only swap its data and set the click
     * listener again.
     */
    private fun initAdapter(podcastCategories: List<PodcastCategory>) {
        if (subcategoriesAdapter == null) {
            subcategoriesAdapter = SubcategoriesAdapter(requireContext())
        }

        subcategoriesAdapter!!.setPodcastCategories(podcastCategories)
        subcategoriesAdapter!!.setRecycleViewClickListener(object : SubcategoriesAdapter.SubcategoriesAdapterClickListener {
            override fun onClick(podcastCategory: PodcastCategory, isRemoveAds: Boolean) {
                // If no ad is needed or no ad has loaded, openChannels runs at once. If an ad is
                // shown, showAd returns true and openChannels waits for that ad's close callback.
                if (!isChannelsOpen) {
                    isChannelsOpen = true

                    if (isRemoveAds) {
                        openChannels(podcastCategory)
                    } else {
                        if (Utils.isNeedToShowAd(activity)) {

                            if (!showAd(podcastCategory)) {
                                openChannels(podcastCategory)
                            }
                        } else {
                            openChannels(podcastCategory)
                        }
                    }
                }
            }
        })
    }

    /**
     * A 1 dp offset decoration is added on each call, so calling this again on the same
     * RecyclerView stacks another decoration.
     */
    private fun initSubcategoriesRecyclerView(podcastCategories: List<PodcastCategory>) {
        requireView().findViewById<RecyclerView>(R.id.subcategoryRecycleView)
            .addItemDecoration(ItemOffsetDecoration(Utils.convertDpToPixel(context, 1)))

        requireView().findViewById<RecyclerView>(R.id.subcategoryRecycleView).setHasFixedSize(true)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.subcategoryRecycleView).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.subcategoryRecycleView).adapter = subcategoriesAdapter

        // PlayerManager.subcategoryId is read on each pass but does not depend on i. The loop
        // scrolls to the first subcategory whose id matches the current one; with no match, the
        // list keeps its position.
        for (i in podcastCategories.indices) {
            val id = PlayerManager.subcategoryId
            if (id == podcastCategories[i].id) {
                requireView().findViewById<RecyclerView>(R.id.subcategoryRecycleView).scrollToPosition(i)
                break
            }
        }
    }

    /**
     * Builds the interstitial and starts loading it at view creation so that an ad may be ready by
     * the first tap. The "max_ad_content_rating" extra of "G" is passed through the AdMob
     * network-extras bundle.
     */
    private fun loadInterstitial() {
        interstitialAd = InterstitialAd(context)
        interstitialAd!!.adUnitId = Constant.INTERSTITIAL
        val bundle = Bundle()
        bundle.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
            .build()

        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                isLoadedAd = true
            }
        }

        interstitialAd?.loadAd(adRequest)
    }

    /**
     * Prepares the rewarded video instance and starts loading it. Only the loaded callback does
     * anything here; setRewardedListener swaps in a listener that opens channels when the ad
     * closes.
     */
    private fun loadRewarded() {

        rewardedAd = MobileAds.getRewardedVideoAdInstance(context)
        rewardedAd?.userId = "userId"
        val bundle = Bundle()
        bundle.putString("max_ad_content_rating", "G")
        val adRequest = AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
            .build()

        rewardedAd?.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewarded(reward: RewardItem) {

            }

            override fun onRewardedVideoAdClosed() {

            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

            }

            override fun onRewardedVideoAdLeftApplication() {

            }

            override fun onRewardedVideoAdLoaded() {
                isLoadedAd = true
            }

            override fun onRewardedVideoAdOpened() {

            }

            override fun onRewardedVideoCompleted() {

            }

            override fun onRewardedVideoStarted() {

            }
        }
        rewardedAd?.loadAd(Constant.REWARDED, adRequest)
    }

    /**
     * Passes subcategoryId, podcastId and isPodcast=true to a new ChannelsFragment and puts it in
     * channelsContainer with slide animations. Then it hides the sleep bar and resets the list
     * position through hideWarning.
     */
    private fun openChannels(podcastCategory: PodcastCategory) {
        val arguments = Bundle()
        arguments.putLong("subcategoryId",podcastCategory.id)
        arguments.putLong("podcastId", podcastId)
        arguments.putBoolean("isPodcast", true)
        val transaction = parentFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_top_start_fragment, R.anim.slide_top_end_fragment)
        val channelsFragment = ChannelsFragment()
        channelsFragment.arguments = arguments
        transaction.replace(R.id.channelsContainer, channelsFragment).commit()
        requireView().findViewById<View>(R.id.sleepRelativeLayout).visibility = View.GONE
        hideWarning()
    }

    /**
     * Rebuilds the list's constraints from the current layout. The bottom anchor depends on
     * whether a PlayerFragment is present and on isSleepTime. With a player and a sleep bar it is
     * subcategoriesSleepTopGuideline; with a player only, subcategoriesTopGuideline; with a sleep
     * bar only, subcategoriesBottomGuideline1; with neither, the parent bottom.
     */
    private fun positionRecyclerView(isSleepTime: Boolean) {
        val constraintSet = ConstraintSet()
        // Cloning first keeps every other constraint as it is; only the connections set below
        // change when applyTo runs.
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.subcategoriesConstraintLayout))
        constraintSet.connect(R.id.hiddenSearchWithRecyclerView,ConstraintSet.TOP, R.id.subcategoriesTitleGuideline, ConstraintSet.BOTTOM)
        constraintSet.connect(R.id.hiddenSearchWithRecyclerView, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        constraintSet.connect(R.id.hiddenSearchWithRecyclerView, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)

        if ((activity?.supportFragmentManager?.findFragmentById(R.id.playerContainer) as PlayerFragment?) != null) {
            if (isSleepTime) {
                constraintSet.connect(
                    R.id.hiddenSearchWithRecyclerView,
                    ConstraintSet.BOTTOM,
                    R.id.subcategoriesSleepTopGuideline,
                    ConstraintSet.BOTTOM
                )
            } else {
                constraintSet.connect(
                    R.id.hiddenSearchWithRecyclerView,
                    ConstraintSet.BOTTOM,
                    R.id.subcategoriesTopGuideline,
                    ConstraintSet.BOTTOM)
            }
        } else {
            if (isSleepTime) {
                constraintSet.connect(R.id.hiddenSearchWithRecyclerView,ConstraintSet.BOTTOM, R.id.subcategoriesBottomGuideline1, ConstraintSet.BOTTOM)
            } else {
                constraintSet.connect(R.id.hiddenSearchWithRecyclerView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
        }
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.subcategoriesConstraintLayout))
    }

    /**
     * Waits for the first pre-draw so that measured widths exist, then removes the listener so
     * this runs once.
     */
    private fun setDescriptionPadding() {
        requireView().findViewById<ImageView>(R.id.closeSubcategories)
            .viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    requireView().findViewById<ImageView>(R.id.closeSubcategories)
                        .viewTreeObserver.removeOnPreDrawListener(this)

                    // Pads the title on both sides when its text would run under the close icon.
                    // For example, with a title 1000 px wide and an icon 100 px wide, the limit is
                    // 800 px. A text width of 850 px gives padding of 100 px + 3 dp on each side;
                    // otherwise the padding is cleared.
                    if (Utils.getTextWidth(
                            requireView().findViewById<TextView>(R.id.subcategoriesTitle).paint,
                            requireView().findViewById<TextView>(R.id.subcategoriesTitle).text.toString()
                        ) > requireView().findViewById<TextView>(R.id.subcategoriesTitle).width - requireView().findViewById<ImageView>(R.id.closeSubcategories).measuredWidth * 2
                    ) {
                        requireView().findViewById<TextView>(R.id.subcategoriesTitle).setPadding(
                            requireView().findViewById<ImageView>(R.id.closeSubcategories).measuredWidth + Utils.convertDpToPixel(context, 3),
                            0,
                            requireView().findViewById<ImageView>(R.id.closeSubcategories).measuredWidth + Utils.convertDpToPixel(context, 3),0
                        )
                    } else {
                        requireView().findViewById<TextView>(R.id.subcategoriesTitle).setPadding(0, 0, 0, 0)
                    }
                    // Returning true lets this frame draw.
                    return true
                }
            })
    }

    /**
     * Called on each tap before showing an interstitial, so the close callback opens the category
     * that was tapped.
     */
    private fun setInterstitialListener(podcastCategory: PodcastCategory) {
        interstitialAd?.adListener = object : AdListener() {
            // After the user closes the ad, it loads the next interstitial, records the
            // interstitial time that Utils.isNeedToShowAd can check, and then opens the channels.
            override fun onAdClosed() {
                isShowInterstitialAd = true
                isLoadedAd = false
                val bundle = Bundle()
                bundle.putString("max_ad_content_rating", "G")
                val adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                    .build()
                interstitialAd?.loadAd(adRequest)
                Utils.saveInterstitialTime(context)
                openChannels(podcastCategory)
            }

            override fun onAdLoaded() {
                isLoadedAd = true
            }
        }
    }

    private fun setOnClickListener() {
        requireView().findViewById<ImageView>(R.id.closeSubcategories).setOnClickListener {
            closeSubcategories()
        }

        // Ends the sleep timer through SleepManager, then clears the warning here and in the
        // player fragment if one is in playerContainer.
        requireView().findViewById<ImageView>(R.id.cancelSleep).setOnClickListener {
            SleepManager.sharedInstance().finish(true)
            hideWarning()
            val playerFragment = parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?
            playerFragment?.hidePlayerWarning()
        }
    }

    /**
     * Counterpart of setInterstitialListener for the rewarded video. Only the closed and loaded
     * callbacks do anything.
     */
    private fun setRewardedListener(podcastCategory: PodcastCategory) {
        rewardedAd?.rewardedVideoAdListener = object : RewardedVideoAdListener {
            override fun onRewarded(reward: RewardItem) {

            }

            // Closing the rewarded ad sets isShowInterstitialAd back to true, records the time and
            // opens the tapped category.
            override fun onRewardedVideoAdClosed() {
                isLoadedAd = false
                isShowInterstitialAd = true
                val bundle = Bundle()
                bundle.putString("max_ad_content_rating", "G")
                val adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                    .build()
                interstitialAd?.loadAd(adRequest)
                Utils.saveInterstitialTime(context)
                openChannels(podcastCategory)
            }

            override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

            }

            override fun onRewardedVideoAdLeftApplication() {

            }

            override fun onRewardedVideoAdLoaded() {
                isLoadedAd = true
            }

            override fun onRewardedVideoAdOpened() {

            }

            override fun onRewardedVideoCompleted() {

            }

            override fun onRewardedVideoStarted() {

            }
        }
    }

    /**
     * Looks up the parent category by podcastId and shows its name. list()[0] requires that row to
     * exist in the database.
     */
    private fun setSubcategoriesTitle() {
        val db = DB.sharedInsance()
        val daoSession = db!!.daoSession
        val podcastCategory = (daoSession!!.podcastCategoryDao.queryBuilder()
            .where(PodcastCategoryDao.Properties.Id.eq(podcastId))
            .orderAsc(PodcastCategoryDao.Properties.Priroity).list()[0])

        requireView().findViewById<TextView>(R.id.subcategoriesTitle).text = podcastCategory.name
    }

    private fun setSwipeBackListener() {
        requireView().findViewById<SwipeBackLayout>(R.id.subCategoriesSwipeBackLayout).setSwipeBackListener(object : SwipeBackLayout.OnSwipeBackListener {
            override fun onViewPositionChanged(mView: View, swipeBackFraction: Float, swipeBackFactor: Float) {

            }

            // isEnd means the swipe went all the way, so the dialog closes without the slide-out
            // animation.
            override fun onViewSwipeFinished(mView: View, isEnd: Boolean) {
                if (isEnd) {
                    dismiss()
                }
            }

        })
    }

    // Shows the loaded ad, or starts loading one; returns whether an ad was shown
    private fun showAd(podcastCategory: PodcastCategory): Boolean {

        // The listener is set before show() so that the close callback knows which category to
        // open.
        if (isShowInterstitialAd) {
            setInterstitialListener(podcastCategory)
        } else {
            setRewardedListener(podcastCategory)
        }

        // isLoadedAd is shared by both ad types, so the ad due next is asked whether it has loaded.
        val isDueAdLoaded = if (isShowInterstitialAd) interstitialAd?.isLoaded == true else rewardedAd?.isLoaded == true
        if (isDueAdLoaded) {
            if (isShowInterstitialAd) {
                interstitialAd?.show()
            } else {
                rewardedAd?.show()
            }
        } else {
            // When the due ad is not ready, it starts a load and returns false, so the caller
            // opens the channels at once and the ad can show on a later tap.
            val bundle = Bundle()
            bundle.putString("max_ad_content_rating", "G")

            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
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
     * Queries the database again on each search, then keeps the rows whose name contains the
     * query, ignoring case. For example, "tech" keeps "Technology" and "Tech News". A null or
     * empty query restores the full list, and rows with a null name never match.
     */
    private fun updateChannelsFromQuery(query: String?) {
        val db = DB.sharedInsance()
        val daoSession = db!!.daoSession
        val allSubcategories: MutableList<PodcastCategory> = (daoSession!!.podcastCategoryDao.queryBuilder()
            .where(PodcastCategoryDao.Properties.ParentId.eq(podcastId))
            .orderAsc(PodcastCategoryDao.Properties.Priroity).list())

        val filteredSubcategoriesList = ArrayList<PodcastCategory>()

        if (query != null && query.isNotEmpty()) {
            for (podcastCategory in allSubcategories) {
                if (podcastCategory.name != null && podcastCategory.name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                    filteredSubcategoriesList.add(podcastCategory)
                }
            }
        } else {
            filteredSubcategoriesList.addAll(allSubcategories)
        }

        subcategoriesAdapter?.setPodcastCategories(filteredSubcategoriesList)
        subcategoriesAdapter?.notifyDataSetChanged()
    }

    /**
     * Called from outside to re-enable taps after the opened channels close.
     */
    fun allowSubcategoriesClick() {
        isChannelsOpen = false
    }

    /**
     * Slides the whole swipe layout down by its own height over 500 ms and dismisses the dialog
     * only when the animation ends. Back presses also come through here.
     */
    fun closeSubcategories() {
        val slideOut = ObjectAnimator.ofFloat(requireView().findViewById<SwipeBackLayout>(R.id.subCategoriesSwipeBackLayout), "translationY", requireView().findViewById<SwipeBackLayout>(R.id.subCategoriesSwipeBackLayout).height.toFloat())
        slideOut.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                dismiss()
            }

            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationStart(p0: Animator?) {
            }

        })

        slideOut.duration = 500
        slideOut.start()
    }

    /**
     * Sync callback with the downloaded categories. Each row gets parentId = podcastId because the
     * stored rows are later found by ParentId. An empty result shows the empty layout. Otherwise
     * the rows are inserted or replaced in one transaction and the list is built. The shimmer is
     * hidden in both cases.
     */
    override fun complete(data: Any?) {

        val podcastCategories = data as ArrayList<PodcastCategory>
        for (podcastCategory in podcastCategories) {
            podcastCategory.parentId = podcastId
        }

        if (podcastCategories.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.podcastCategoriesEmptyLinearLayout).visibility = View.VISIBLE
        } else {
            val db = DB.sharedInsance()
            val daoSession = db!!.daoSession
            daoSession!!.podcastCategoryDao.insertOrReplaceInTx(podcastCategories)
            initAdapter(podcastCategories)
            initSubcategoriesRecyclerView(podcastCategories)
        }

        requireView().findViewById<ShimmerFrameLayout>(R.id.channelsShimmerViewContainer).visibility = View.GONE
        requireView().findViewById<ShimmerFrameLayout>(R.id.channelsShimmerViewContainer).stopShimmerAnimation()
    }

    /**
     * Search text from HiddenSearchWithRecyclerView goes straight to the database filter.
     */
    override fun filter(text: String) {
        updateChannelsFromQuery(text)
    }

    /**
     * Reverses showWarning: it restores the bottom anchor without the sleep bar and animates the
     * list and empty view back to translationY 0 over 300 ms.
     */
    fun hideWarning() {
        positionRecyclerView(false)
        requireView().findViewById<View>(R.id.sleepRelativeLayout).visibility = View.GONE
        val animator = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.hiddenSearchWithRecyclerView), "translationY", 0F)
        animator.duration = 300
        animator.start()

        val animatorEmpty = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.emptyView), "translationY", 0F)
        animatorEmpty.duration = 300
        animatorEmpty.start()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Set here because the dialog window exists by this point.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
        // The cast requires the hosting activity to be a HomeActivity.
        notificationService = (activity as HomeActivity).notificationService
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Overrides back so that the dialog slides out through closeSubcategories instead of
        // closing at once.
        val dialog = object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                closeSubcategories()
            }
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subcategories, container, false)
    }

    /**
     * Tells the activity-scoped UpdateViewModel that the podcasts screen can open again. It resets
     * the bottom player text when a podcast is playing and asks HomeActivity to show the sleep and
     * network warnings again.
     */
    override fun onDestroy() {
        super.onDestroy()
        val model = ViewModelProviders.of(requireActivity()).get(UpdateViewModel::class.java)
        model.setOpenPodcasts(true)
        if (PlayerManager.channelType != null && PlayerManager.channelType == ChannelType.PODCAST) {
            val bottomPlayerViewModel: BottomPlayerViewModel =
                ViewModelProviders.of(requireActivity()).get(
                    BottomPlayerViewModel::class.java
                )
            bottomPlayerViewModel.setHomeBottomPlayer("")
        }
        val homeActivity = requireActivity() as HomeActivity
        homeActivity.showSleepTimeIfNeed()
        if (!Utils.isNetworkAvailable(context)) {
            homeActivity.showNetworkWarning()
        }
    }

    /**
     * Updates the sleep bar with the remaining minutes.
     */
    fun onMinuteChange(minute: Int) {
        requireView().findViewById<TextView>(R.id.sleepCounter).text = getString(R.string.sleep_counter, minute)
    }

    /**
     * PlayerManager callback; redraws all rows so that they show the current playback state.
     */
    override fun onUpdate() {
        subcategoriesAdapter?.notifyDataSetChanged()
    }

    /**
     * Order matters here. podcastId is read before any query, stored rows are used if present, and
     * otherwise a sync starts only when the network is available. Ads, the player callback, title
     * layout and warnings come after.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<HiddenSearchWithRecyclerView>(R.id.hiddenSearchWithRecyclerView).setSearchViewInterface(this)
        setSwipeBackListener()

        podcastId = requireArguments().getLong("podcastId", -1)

        val db = DB.sharedInsance()
        val daoSession = db!!.daoSession
        val list: MutableList<PodcastCategory> = (daoSession!!.podcastCategoryDao.queryBuilder()
            .where(PodcastCategoryDao.Properties.ParentId.eq(podcastId))
            .orderAsc(PodcastCategoryDao.Properties.Priroity).list())

        if (list.size == 0) {
            val languages = LanguageHelper.languages(context)
            val language =
                countryForPath(languages, Constant.COUNTRY!!)
            if (Utils.isNetworkAvailable(activity)) {
                animateShimmer()
                val synchronisation = Synchronisation.sharedInsance()
                synchronisation?.podCastCategorySynchronisation(this, language.code, podcastId)
            }
        } else {
            initAdapter(list)
            initSubcategoriesRecyclerView(list)
        }

        loadInterstitial()
        loadRewarded()

        PlayerManager.setSubcategoryStatusInterface(this)

        setDescriptionPadding()
        setSubcategoriesTitle()
        // With a player showing, the list's bottom is anchored above it before any warning is
        // applied.
        if ((activity?.supportFragmentManager?.findFragmentById(R.id.playerContainer) as PlayerFragment?) != null) {
            setPlayerPosition(true)
        }
        showSleepTimeIfNeed()
        setOnClickListener()
        if (!Utils.isNetworkAvailable(context)) {
            showNetworkWarning()
        }
    }

    fun removeAds() {
        subcategoriesAdapter?.removeAds()
    }

    /**
     * Anchors the list's top under the sleep bar and its bottom either above the player or at the
     * parent bottom. positionRecyclerView, called from showWarning or hideWarning, later replaces
     * the top anchor with subcategoriesTitleGuideline.
     */
    fun setPlayerPosition(isPlayerOpen: Boolean) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.subcategoriesConstraintLayout))
        constraintSet.connect(R.id.hiddenSearchWithRecyclerView, ConstraintSet.LEFT,ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
        constraintSet.connect(R.id.hiddenSearchWithRecyclerView, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)

        if (isPlayerOpen) {
            constraintSet.connect(R.id.hiddenSearchWithRecyclerView, ConstraintSet.BOTTOM, R.id.subcategoriesTopGuideline, ConstraintSet.BOTTOM)
        } else {
            constraintSet.connect(R.id.hiddenSearchWithRecyclerView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        }
        constraintSet.connect(R.id.hiddenSearchWithRecyclerView, ConstraintSet.TOP, R.id.sleepRelativeLayout, ConstraintSet.BOTTOM)
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.subcategoriesConstraintLayout))
    }

    /**
     * Reuses the sleep bar as a network banner: the cancel button is hidden and the counter text
     * is replaced.
     */
    fun showNetworkWarning() {
        requireView().findViewById<View>(R.id.sleepRelativeLayout).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.cancelSleep).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.sleepCounter).text =
            getString(R.string.network_connection)
        showWarning()
    }

    /**
     * Returns early if either time is zero. Otherwise it shows the minutes left as fullTime −
     * elapsedTime + 1; for example, 30 and 10 show 21.
     */
    fun showSleepTimeIfNeed() {
        val elapsedTime: Int? = SleepManager.sharedInstance().elapsedTime
        val fullTime: Int? = SleepManager.sharedInstance().fullTime

        if (elapsedTime != null) {
            if (elapsedTime == 0) {
                return
            }
        }

        if (fullTime != null) {
            if (fullTime == 0) {
                return
            }
        }

        requireView().findViewById<ImageView>(R.id.cancelSleep).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.sleepRelativeLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.sleepCounter).text =
            getString(R.string.sleep_counter, fullTime!! - elapsedTime!! + 1)
        showWarning()
    }

    /**
     * Without a network the banner shows the network message and no cancel button. Otherwise the
     * cancel button is shown. The list and empty view then move down by 4% of the screen height
     * over 300 ms; a 2000 px display gives 80 px.
     */
    fun showWarning() {
        if (!Utils.isNetworkAvailable(context)) {
            requireView().findViewById<View>(R.id.sleepRelativeLayout).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.cancelSleep).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.sleepCounter).text =
                getString(R.string.network_connection)
        } else {
            requireView().findViewById<ImageView>(R.id.cancelSleep).visibility = View.VISIBLE
        }
        positionRecyclerView(true)
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels

        requireView().findViewById<View>(R.id.sleepRelativeLayout).visibility = View.VISIBLE
        val animator = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.hiddenSearchWithRecyclerView), "translationY", ((height * 0.04).toFloat()))
        animator.duration = 300
        animator.start()

        val animatorEmpty = ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.emptyView), "translationY", ((height * 0.04).toFloat()))
        animatorEmpty.duration = 300
        animatorEmpty.start()
    }

    /**
     * Starts the shimmer and a category sync when no rows with ParentId equal to podcastId are
     * stored. Results arrive in complete().
     */
    fun synchronizeSubcategoriesIfNeed() {
        val db = DB.sharedInsance()
        val daoSession = db!!.daoSession
        val list: MutableList<PodcastCategory> = (daoSession!!.podcastCategoryDao.queryBuilder()
            .where(PodcastCategoryDao.Properties.ParentId.eq(podcastId))
            .orderAsc(PodcastCategoryDao.Properties.Priroity).list())
        if (list.size == 0) {
            animateShimmer()
            val languages = LanguageHelper.languages(context)
            val language =
                countryForPath(languages, Constant.COUNTRY!!)
            val synchronisation = Synchronisation.sharedInsance()
            synchronisation?.podCastCategorySynchronisation(this, language.code, podcastId)
        }
    }
}

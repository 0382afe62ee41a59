/*
 * Runs the app's main screen: a six-page pager of station, category, world, podcast, favorite and
 * record fragments, plus a settings drawer, a bottom player and a banner for network loss or the
 * sleep timer. onCreate opens the local database, builds the pager, starts channel
 * synchronisation, starts and binds the notification service and registers a connectivity
 * receiver. Network, sync, notification and sleep-timer events come back here and go to the top
 * overlay: the open player, then the channels list, then subcategories, else the activity's own
 * banner. Other methods reach tabs by fixed pager index, so setupPagerAdapter's order is shared
 * state.
 */
package com.app.radio.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import com.app.radio.R
import com.app.radio.adapters.ShimmerAdapter
import com.app.radio.dialogfragments.RateDialogFragment
import com.app.radio.dialogfragments.SleepDialogFragment
import com.app.radio.enums.ChannelType
import com.app.radio.enums.PlayerStatus
import com.app.radio.fragments.CategoriesFragment
import com.app.radio.fragments.ChannelsFragment
import com.app.radio.fragments.CountryFragment
import com.app.radio.fragments.FavoriteFragment
import com.app.radio.fragments.PlayerFragment
import com.app.radio.fragments.PodcastFragment
import com.app.radio.fragments.RecordsFragment
import com.app.radio.fragments.SettingsDrawerFragment
import com.app.radio.fragments.SubcategoriesFragment
import com.app.radio.fragments.WorldFragment
import com.app.radio.generator.UpgradeHelper
import com.app.radio.manager.PlayerManager
import com.app.radio.manager.SleepManager
import com.app.radio.models.DaoMaster
import com.app.radio.services.NotificationService
import com.app.radio.sharing.Constant
import com.app.radio.sharing.Language
import com.app.radio.sharing.LanguageHelper
import com.app.radio.sync.DB
import com.app.radio.sync.Synchronisation
import com.app.radio.utils.NetworkUtil
import com.app.radio.utils.Utils
import com.app.radio.viewmodels.BottomPlayerViewModel

import java.util.Locale

import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements the country, world, sleep dialog and SleepManager callbacks, so it receives the
 * chosen sleep time, each minute tick of the timer and the timer's finish.
 */
class HomeActivity : AppCompatActivity(), View.OnClickListener, CountryFragment.HomeFragmentInterface, WorldFragment.WorldFragmentInterface, SleepDialogFragment.OnSleepFragmentListener, SleepManager.SleepManagerInterface {

    /**
     * Drawer fragment found by id in initNavigationView; it is null if the layout has none, in
     * which case setSleepTime skips closing the drawer.
     */
    private var settingsFragment: SettingsDrawerFragment? = null
    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private var networkChangeReceiver: NetworkChangeReceiver? = null
    /**
     * Set to false whenever the bottom player LiveData emits; setChannelsPosition uses its own
     * parameter of the same name instead.
     */
    private var isPlayerOpen = false
    /**
     * Set by mConnection once the bound service connects and cleared on disconnect, so it stays
     * null until binding completes; onDestroy reaches it through a safe call.
     */
    var notificationService: NotificationService? = null
    /**
     * Replaced whenever the language or country changes; positions 0 to 5 hold country,
     * categories, world, podcast, favorites and records, and other methods cast getItem results by
     * those positions.
     */
    var myPagerAdapter: MyPagerAdapter? = null

    /**
     * Registered in onCreate for the system connectivity action; it reads the status before
     * checking the action, and any non-zero status counts as connected.
     */
    inner class NetworkChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = NetworkUtil.getConnectivityStatusString(context)
            if ("android.net.conn.CONNECTIVITY_CHANGE" == intent.action) {
                // On reconnect the banner gets its cancel button back, warnings on the top overlay
                // are cleared, and each tab or overlay that supports it decides whether it needs
                // to resync.
                if (status != 0) {
                    // Undoes the offline form of the sleep banner that onCreate sets up, in which
                    // the cancel button is hidden and the network message is shown.
                    sleepRelativeLayout.visibility = View.GONE
                    cancelSleep.visibility = View.VISIBLE

                    hideWarning()

                    (supportFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?)?.hidePlayerWarning()
                    (myPagerAdapter?.getItem(1) as CategoriesFragment).synchronizeCategoriesIfNeed()
                    (myPagerAdapter?.getItem(3) as PodcastFragment).synchronizePodcastsIfNeed()

                    (supportFragmentManager.findFragmentById(R.id.channelsContainer) as ChannelsFragment?)?.synchronizeChannelsIfNeed()
                    (supportFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?)?.synchronizeSubcategoriesIfNeed()

                    // Default-channel sync runs again; if data is still missing,
                    // startSynchronisation restarts the shimmer.
                    startSynchronisation()
                    // Ad settings are requested on each reconnect as well as at startup when
                    // online.
                    Synchronisation.sharedInsance()?.getAdSettings(packageName)
                } else {
                    // The timer is finished before showWarning, which on the main screen replaces
                    // the counter text with the network message while offline.
                    SleepManager.sharedInstance().finishSleepTimer()
                    showWarning()
                }
            }
        }
    }

    /**
     * Refreshes the tab that owns the playing channel type whenever the notification service
     * broadcasts a change; it is registered in onResume.
     */
    private val notificationChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateChannels()
        }
    }


    /**
     * Receives the local synchronisationFinish broadcast, which onCreate registers before the
     * first sync starts.
     */
    private val synchronisationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The shimmer is hidden only once nothing more needs syncing.
            if (!Synchronisation.sharedInsance()!!.isNeedSynchronisation(context)) {
                countryChannelsShimmerViewContainer.visibility = View.GONE
                countryChannelsShimmerViewContainer.stopShimmerAnimation()
            }else {
                // The shimmer stays visible while other data is pending; its animation is not
                // restarted here.
                countryChannelsShimmerViewContainer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows placeholder rows while default channels sync; each call attaches a fresh layout
     * manager and ShimmerAdapter, replacing the previous ones.
     */
    private fun animateShimmer() {
        countryChannelsShimmerViewContainer.visibility = View.VISIBLE
        countryChannelsShimmerRecyclerView.setLayoutManager(LinearLayoutManager(this))
        val adapter = ShimmerAdapter()
        countryChannelsShimmerRecyclerView.setAdapter(adapter)
        countryChannelsShimmerViewContainer.startShimmerAnimation()
    }


    //NotificationServiceConnection

    private val mConnection = object : ServiceConnection {
        // The binder is cast to NotificationService.LocalBinder, so this connection only works
        // with the in-process service bound below.
        override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
            notificationService = (iBinder as NotificationService.LocalBinder).service
        }

        // Clearing the field turns the later safe calls on notificationService into no-ops.
        override fun onServiceDisconnected(arg0: ComponentName) {
            notificationService = null
        }
    }


    /**
     * BIND_AUTO_CREATE creates the service if needed; onCreate also starts it with startService,
     * so it stays alive after an unbind.
     */
    private fun bindService() {
        bindService(Intent(this, NotificationService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opens the local database named radioapp through the upgrade helper and creates a DAO
        // session before any sync or cleanup code below runs.
        val helper = UpgradeHelper(this, "radioapp")
        helper.context = this
        val db = helper.writableDatabase
        val daoMaster = DaoMaster(db)
        daoMaster.newSession()

        // The DB singleton is initialised before deleteOldInvalidRecords and the first
        // synchronisation, both of which run later in this method.
        DB.sharedInsance().initialize(this)

        // The rate prompt is considered only when online.
        if (Utils.isNetworkAvailable(this)) {
            if (Utils.isNeedToRate(this)) {
                val dialog = RateDialogFragment()
                dialog.show(supportFragmentManager, "rate")
            }
        }

        // The layout must be set before any synthetic view property below is touched.
        this.setContentView(R.layout.activity_home)

        Utils.deleteOldInvalidRecords(this)

        // With six pages, a limit of five keeps every page attached from any current position.
        mainViewPager.offscreenPageLimit = 5
        setupPagerAdapter()

        // The header is bound after the adapter is set; onActivityResult repeats the same pairing
        // whenever it rebuilds the adapter.
        pagerHeader.setViewPager(mainViewPager)
        // Registered before startSynchronisation so that a finish broadcast from the first sync is
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(synchronisationReceiver, IntentFilter("synchronisationFinish"))
        startSynchronisation()

        this.startService(Intent(this, NotificationService::class.java))
        // The view model is scoped to this activity; its homeBottomPlayer LiveData drives
        // startBottomPlayer.
        val viewModel = ViewModelProviders.of(this).get(BottomPlayerViewModel::class.java)
        startBottomPlayer(viewModel)

        setOnClickListener()
        setCountryFlag()
        initNavigationView()

        bindService()

        // Connectivity changes arrive as a global system broadcast, unlike the sync and
        // notification broadcasts, which go through LocalBroadcastManager.
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        networkChangeReceiver = NetworkChangeReceiver()
        registerReceiver(networkChangeReceiver, intentFilter)

        // When starting offline, the sleep banner is reused for the network message with the
        // cancel button hidden, and the pager slides down to make room.
        if (Utils.isNetworkAvailable(this)) {
            Synchronisation.sharedInsance()?.getAdSettings(packageName)
        } else {
            sleepRelativeLayout.visibility = View.VISIBLE
            cancelSleep.visibility = View.GONE
            sleepCounter.text = getString(R.string.network_connection)

            showMainWarning()
        }
    }

    /**
     * The first tab's title and the first sync key come from Constant.COUNTRY, not from the saved
     * preference.
     */
    private val country: String
        get() {
            return Constant.COUNTRY
        }


    /**
     * Adds the fragments in a fixed order that the getItem casts and getPageTitle depend on; each
     * call creates new fragment instances.
     */
    private fun setupPagerAdapter() {
        this.myPagerAdapter = MyPagerAdapter(this.supportFragmentManager)
        var homeFragment = CountryFragment()
        homeFragment.setHomeFragmentInterface(this)
        this.myPagerAdapter?.addFragment(homeFragment)
        this.myPagerAdapter?.addFragment(CategoriesFragment())
        val worldFragment = WorldFragment()
        worldFragment.setHomeFragmentInterface(this)
        this.myPagerAdapter?.addFragment(worldFragment)
        this.myPagerAdapter?.addFragment(PodcastFragment())
        this.myPagerAdapter?.addFragment(FavoriteFragment())
        this.myPagerAdapter?.addFragment(RecordsFragment())
        mainViewPager.adapter = this.myPagerAdapter
        // A new listener is added on each call, so rebuilding the adapter adds another; each
        // listener only hides the keyboard when the page changes.
        mainViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                Utils.hideKeyboard(this@HomeActivity)
            }
        })
    }

    /**
     * Each emission from homeBottomPlayer marks the player closed and notifies the tab that owns
     * the current channel type; channel types not listed fall through without action.
     */
    private fun startBottomPlayer(model: BottomPlayerViewModel) {
        model.homeBottomPlayer.observe(this, Observer {
            isPlayerOpen = false

            when (PlayerManager.channelType) {
                ChannelType.COUNTRY -> {
                    val fragment = myPagerAdapter!!.getItem(0) as CountryFragment
                    fragment.setPlayerOpen(false)
                }
                ChannelType.FAVORITE -> {
                    val fragment = myPagerAdapter!!.getItem(4) as FavoriteFragment
                    fragment.setPlayerOpen(false)
                }
                ChannelType.WORLD -> {
                    val fragment = myPagerAdapter!!.getItem(2) as WorldFragment
                    fragment.setPlayerOpen(false)
                }
            }
        })
    }

    /**
     * The activity handles clicks on the cancel button and the toolbar itself; see onClick.
     */
    private fun setOnClickListener() {
        cancelSleep.setOnClickListener(this)
        toolbar.setOnClickListener(this)
    }

    /**
     * Remaining minutes are fullTime minus elapsedTime plus one, so the current minute counts as
     * remaining: fullTime 30 and elapsedTime 10 display 21.
     */
    fun showSleepTimeIfNeed() {
        val elapsedTime = SleepManager.sharedInstance().elapsedTime
        val fullTime = SleepManager.sharedInstance().fullTime
        if ((elapsedTime == null || elapsedTime != 0) && (fullTime == null || fullTime != 0)) {
            sleepRelativeLayout.visibility = View.VISIBLE

            sleepCounter.text = getString(R.string.sleep_counter, fullTime!! - elapsedTime!! + 1)

            showMainWarning()
        }
    }

    /**
     * At startup the flag shows the country_flag drawable; onActivityResult later swaps in a
     * drawable named after the selected country code.
     */
    private fun setCountryFlag() {
        val savedCountry = getSharedPreferences("selectedLanguage", Context.MODE_PRIVATE).getString("country", "")
        val countries = Utils.languages(this)
        val country = Utils.countryForCode(countries, Constant.COUNTRY)
        val resourceId = this.resources.getIdentifier(country.code.toLowerCase(Locale.getDefault()), "drawable", this.packageName)

        countryFlag.setImageResource(R.drawable.country_flag)
    }

    /**
     * Uses the toolbar as the action bar without a title, and wires the drawer toggle through the
     * settings fragment when the layout provides one.
     */
    private fun initNavigationView() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            // Opening the drawer hides the soft keyboard.
            override fun onDrawerOpened(drawerView: View) {
                Utils.hideKeyboard(this@HomeActivity)
            }

            override fun onDrawerClosed(drawerView: View) {

            }

            override fun onDrawerStateChanged(newState: Int) {

            }
        })
        // Found by id, so the fragment must already be inflated from the layout; this runs after
        // setContentView.
        this.settingsFragment = supportFragmentManager.findFragmentById(R.id.settingsFragment) as SettingsDrawerFragment?

        if (settingsFragment != null) {
            settingsFragment!!.setUpDrawerToggle(R.id.settingsFragmentContainer, drawerLayout, toolbar)
        }
    }



    /**
     * When online and sync is needed, shows the shimmer and fetches the current country's channels
     * plus World; offline, it hides the shimmer instead. Completion arrives through
     * synchronisationReceiver.
     */
    private fun startSynchronisation() {
        val channels = ArrayList<String>()
        channels.add(this.country)
        channels.add("World")
        if (Utils.isNetworkAvailable(this)) {
            if (Synchronisation.sharedInsance()!!.isNeedSynchronisation(channels, this)) {
                animateShimmer()
                Synchronisation.sharedInsance()!!.synchronizeDefaultChannels(this, channels)
            }
        }else {
            countryChannelsShimmerViewContainer.visibility = View.GONE
            countryChannelsShimmerViewContainer.stopShimmerAnimation()
        }
    }

    /**
     * Returns the language whose path equals the saved country preference, or the first entry when
     * nothing matches; the languages list must not be empty.
     */
    private fun selectedCountry(): Language {
        val languages = LanguageHelper.languages(this)
        val savedCountry = getSharedPreferences("selectedLanguage", Context.MODE_PRIVATE).getString("country", null)
        var selectedLanguage: Language = languages[0]
        for (language in languages) {
            if (language.path == savedCountry) {
                selectedLanguage = language
                break
            }
        }

        return selectedLanguage
    }

    /**
     * Cancelling sleep finishes the timer with true, then hides the main banner and the player's
     * banner.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.cancelSleep) {
            SleepManager.sharedInstance().finish(true)
            hideMainWarning()

            (supportFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?)?.hidePlayerWarning()
        }

        // Tapping the toolbar only hides the keyboard.
        if (v.id == R.id.toolbar) {
            Utils.hideKeyboard(this)
        }
    }

    /**
     * Called by the sleep dialog. The drawer closes in every case, but the timer starts only when
     * online, with this activity registered to receive the minute ticks and the finish.
     */
    override fun setSleepTime(sleepTime: Int) {
        settingsFragment?.closeDrawer()

        if (Utils.isNetworkAvailable(this)) {
            SleepManager.sharedInstance().setSleepManagerInterface(this)
            SleepManager.sharedInstance().start(sleepTime)
            // showWarning puts the countdown banner on whichever overlay is on top.
            showWarning()
        }
    }

    /**
     * Hides the banner views at once, then slides the pager back to translation zero over 300 ms;
     * this undoes showMainWarning.
     */
    fun hideMainWarning() {
        viewPagerBottomView.visibility = View.GONE
        sleepRelativeLayout.visibility = View.GONE

        val objectAnimator = ObjectAnimator.ofFloat(mainViewPager, "translationY", 0f)
        objectAnimator.setDuration(300)
        objectAnimator.start()
    }

    private fun showMainWarning() {
        // Slides the pager down by 45 dp, converted to pixels by Utils; the bottom view appears
        // only once the slide has ended.
        val objectAnimator = ObjectAnimator.ofFloat(mainViewPager, "translationY", Utils.convertDpToPixel(this, 45).toFloat())
        objectAnimator.setDuration(300)
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                viewPagerBottomView.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationRepeat(animation: Animator?) {

            }

        })
        objectAnimator.start()
    }

    /**
     * Picks one target in priority order: open player, channels list, subcategories list, else the
     * activity's banner. Only the banner path checks the network and switches the text to the
     * connection message.
     */
    private fun showWarning() {
        val playerFragment = supportFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?
        if (playerFragment != null && playerFragment.isPlayerOpen()) {
            playerFragment.showWarning()
        } else {
            val channelsFragment = supportFragmentManager.findFragmentById(R.id.channelsContainer) as ChannelsFragment?
            if (channelsFragment == null) {
                val subcategoriesFragment = supportFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?
                if (subcategoriesFragment == null) {
                    if (!Utils.isNetworkAvailable(this)) {
                        cancelSleep.visibility = View.GONE
                        sleepCounter.text = getString(R.string.network_connection)
                    }
                    viewPagerBottomView.visibility = View.VISIBLE
                    sleepRelativeLayout.visibility = View.VISIBLE

                    showMainWarning()
                } else {
                    subcategoriesFragment.showWarning()
                }
            } else {
                channelsFragment.showWarning()
            }
        }
    }

    /**
     * Public entry so other components can show the same routed warning.
     */
    fun showNetworkWarning() = showWarning()

    /**
     * Unlike showWarning, the player banner is hidden whether or not the player is open; then the
     * first of channels, subcategories or the main banner is cleared.
     */
    private fun hideWarning() {
        val playerFragment = supportFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?
        playerFragment?.hidePlayerWarning()

        val channelsFragment = supportFragmentManager.findFragmentById(R.id.channelsContainer) as ChannelsFragment?
        if (channelsFragment == null) {
            val subcategoriesFragment = supportFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?

            if (subcategoriesFragment == null) {
                hideMainWarning()
            } else {
                subcategoriesFragment.hideWarning()
            }
        } else {
            channelsFragment.hideWarning()
        }
    }

    /**
     * Does nothing when no player fragment is attached.
     */
    private fun stopPlayer() {
        val playerFragment = supportFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?
        playerFragment?.stopPlayer()
    }

    /**
     * runOnUiThread lets SleepManager deliver ticks from any thread; each tick goes to the same
     * target order that showWarning uses.
     */
    override fun onMinuteChange(minute: Int) {
        this.runOnUiThread {
            val playerFragment = supportFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?
            if (playerFragment != null && playerFragment.isPlayerOpen()) {
                playerFragment.onMinuteChange(minute)
            } else {
                val channelsFragment = supportFragmentManager.findFragmentById(R.id.channelsContainer) as ChannelsFragment?
                if (channelsFragment == null) {
                    val subcategoriesFragment = supportFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?
                    if (subcategoriesFragment == null) {
                        // On the main screen the minute value is shown as given, while
                        // showSleepTimeIfNeed adds one to its own computed remainder.
                        sleepCounter.text = getString(R.string.sleep_counter, minute)
                    } else {
                        subcategoriesFragment.onMinuteChange(minute)
                    }
                } else {
                    channelsFragment.onMinuteChange(minute)
                }
            }
        }
    }

    /**
     * Refreshes the tab whose channel type is playing, using the fixed pager indexes; any channel
     * type not listed does nothing.
     */
    private fun updateChannels() {
        when (PlayerManager.channelType) {
            ChannelType.COUNTRY -> {
                val fragment = myPagerAdapter!!.getItem(0) as CountryFragment
                fragment.updateChannels()
            }
            ChannelType.CATEGORY -> {
                val fragment = myPagerAdapter!!.getItem(1) as CategoriesFragment
                fragment.onUpdateStatus()
            }
            ChannelType.WORLD -> {
                val fragment = myPagerAdapter!!.getItem(2) as WorldFragment
                fragment.updateChannels()
            }
            ChannelType.PODCAST -> {
                val fragment = myPagerAdapter!!.getItem(3) as PodcastFragment
                fragment.onUpdateStatus()
            }
            ChannelType.FAVORITE -> {
                val fragment = myPagerAdapter!!.getItem(4) as FavoriteFragment
                fragment.updateFavorites()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and unregistered in onDestroy; the earlier registration is
        // dropped first, so repeated resumes keep a single one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationChangeReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationChangeReceiver, IntentFilter(NotificationService.NOTIFICAITON_CHANGE))
    }

    /**
     * The search callback is accepted but has no effect here.
     */
    override fun onSearch(isOpen: Boolean?) {

    }

    /**
     * Runs on the UI thread: it clears the banners and refreshes the playing tab. The player is
     * stopped only when the timer ran out, that is when isCancelTimer is false.
     */
    override fun onFinished(isCancelTimer: Boolean) {
        this.runOnUiThread {
            hideWarning()
            updateChannels()

            if (!isCancelTimer) {
                stopPlayer()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering happens after super.onDestroy. Unless the activity is only being recreated
        // for a configuration change, the process is then ended outright, so any service or
        // notification state must be cleared before exit.
        unregisterReceiver(networkChangeReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(synchronisationReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationChangeReceiver)

        // A configuration change recreates the activity, so the notification and the process are
        // kept.
        if (isChangingConfigurations) return
        // The notification is removed before every activity in the task is finished.
        notificationService?.deleteNotification()
        finishAffinity()
        System.exit(0)
    }

    /**
     * Results that carry no data are ignored, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data != null) {
            // A language change rebuilds every tab with new fragment instances and rebinds the
            // header to the pager.
            if (requestCode == LANGUAGE_SELECT) {
                this.myPagerAdapter = MyPagerAdapter(this.supportFragmentManager)
                setupPagerAdapter()
                pagerHeader.setViewPager(mainViewPager)
                this.myPagerAdapter!!.notifyDataSetChanged()
            }

            // Request code 1 handles a country change: the flag is looked up by the lower-cased
            // country code (code FR looks for drawable fr), sync restarts, the tabs are rebuilt
            // and playback pauses unless it is already stopped.
            if (requestCode == 1) {
                val countries = Utils.languages(this)
                val savedCountry = getSharedPreferences("selectedLanguage", Context.MODE_PRIVATE).getString("country", "")
                val country = Utils.countryForCode(countries, savedCountry!!)
                val resourceId = this.resources.getIdentifier(country.code.toLowerCase(Locale.getDefault()), "drawable", this.packageName)

                countryFlag.setImageResource(resourceId)
                settingsFragment!!.closeDrawer()

                startSynchronisation()

                this.myPagerAdapter = MyPagerAdapter(this.supportFragmentManager)
                setupPagerAdapter()
                pagerHeader.setViewPager(mainViewPager)
                this.myPagerAdapter!!.notifyDataSetChanged()

                if (PlayerManager.playerStatus() != PlayerStatus.IN_STOP) {
                    PlayerManager.pausePlay()
                }
            }
        }
    }

    /**
     * Waits one second on GlobalScope, then on the UI thread anchors the pager container below the
     * app bar, with its bottom at the guideline when the player is open and at the parent
     * otherwise.
     */
    fun setChannelsPosition(isPlayerOpen: Boolean) {
        GlobalScope.launch {
            delay(1000)

            runOnUiThread {
                val set = ConstraintSet()
                set.clone(homeConstraintLayout)
                // Cloning the current constraints keeps every other view as it is; only this
                // container's four edges are reset.
                set.connect(R.id.viewPagerRelativeLayout, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                set.connect(R.id.viewPagerRelativeLayout, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)

                if (isPlayerOpen) {
                    set.connect(R.id.viewPagerRelativeLayout, ConstraintSet.BOTTOM, R.id.homeTopGuideline, ConstraintSet.BOTTOM)
                } else {
                    set.connect(R.id.viewPagerRelativeLayout, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                }

                set.connect(R.id.viewPagerRelativeLayout, ConstraintSet.TOP, R.id.appBar, ConstraintSet.BOTTOM)
                set.applyTo(homeConstraintLayout)
            }
        }
    }

    /**
     * Back closes the innermost layer first, in the order player, channels, subcategories; only
     * when none of these is present does the default back handling run.
     */
    override fun onBackPressed() {
        val playerFragment = supportFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?
        if (playerFragment == null) {
            val channelsFragment = supportFragmentManager.findFragmentById(R.id.channelsContainer) as ChannelsFragment?
            if (channelsFragment == null) {
                val subcategoriesFragment = supportFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?
                if (subcategoriesFragment == null) {
                    super.onBackPressed()
                } else {
                    subcategoriesFragment.closeSubcategories()
                }
            } else {
                channelsFragment.closeChannels()
            }
        } else {
            // When a player fragment exists but is closed, the same channels-then-subcategories
            // order applies.
            if (playerFragment.isPlayerOpen()) {
                playerFragment.closePlayer()
            } else {
                val channelsFragment = supportFragmentManager.findFragmentById(R.id.channelsContainer) as ChannelsFragment?
                if (channelsFragment == null) {
                    val subcategoriesFragment = supportFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?
                    if (subcategoriesFragment == null) {
                        super.onBackPressed()
                    } else {
                        subcategoriesFragment.closeSubcategories()
                    }
                } else {
                    channelsFragment.closeChannels()
                }
            }
        }
    }

    /**
     * Serves fragments from a list filled by addFragment, and only the visible page is resumed.
     * getItem returns the stored instance, which lets the activity call methods on tabs directly.
     */
    inner class MyPagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragments: MutableList<Fragment>

        init {
            this.fragments = ArrayList()
        }

        fun addFragment(fragment: Fragment) {
            this.fragments.add(fragment)
        }

        /**
         * The count is fixed at six, so exactly six fragments must be added before the pager asks
         * for items.
         */
        override fun getCount(): Int {
            return 6
        }

        /**
         * A position that has not been added yet throws IndexOutOfBoundsException.
         */
        override fun getItem(position: Int): Fragment {
            return this.fragments[position]
        }

        /**
         * Titles are padded with three spaces on each side; the first tab uses the country value,
         * and any position outside 0 to 5 gets an empty title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> {
                    return "   " + country + "   "
                }
                1 -> {
                    return "   " + resources.getString(R.string.categories) + "   "
                }
                2 -> {
                    return "   " + resources.getString(R.string.top) + "   "
                }
                3 -> {
                    return "   " + resources.getString(R.string.podcast) + "   "
                }
                4 -> {
                    return "   " + resources.getString(R.string.favorites) + "   "
                }
                5 -> {
                    return "   " + resources.getString(R.string.records) + "   "
                }
            }
            return ""
        }
    }

    companion object {

        /**
         * Request code that onActivityResult checks for a language change; country selection uses
         * 1 instead.
         */
        const val LANGUAGE_SELECT = 101
    }

}

/*
 * Settings side drawer that wires each settings row to an action: the sleep dialog, the language
 * screen, the privacy page, sharing, email, ad removal and the Facebook page. It also links the
 * toolbar's drawer toggle to the drawer and receives the billing callbacks. Tapping the remove-ads
 * row registers this fragment with the shared billing instance. The billing instance then answers
 * through cancelRemoveAd, alreadyOwned or onPurchased. onPurchased stores the ad-free flag and
 * tells each page and container fragment to drop its ads. setUpDrawerToggle must run before any
 * menu item is selected.
 */
package com.app.radio.fragments

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import com.app.radio.R
import com.app.radio.activities.HomeActivity
import com.app.radio.activities.LanguageActivity
import com.app.radio.dialogfragments.SleepDialogFragment
import com.app.radio.sharing.BillingClientLifecycle
import com.app.radio.sharing.Constant
import com.app.radio.ui.navigationdrawer.AbstractNavigationDrawer
import com.app.radio.utils.Utils

class SettingsDrawerFragment : AbstractNavigationDrawer(), BillingClientLifecycle.BillingInterface {
    /**
     * Stays null until setUpDrawerToggle runs. onConfigurationChanged skips a null toggle, but
     * onOptionsItemSelected asserts it with !!.
     */
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Billing callback for an abandoned flow: clearing the flag lets the remove-ads row start a
     * new flow.
     */
    override fun cancelRemoveAd() {
        isClickRemoveAd = false
    }

    /**
     * Billing callback for an ad-free purchase the user already owns: it closes the drawer and
     * shows a notice dialog, then applies the same ad removal as a new purchase.
     */
    override fun alreadyOwned() {
        closeDrawer()

        val dialog = Dialog(requireContext(), android.R.style.Theme_Dialog)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.setContentView(R.layout.layout_warning_ad_purchased)

        dialog.findViewById<TextView>(R.id.ok).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        onPurchased()
    }

    /**
     * Blocks repeat taps. It is set when a billing flow starts and cleared by cancelRemoveAd or
     * onPurchased. While it is true, taps on the remove-ads row do nothing.
     */
    private var isClickRemoveAd: Boolean =
        false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mDrawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment would not receive onOptionsItemSelected for the toolbar's home
        // button.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_drawer, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle takes the home item to open or close the drawer, and every other item goes to
        // the default handler.
        return if (mDrawerToggle!!.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Pager pages are fetched by fixed index 0, 2, 3, 4 and 5 and cast to their types. Index 1 is
     * left alone. Container fragments are looked up by id and skipped through ?. when they are
     * absent.
     */
    override fun onPurchased() {
        isClickRemoveAd = false
        PreferenceManager.getDefaultSharedPreferences(
            requireContext()
        ).edit().putBoolean("isAdsRemoved", true).apply()
        // The cast and the !! below require the host to be a HomeActivity.
        val activity: HomeActivity? = activity as HomeActivity

        val myPagerAdapter = activity!!.myPagerAdapter

        (myPagerAdapter?.getItem(0) as CountryFragment).removeAds()

        (myPagerAdapter!!.getItem(2) as WorldFragment).removeAds()

        (myPagerAdapter.getItem(3) as PodcastFragment).removeAds()

        (myPagerAdapter.getItem(4) as FavoriteFragment).removeAds()

        (myPagerAdapter.getItem(5) as RecordsFragment).removeAds()

        (requireActivity().supportFragmentManager.findFragmentById(R.id.channelsContainer) as ChannelsFragment?)?.removeAds()
        (requireActivity().supportFragmentManager.findFragmentById(R.id.subcategoriesContainer) as SubcategoriesFragment?)?.removeAds()

        (parentFragmentManager.findFragmentById(R.id.playerContainer) as PlayerFragment?)?.removeAds()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sharedPreferences = requireActivity().getSharedPreferences(
            "selectedLanguage",
            Context.MODE_PRIVATE
        )

        // A missing key yields "", so the !! on the next use only fails if null was stored.
        val countryCode: String? = sharedPreferences.getString(
            "country", ""
        )

        Utils.countryForCode(Utils.languages(requireContext()), countryCode!!)

        PreferenceManager.getDefaultSharedPreferences(requireContext())


        requireView().findViewById<View>(R.id.sleepEmptyView)
            .setOnClickListener {
                val sleepDialogFragment = SleepDialogFragment()
                sleepDialogFragment.show(requireActivity().supportFragmentManager, "Sleep")

            }

        requireView().findViewById<View>(R.id.countryEmptyView).setOnClickListener {
            // It is started from the activity with request code 1, so the result reaches the
            // activity's onActivityResult, not this fragment's.
            requireActivity().startActivityForResult(Intent(requireActivity(), LanguageActivity::class.java), 1)
        }

        requireView().findViewById<View>(R.id.privacyPolicyEmptyView).setOnClickListener {

            val bundle = Bundle()

            // The address travels in the arguments bundle under "url". Because the dialog is shown
            // through childFragmentManager, it follows this fragment's lifecycle.
            bundle.putString("url", "https://privacy.example/policy.html")

            val privacyPolicyFragment = PrivacyPolicyFragment()

            privacyPolicyFragment.arguments = bundle

            privacyPolicyFragment.show(childFragmentManager, "dialog")

        }

        requireView().findViewById<View>(R.id.shareAppEmptyView).setOnClickListener {
            try {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                val shareSubject = Constant.RADIO_TITLE
                // trimIndent drops only the first and last lines because they are blank. The
                // common indent is zero, since the text lines start at column 0, so the other
                // whitespace-only lines stay in the body.
                val shareBody = ("\n" +
                        "                    \n" +
                        "Let me recommend you this application\n" +
                        "\n" +
                        "https://play.google.com/store/apps/details?id=${requireActivity().packageName}" +
                        "\n" +
                        "                    \n" +
                        "                    \n" +
                        "                    ").trimIndent()
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject)
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                // Any failure here is swallowed, so the tap does nothing.
                startActivity(Intent.createChooser(sharingIntent, "choose one"))
            } catch (e: Exception) {
            }
        }

        requireView().findViewById<View>(R.id.reportAppEmptyView).setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO)

            // ACTION_SENDTO with a mailto URI limits the handlers to email apps. Request code 111
            // returns the result to this fragment.
            emailIntent.data = Uri.parse("mailto:contact@app.example")

            emailIntent.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )

            startActivityForResult(emailIntent, 111)
        }

        requireView().findViewById<View>(R.id.removeAdsEmptyView).setOnClickListener {
            // The activity and the listener are set on the shared billing instance before
            // create(false). This puts them in place before the flow starts, and the callbacks
            // reach this fragment.
            if (!isClickRemoveAd) {
                isClickRemoveAd = true
                BillingClientLifecycle.getInstance(requireActivity().application)
                    .activity = this.activity
                BillingClientLifecycle.getInstance(requireActivity().application)
                    .setBillingInterface(this)
                BillingClientLifecycle.getInstance(requireActivity().application)
                    .create(false)
            }
        }

        requireView().findViewById<ImageView>(R.id.facebook).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("fb://facewebmodal/f?href=" + Constant.FACEBOOK_PAGE)
            // Without the Facebook app nothing handles the fb scheme, so the page opens as a web page.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constant.FACEBOOK_PAGE)))
            }
        }

    }

    /**
     * It registers the container and layout with the base class and builds the toggle from the
     * toolbar. syncState is posted to run after the current layout pass, so the indicator matches
     * the drawer's state. The toggle is added as a drawer listener so its icon follows drawer
     * slides.
     */
    fun setUpDrawerToggle(resContainer: Int, layout: DrawerLayout, toolbar: Toolbar) {
        setFragmentContainerView(resContainer, layout)

        mDrawerToggle = setUpToggle(toolbar)

        mDrawerLayout.post { mDrawerToggle?.syncState() }

        mDrawerLayout.addDrawerListener(mDrawerToggle!!)

    }
}

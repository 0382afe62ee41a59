package com.app.radio.ui.navigationdrawer

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.app.radio.R

/**
 * Base of a fragment shown in a navigation drawer. The container view (found by id in the
 * activity) is the drawer view of the DrawerLayout.
 */
abstract class AbstractNavigationDrawer : Fragment() {
    protected lateinit var mDrawerLayout: DrawerLayout
    private var mFragmentContainerView: View? = null

    /**
     * Must be called first, while the fragment is attached. Otherwise mDrawerLayout is
     * uninitialised, requireActivity throws, and closeDrawer's container is null.
     */
    fun setFragmentContainerView(containerId: Int, drawerLayout: DrawerLayout) {
        mFragmentContainerView = requireActivity().findViewById(containerId)
        mDrawerLayout = drawerLayout
    }

    /**
     * A toggle for the toolbar's navigation button, which opens and closes the drawer. The caller
     * adds it as the drawer listener and syncs its state.
     */
    fun setUpToggle(toolbar: Toolbar): ActionBarDrawerToggle {
        // With the toolbar given, the toggle handles the toolbar's navigation button itself.
        return ActionBarDrawerToggle(
            requireActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close
        )
    }

    fun closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView!!)
    }
}

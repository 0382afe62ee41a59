/*
 * Shows radio categories as an expandable list, loading them from the local database and fetching
 * them through Synchronisation when the table is empty. Top-level categories are rows with Type
 * -1, and each one's children are the rows whose Type equals its index in that priority-ordered
 * list. While a sync runs, a shimmer placeholder list is shown, and complete() replaces it with
 * the real list. Tapping a subcategory opens a ChannelsFragment in channelsContainer, and the
 * isChannelsOpen flag blocks further opens until the shared UpdateViewModel emits on
 * getCategoryOpenChannels. PlayerManager status changes and category updates only redraw the
 * current rows.
 */
package com.app.radio.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.radio.R;
import com.app.radio.activities.HomeActivity;
import com.app.radio.adapters.CategoriesAdapter;
import com.app.radio.adapters.ShimmerAdapter;
import com.app.radio.manager.PlayerManager;
import com.app.radio.models.Category;
import com.app.radio.models.CategoryDao;
import com.app.radio.sync.DB;
import com.app.radio.sync.Synchronisation;
import com.app.radio.ui.exapandable.ExpandableCategory;
import com.app.radio.utils.Utils;
import com.app.radio.viewmodels.UpdateViewModel;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends DialogFragment implements Synchronisation.SynchronizationChannelInterface, CategoriesAdapter.CategoriesAdapterInterface, PlayerManager.CategoriesStatusInterface {

    private CategoriesAdapter categoriesAdapter;
    /**
     * Set on the first tap and cleared only by the getCategoryOpenChannels observer, so repeated
     * taps do not stack several channel screens.
     */
    private boolean isChannelsOpen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        RecyclerView categoriesRecycleView = view.findViewById(R.id.categoriesRecycleView);
        ShimmerFrameLayout categoriesShimmerViewContainer = view.findViewById(R.id.categoriesShimmerViewContainer);

        List<Category> categories = DB.sharedInsance().getDaoSession().getCategoryDao().queryBuilder()
            .where(CategoryDao.Properties.Type.eq(-1)).orderAsc(CategoryDao.Properties.Priority)
            .list();
        // An empty table starts a sync only when the network is up. Otherwise the placeholder is
        // hidden and a snackbar is shown, and the list stays empty until
        // synchronizeCategoriesIfNeed runs.
        if (categories.size() == 0) {
            if (Utils.INSTANCE.isNetworkAvailable(getActivity())) {
                animateShimmer(view, categoriesShimmerViewContainer);
                Synchronisation.Companion.sharedInsance().categorySynchronization(this, -1);
            } else {
                categoriesShimmerViewContainer.setVisibility(View.GONE);
                categoriesShimmerViewContainer.stopShimmerAnimation();
                showNetworkWarning();
            }
        } else {
            initRecyclerView(createExpandableCategories(categories), categoriesRecycleView);
        }

        // Registers this fragment as PlayerManager's status listener so onUpdateStatus can redraw
        // rows.
        PlayerManager.INSTANCE.setCategoriesStatusInterface(this);
        // The view model is scoped to the activity, so other screens posting on its LiveData reach
        // this fragment. The observers are bound to the view lifecycle and stop when the view is
        // destroyed.
        UpdateViewModel model = ViewModelProviders.of(getActivity()).get(UpdateViewModel.class);
        model.getCategoryUpdate().observe(getViewLifecycleOwner(), o -> {
            if (categoriesAdapter != null) {
                categoriesAdapter.notifyDataSetChanged();
            }
        });

        model.getCategoryOpenChannels().observe(getViewLifecycleOwner(), o -> {
            isChannelsOpen = false;
        });

        return view;
    }

    private void animateShimmer(View view, ShimmerFrameLayout categoriesShimmerViewContainer) {
        categoriesShimmerViewContainer.setVisibility(View.VISIBLE);
        RecyclerView shimmerRecyclerView = view.findViewById(R.id.categoriesShimmerRecyclerView);
        shimmerRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        shimmerRecyclerView.setAdapter(new ShimmerAdapter());
        categoriesShimmerViewContainer.startShimmerAnimation();
    }

    private ArrayList<ExpandableCategory> createExpandableCategories(List<Category> categories) {
        ArrayList<ExpandableCategory> expandableCategories = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            // Children are matched by the loop index, not by the parent's identifier. For example,
            // the third top-level category (i = 2) gets the rows with Type 2 and the group id 102.
            List<Category> cats = DB.sharedInsance().getDaoSession().getCategoryDao().queryBuilder()
                .where(CategoryDao.Properties.Type.eq(i)).orderAsc(CategoryDao.Properties.Priority)
                .list();
            ExpandableCategory expandableCategory = new ExpandableCategory(categories.get(i).getIdentifier(), cats);
            expandableCategory.setId(i + 100);
            // The url field carries the category name here.
            expandableCategory.url = categories.get(i).getName();
            expandableCategories.add(expandableCategory);
        }
        return expandableCategories;
    }

    private void initRecyclerView(List<ExpandableCategory> expandableCategories, RecyclerView categoriesRecycleView) {
        RecyclerView.ItemAnimator itemAnimator = categoriesRecycleView.getItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        categoriesRecycleView.setHasFixedSize(true);
        categoriesRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        categoriesAdapter = new CategoriesAdapter(expandableCategories, getContext());
        // Row taps come back to onClick through this field.
        categoriesAdapter.categoriesAdapterInterface = this;
        categoriesRecycleView.setAdapter(categoriesAdapter);
    }

    private void showNetworkWarning() {
        // The snackbar is anchored to the activity's content view, so the fragment must be
        // attached to an activity when this runs.
        View parentLayout = getActivity().findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(parentLayout,getText(R.string.network_connection), Snackbar.LENGTH_LONG);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        // textAlignment exists from API 23; older versions center the snackbar text with gravity
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        snackbar.show();
    }

    @Override
    public void complete(Object object) {
        RecyclerView categoriesRecycleView = getView().findViewById(R.id.categoriesRecycleView);
        List<Category> categories = DB.sharedInsance().getDaoSession().getCategoryDao().queryBuilder()
            .where(CategoryDao.Properties.Type.eq(-1)).orderAsc(CategoryDao.Properties.Priority)
            .list();
        ShimmerFrameLayout categoriesShimmerViewContainer = getView().findViewById(R.id.categoriesShimmerViewContainer);
        categoriesShimmerViewContainer.setVisibility(View.GONE);
        categoriesShimmerViewContainer.stopShimmerAnimation();
        ArrayList<ExpandableCategory> expandableCategories = createExpandableCategories(categories);
        initRecyclerView(expandableCategories, categoriesRecycleView);
    }

    @Override
    public void onClick(Long subcategoryId, Long categoryId) {
        if (!isChannelsOpen) {
            isChannelsOpen = true;
            Bundle bundle = new Bundle();
            bundle.putLong("categoryId", categoryId);
            bundle.putLong("subcategoryId", subcategoryId);
            FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_top_start_fragment, R.anim.slide_top_end_fragment);

            Fragment channelsFragment = new ChannelsFragment();
            channelsFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.channelsContainer, channelsFragment).commit();
            ((HomeActivity) getActivity()).hideMainWarning();
        }
    }

    @Override
    public void onUpdateStatus() {
        // Null until a list has been built, so status changes during the initial sync are skipped.
        if (categoriesAdapter != null) {
            categoriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Retries loading. It does nothing without a view or when top-level categories already exist;
     * otherwise it shows the placeholder and starts the sync, whose complete() callback builds the
     * list. The query only tests for emptiness, so it has no ordering.
     */
    public void synchronizeCategoriesIfNeed() {
        if (getView() == null) {
            return;
        }
        List<Category> categories = DB.sharedInsance().getDaoSession().getCategoryDao().queryBuilder().where(CategoryDao.Properties.Type.eq(-1)).list();
        if (categories.size() == 0) {
            ShimmerFrameLayout categoriesShimmerViewContainer = getView().findViewById(R.id.categoriesShimmerViewContainer);
            animateShimmer(getView(), categoriesShimmerViewContainer);
            Synchronisation.Companion.sharedInsance().categorySynchronization(this, -1);
        }
    }
}

/*
 * Promo screen of the create-team flow. After the fragment registers itself with the
 * activity-scoped CreateTeamPromotionViewModel in onViewCreated, initPromoView builds the UI. That
 * UI is a ViewPager2 of promo panels showing the edges of neighbouring cards, a dot TabLayout tied
 * to the pager, a second list backed by CreateTeamPromoAdapter, and buttons that forward to
 * onContinueClicked and onBackClicked. initPromoView needs the view to exist, since every widget
 * comes from findCachedView, which returns null without a root view.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class CreateTeamPromoFragment extends Fragment implements CreateTeamNavigator.PromoListener {
    private HashMap viewCache;
    private CreateTeamNavigator viewModel;

    @Override
    public void initPromoView() {
        // The adapter goes on first. Three offscreen pages per side stay attached so the peeking
        // neighbours are already laid out. Clipping is turned off for both children and padding so
        // those neighbours can draw outside the pager's content area.
        PromoPanelsAdapter promoPanelsAdapter = new PromoPanelsAdapter();
        ((ViewPager2) findCachedView(ViewIds.main_pager)).setAdapter(promoPanelsAdapter);
        ((ViewPager2) findCachedView(ViewIds.main_pager)).setOffscreenPageLimit(3);
        ((ViewPager2) findCachedView(ViewIds.main_pager)).setClipChildren(false);
        ((ViewPager2) findCachedView(ViewIds.main_pager)).setClipToPadding(false);
        ((ViewPager2) findCachedView(ViewIds.main_pager)).setPageTransformer(new ViewPager2.PageTransformer() {
            @Override
            public final void transformPage(View view, float position) {
                View cardView;
                // card_view is looked up from the fragment root, not from the page being moved, so
                // every page is shifted using the width of the first match in the tree.
                View rootView = getView();
                if (rootView == null || (cardView = rootView.findViewById(R.id.card_view)) == null) {
                    cardView = null;
                }
                // Example with a page width of 1000 px and a card of 800 px: the page at position
                // 1 moves 200 px left, the one at -1 moves 200 px right, and the current page at 0
                // stays put. If no card is found, pages are not shifted.
                if (cardView != null) {
                    // Shifts neighbouring pages so that their edges peek in beside the current card
                    view.setTranslationX(position * -(((float) view.getWidth()) - ((float) cardView.getMeasuredWidth())));
                }
            }
        });
        // autoRefresh is true, so tabs are rebuilt whenever the adapter's data changes.
        // PromoTabConfigurator leaves each tab blank, which gives one dot per page.
        new TabLayoutMediator((TabLayout) findCachedView(ViewIds.dot_indicator), (ViewPager2) findCachedView(ViewIds.main_pager), true, PromoTabConfigurator.INSTANCE).attach();
        ((RecyclerView) findCachedView(ViewIds.tablet_recycler)).setAdapter(new CreateTeamPromoAdapter());
        ((RecyclerView) findCachedView(ViewIds.tablet_recycler)).setLayoutManager(new LinearLayoutManager(((RecyclerView) findCachedView(ViewIds.tablet_recycler)).getContext()));
        ((MaterialButton) findCachedView(ViewIds.share_group)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The model is resolved at click time rather than captured when the listener is
                // set.
                getViewModel(CreateTeamPromoFragment.this).onContinueClicked();
            }
        });
        ((AppCompatImageView) findCachedView(ViewIds.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getViewModel(CreateTeamPromoFragment.this).onBackClicked();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.create_team_promo_fragment_layout, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        ViewModel model = new ViewModelProvider(requireActivity()).get(CreateTeamPromotionViewModel.class);
        ((CreateTeamPromotionViewModel) model).onPromotionViewCreated(this);
        // Registration happens before this assignment, so anything that calls getViewModel
        // synchronously during onPromotionViewCreated would hit the throw below.
        this.viewModel = (CreateTeamNavigator) model;
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    public static final CreateTeamNavigator getViewModel(CreateTeamPromoFragment fragment) {
        if (fragment.viewModel != null) {
            return fragment.viewModel;
        }
        // throw null raises a NullPointerException.
        throw null;
    }

    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // The int key is boxed to an Integer, the same key type that put stores.
        View view2 = (View) this.viewCache.get(i);
        if (view2 == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view2 = rootView.findViewById(i);
            this.viewCache.put(i, view2);
        }
        return view2;
    }
}

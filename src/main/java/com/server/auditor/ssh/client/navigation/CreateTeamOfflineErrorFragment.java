/*
 * Shows the create-team offline error screen and forwards its retry and close taps to the
 * activity-scoped CreateTeamPromotionViewModel, which it uses through the CreateTeamNavigator
 * interface. onViewCreated registers the fragment with the view model, which can then call
 * onFooterAction to wire both buttons. Views are looked up by id once and kept in viewCache until
 * onDestroyView empties it, so a recreated view never receives views from the old hierarchy.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class CreateTeamOfflineErrorFragment extends Fragment implements CreateTeamNavigator.FooterListener {
    private HashMap viewCache;
    private CreateTeamNavigator viewModel;

    /**
     * Throws NullPointerException while viewModel is unset, that is before onViewCreated has run.
     * The click handlers call this at tap time instead of capturing the field.
     */
    public static final CreateTeamNavigator getViewModel(CreateTeamOfflineErrorFragment fragment) {
        CreateTeamNavigator createTeamNavigator = fragment.viewModel;
        if (createTeamNavigator == null) {
            throw null;
        }
        return createTeamNavigator;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * getCachedView returns null when the fragment has no view yet, so this must run after
     * onCreateView; otherwise setting either listener throws NullPointerException.
     */
    @Override // com.server.auditor.ssh.client.navigation.CreateTeamNavigator.FooterListener
    public void onFooterAction() {
        ((MaterialButton) getCachedView(ViewIds.retry_button)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                CreateTeamOfflineErrorFragment.getViewModel(CreateTeamOfflineErrorFragment.this).onRetryClicked();
            }
        });
        ((AppCompatImageView) getCachedView(ViewIds.close_button)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                CreateTeamOfflineErrorFragment.getViewModel(CreateTeamOfflineErrorFragment.this).onCloseClicked();
            }
        });
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.create_team_offline_error_fragment_layout, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        CreateTeamPromotionViewModel createTeamPromotionViewModel = new ViewModelProvider(requireActivity()).get(CreateTeamPromotionViewModel.class);
        // Registration comes before the field is assigned below. The click handlers read viewModel
        // only when tapped, so this order holds even if onFooterAction runs during this call.
        createTeamPromotionViewModel.onNetworkErrorViewCreated(this);
        this.viewModel = (CreateTeamNavigator) createTeamPromotionViewModel;
    }

    public View getCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        // A stored null (an id missing from the layout) also misses here, so such ids are searched
        // again on every call.
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }
}

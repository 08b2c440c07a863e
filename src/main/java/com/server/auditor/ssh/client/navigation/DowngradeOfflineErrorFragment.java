/*
 * Shows the offline error screen of the downgrade-to-personal flow, with a single retry button
 * handed to the activity-scoped DowngradeToPersonalViewModel through DowngradeContract.
 * onViewCreated registers the fragment by calling onOptionOneSelected(this), after which the view
 * model can call bindViews to attach the retry handler. Found views are cached by id until
 * onDestroyView clears them.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class DowngradeOfflineErrorFragment extends Fragment implements DowngradeContract.OptionOneListener {
    private HashMap viewCache;
    private DowngradeContract viewModel;

    /**
     * Throws NullPointerException if called before onViewCreated assigns viewModel. The retry
     * handler calls it only at tap time.
     */
    public static final DowngradeContract getViewModel(DowngradeOfflineErrorFragment fragment) {
        DowngradeContract downgradeContract = fragment.viewModel;
        if (downgradeContract == null) {
            throw null;
        }
        return downgradeContract;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override // com.server.auditor.ssh.client.navigation.DowngradeContract.OptionOneListener
    public void bindViews() {
        ((MaterialButton) getCachedView(ViewIds.retry_button)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                DowngradeOfflineErrorFragment.getViewModel(DowngradeOfflineErrorFragment.this).onRetryClicked();
            }
        });
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // This is the fetching-account offline layout, and it must contain retry_button, or the
        // cast lookup in bindViews yields null and setting the listener fails.
        return layoutInflater.inflate(R.layout.fetching_account_offline_error_fragment_layout, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        DowngradeToPersonalViewModel downgradeToPersonalViewModel = new ViewModelProvider(requireActivity()).get(DowngradeToPersonalViewModel.class);
        // Registration comes before the field assignment. The retry handler reads viewModel only
        // when tapped, so the order holds even if bindViews runs during this call.
        downgradeToPersonalViewModel.onOptionOneSelected(this);
        this.viewModel = (DowngradeContract) downgradeToPersonalViewModel;
    }

    /**
     * Returns null when the fragment has no view. An id that is missing from the layout is cached
     * as null and is looked up again on the next call.
     */
    public View getCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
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

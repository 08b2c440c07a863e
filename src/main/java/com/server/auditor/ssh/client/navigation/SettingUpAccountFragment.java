/*
 * Shows the setting-up-account layout of the downgrade flow and registers itself with the
 * activity-scoped DowngradeToPersonalViewModel through onOptionThreeSelected. bindViews has no
 * views to wire, so the screen attaches no handlers.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;

import java.util.HashMap;

public final class SettingUpAccountFragment extends Fragment implements DowngradeContract.OptionThreeListener {
    private HashMap viewCache;

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override // com.server.auditor.ssh.client.navigation.DowngradeContract.OptionThreeListener
    public void bindViews() {
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.setting_up_account_fragment_layout, viewGroup, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The view model instance is shared across the activity's fragments, and this fragment
        // keeps no reference to it.
        new ViewModelProvider(requireActivity()).get(DowngradeToPersonalViewModel.class).onOptionThreeSelected(this);
    }
}

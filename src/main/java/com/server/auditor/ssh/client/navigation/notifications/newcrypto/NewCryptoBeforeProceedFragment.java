/*
 * Screen shown before the step goes ahead, filled in by the shared view model through ResetView
 * callbacks. onViewCreated gets the activity-scoped view model and attaches itself, after which
 * the view model calls showForm to wire the buttons and showError or showSuccess to choose one of
 * two texts for the second message, each with phrases set in bold. Views are found through an
 * id-keyed cache that is cleared when the view is destroyed, so a recreated view never gets
 * references from the old one.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class NewCryptoBeforeProceedFragment extends Fragment implements AuthFlowContract.ResetView {
    private AuthFlowContract presenter;
    private HashMap viewCache;

    /**
     * Used by the click listeners; throws a NullPointerException if called before onViewCreated
     * has set the presenter.
     */
    public static final AuthFlowContract getPresenter(NewCryptoBeforeProceedFragment newCryptoBeforeProceedFragment) {
        AuthFlowContract authFlowContract = newCryptoBeforeProceedFragment.presenter;
        if (authFlowContract != null) {
            return authFlowContract;
        }
        throw null;
    }

    @Override
    public void showError() {
        // Error text: the "all devices" phrase is passed to HighlightUtils.applySpans with a bold
        // span.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.new_crypto_before_proceed_message_2_1));
        HighlightUtils.applySpans(spannableStringBuilder, getString(R.string.new_crypto_before_proceed_message_2_all_devices), new StyleSpan(Typeface.BOLD));
        ((AppCompatTextView) getViewById(ViewIds.before_proceed_message_2)).setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void showForm() {
        ((MaterialButton) getViewById(ViewIds.enable_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The enable button reports onViewPaused to the presenter.
                NewCryptoBeforeProceedFragment.getPresenter(NewCryptoBeforeProceedFragment.this).onViewPaused();
            }
        });
        ((AppCompatImageView) getViewById(ViewIds.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The back arrow calls onStartRequested, the same call the activity makes on a
                // back press.
                NewCryptoBeforeProceedFragment.getPresenter(NewCryptoBeforeProceedFragment.this).onStartRequested();
            }
        });
        ((MaterialButton) getViewById(ViewIds.do_it_later_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NewCryptoBeforeProceedFragment.getPresenter(NewCryptoBeforeProceedFragment.this).onDoItLaterClicked();
            }
        });
    }

    @Override
    public void showSuccess() {
        // Success text: each of the three phrases gets its own StyleSpan instance, because setting
        // one span object again on a Spannable moves it rather than adding a second copy.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.new_crypto_before_proceed_message_2_2));
        HighlightUtils.applySpans(spannableStringBuilder, getString(R.string.new_crypto_before_proceed_message_2_2_you), new StyleSpan(Typeface.BOLD));
        HighlightUtils.applySpans(spannableStringBuilder, getString(R.string.new_crypto_before_proceed_message_2_2_all_team_members), new StyleSpan(Typeface.BOLD));
        HighlightUtils.applySpans(spannableStringBuilder, getString(R.string.new_crypto_before_proceed_message_2_all_devices), new StyleSpan(Typeface.BOLD));
        ((AppCompatTextView) getViewById(ViewIds.before_proceed_message_2)).setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after the view is gone so a later view created for this fragment gets fresh
        // lookups.
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.new_crypto_before_proceed_layout, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Activity scope gives the same instance the activity and the other screens use.
        this.presenter = new ViewModelProvider(requireActivity()).get(NewCryptoViewModel.class);
        AuthFlowContract authFlowContract = this.presenter;
        if (authFlowContract != null) {
            authFlowContract.attachView(this);
        } else {
            throw null;
        }
    }

    /**
     * Returns the cached view if present, otherwise searches the root view and caches the result;
     * with no root view (before onCreateView or after onDestroyView) it returns null without
     * caching, and an id not found is stored as null and searched again next time.
     */
    public View getViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(i);
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(i);
        this.viewCache.put(i, findViewById);
        return findViewById;
    }
}

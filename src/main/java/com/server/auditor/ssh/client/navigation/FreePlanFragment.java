/*
 * Displays a plan price for a presenter shared at activity scope. onCreateView fetches the
 * presenter and onViewCreated hands this fragment to it as its ConfirmView. The presenter's calls
 * to showPromo and setPrice then style the price and currency views. Views are found through a
 * per-view cache that onDestroyView empties.
 */
package com.server.auditor.ssh.client.navigation;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class FreePlanFragment extends Fragment
    implements ChoosePlansPresenter.ConfirmView {
    private ChoosePlansPresenter viewModel;
    private HashMap _$_findViewCache;

    /**
     * Once registered, every later change to the price text resizes the currency sign to half the
     * price's text size, so a 48-pixel price gives a 24-pixel sign. Text set before showPromo runs
     * is not watched.
     */
    private final void watchPriceChanges() {
        ((AppCompatTextView)_$_findCachedViewById(ViewIds.premium_adv_price)).addTextChangedListener((TextWatcher)(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                ((AppCompatTextView)_$_findCachedViewById(ViewIds.currency_sign)).setTextSize(0, ((AppCompatTextView)_$_findCachedViewById(ViewIds.premium_adv_price)).getTextSize() / (float)2);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }));
    }

    private final void formatPrice(String price) {
        SpannableStringBuilder spanPrice = new SpannableStringBuilder(price);
        CharSequence priceText = spanPrice.toString();
        int index = -1;

        // Halve the size of everything from the last non-digit character to the end.
        for(int i = priceText.length() - 1; i >= 0; --i) {

            // Scanning from the end, "9.99" first hits '.' at index 1, so ".99" is shrunk. An
            // all-digit price such as "12" leaves index at -1 and gets no span.
            if (!Character.isDigit(priceText.charAt(i))) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            spanPrice.setSpan(new RelativeSizeSpan(0.5F), index, spanPrice.length(), 33);
        }

        ((AppCompatTextView)_$_findCachedViewById(ViewIds.premium_adv_price)).setText((CharSequence)spanPrice, TextView.BufferType.SPANNABLE);
    }

    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this._$_findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public void showPromo() {
        this.watchPriceChanges();
    }

    public void setPrice(String currency, String price) {

        // formatPrice sets the price text first, which fires the watcher from showPromo if it is
        // already registered.
        this.formatPrice(price);
        ((AppCompatTextView)_$_findCachedViewById(ViewIds.currency_sign)).setText((CharSequence)currency);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // TrialExpiredViewModel is stored as the ChoosePlansPresenter and scoped to the
            // activity, so fragments of that activity share one instance. With no activity the
            // field stays null.
            this.viewModel = new androidx.lifecycle.ViewModelProvider(activity).get(TrialExpiredViewModel.class);
        }

        return inflater.inflate(R.layout.premium_price_plan_fragment, container, false);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Drops cached views, so lookups after the view is recreated don't return views from the
        // destroyed hierarchy.
        _$_clearFindViewByIdCache();
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ChoosePlansPresenter presenter = this.viewModel;
        if (presenter == null) {
            // throw null raises a NullPointerException, so a fragment created without an activity
            // fails here before attachPromoView.
            throw null;
        }
        presenter.attachPromoView(this);
    }

    /**
     * Returns the view with this id, looking it up once in the fragment's root view and caching it
     * by id. It returns null while the fragment has no view, and a null lookup result is tried
     * again on the next call.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View)this._$_findViewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            this._$_findViewCache.put(id, view);
        }

        return view;
    }
}

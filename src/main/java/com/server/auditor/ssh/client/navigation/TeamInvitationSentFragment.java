/*
 * Shows the confirmation that invitation instructions were sent, naming the email held by the
 * activity-scoped TeamInvitationViewModel, and ends the activity with a result. onCreateView
 * fetches that view model from the host activity. onViewCreated builds the message with the email
 * in white and wires two buttons: close finishes the activity with result 0, and the return button
 * finishes it with -1, so the caller can tell the two apart. Views come from a cache that is
 * emptied in onDestroyView.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;

import java.util.HashMap;

public final class TeamInvitationSentFragment extends Fragment {
    private HashMap viewCache;
    private TeamInvitationViewModel viewModel;

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The view model is fetched only while the fragment is attached to an activity; if there
        // is none, viewModel stays null and onViewCreated throws.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.viewModel = new ViewModelProvider(activity).get(TeamInvitationViewModel.class);
        }
        return layoutInflater.inflate(R.layout.team_invitation_sent_fragment_layout, viewGroup, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearFindViewByIdCache();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.we_ve_sent_instructions_to));
        spannableStringBuilder.append((CharSequence) "\n");
        // The span start is taken after the newline, so only the email is colored. For example, a
        // 30-character sentence plus the newline gives 31, and a 5-character email is colored over
        // [31, 36).
        int length = spannableStringBuilder.length();
        TeamInvitationViewModel teamInvitationViewModel = this.viewModel;
        if (teamInvitationViewModel != null) {
            spannableStringBuilder.append((CharSequence) teamInvitationViewModel.getEmail());
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either
            // edge of the email.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(view.getContext(), R.color.white)), length, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatTextView) findCachedViewById(ViewIds.we_ve_sent_instructions)).setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
            ((ImageView) findCachedViewById(ViewIds.close_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Activity activity = TeamInvitationSentFragment.this.getActivity();
                    if (activity != null) {
                        // 0 is Activity.RESULT_CANCELED. Each getActivity call is null-checked on
                        // its own, because the fragment can be detached by the time the tap is
                        // handled.
                        activity.setResult(0);
                    }
                    Activity activity1 = TeamInvitationSentFragment.this.getActivity();
                    if (activity1 != null) {
                        activity1.finish();
                    }
                }
            });
            ((MaterialButton) findCachedViewById(ViewIds.return_to_termius_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Activity activity = TeamInvitationSentFragment.this.getActivity();
                    if (activity != null) {
                        // -1 is Activity.RESULT_OK; this button is the only place in this fragment
                        // that reports success to the caller.
                        activity.setResult(-1);
                    }
                    Activity activity1 = TeamInvitationSentFragment.this.getActivity();
                    if (activity1 != null) {
                        activity1.finish();
                    }
                }
            });
            return;
        }
        // Reached only when onCreateView found no activity; throws NullPointerException.
        throw null;
    }

    /**
     * Caches each id's view from the current hierarchy after its first search and returns null
     * while there is no view; a null result is searched for again on the next call.
     */
    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            View findViewById = view2.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), findViewById);
            view = findViewById;
        }
        return view;
    }
}

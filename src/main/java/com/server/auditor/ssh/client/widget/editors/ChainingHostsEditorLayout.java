/*
 * Shows a host's chaining setting as a text line with a button and opens a ChainingHostsFragment
 * to edit it. The caller supplies the host value, the edited Host, the current ChainingHost and a
 * FragmentManager through setters; the dialog is only opened once a non-empty host value has been
 * set. Whether the row is clickable depends on the pro-mode checks in initView and later on
 * setEnabled. Without pro mode, the button opens the onboarding screen instead.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.fragments.chaining.ChainingHostsFragment;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

public class ChainingHostsEditorLayout extends ConstraintLayout {

    private Context context;

    private TextView chainingHostsText;
    private ImageButton chainingHostsButton;
    private String hostValue;
    private ChainingHost chainingHost;
    private Host editedHost;
    private ConstraintLayout root;

    private FragmentManager fragmentManager;

    public ChainingHostsEditorLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public ChainingHostsEditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        root = (ConstraintLayout) inflater.inflate(R.layout.chaining_hosts_editor_item_layout, this);
        chainingHostsText = root.findViewById(R.id.ssh_chaining_hosts_text_view);
        TextView premiumTitle = root.findViewById(R.id.premium_title);
        chainingHostsButton = root.findViewById(R.id.ssh_chaining_hosts_button);

        if (AppPreferences2.getInstance().isProModeActive()
                && AppPreferences2.getInstance().isProFeatureAllowed()) {
            premiumTitle.setVisibility(View.GONE);

            TypedArray titleTextColorArray = chainingHostsText.getContext().obtainStyledAttributes(
                    new int[]{R.attr.clickableLayoutDescriptionColor});
            int titleTextColor = titleTextColorArray.getInt(0, Color.TRANSPARENT);
            titleTextColorArray.recycle();
            chainingHostsText.setHintTextColor(titleTextColor);

            // Theme id 0 selects the blue button background; any other id selects the green one.
            if (AppPreferences2.getInstance().getThemeId() == 0) {
                chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_blue);
            } else {
                chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_green);
            }
            root.setOnClickListener(this::onLayoutClick);
            chainingHostsButton.setOnClickListener(this::onButtonClick);
        } else {
            premiumTitle.setVisibility(View.VISIBLE);

            TypedArray titleTextColorArray = chainingHostsText.getContext().obtainStyledAttributes(
                    new int[]{R.attr.clickableLayoutDescriptionColor});
            int titleTextColor = titleTextColorArray.getInt(0, Color.TRANSPARENT);
            titleTextColorArray.recycle();
            chainingHostsText.setHintTextColor(titleTextColor);

            chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            // Request code 102 comes back in the activity's result callback. The view's context
            // must be an Activity, or openOnboarding throws a ClassCastException.
            chainingHostsButton.setOnClickListener(ChainingHostsEditorLayout::openOnboarding);
        }
    }

    private void openChainingHostsDialog() {
        // Returns without doing anything while no host value has been set or it is empty, so
        // clicks before setHost are ignored.
        if (TextUtils.isEmpty(hostValue)) {
            return;
        }

        // Passes an empty ChainingHost to the fragment when none was supplied, and keeps it in
        // this layout.
        if (chainingHost == null) {
            chainingHost = new ChainingHost();
        }

        ChainingHostsFragment chainingHostsFragment =
                ChainingHostsFragment.newInstance(hostValue, chainingHost, editedHost);
        // The selection callback only stores the new ChainingHost; the text line is refreshed only
        // through setChainingHost.
        chainingHostsFragment
                .setOnChainingHostSelectedListener(this::setChainingHostValue);
        // Needs setFragmentManager to have been called. The fragment replaces the content frame
        // and is put on the back stack, so Back returns to the editor.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, chainingHostsFragment);
        ft.addToBackStack((String) null);
        ft.commit();
    }

    private void showChainingHost(ChainingHost chainingHost) {
        if (chainingHost != null) {
            String header = chainingHost.getHeader();
            chainingHostsText.setText(header);
            chainingHostsText.setTag(chainingHost);
        } else {
            // A null chaining host clears the text; the tag from an earlier host is left on the
            // view.
            chainingHostsText.setText("");
        }
    }

    static void openOnboarding(View v) {
        OnboardingActivity.startForResult((Activity) v.getContext(), 102);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setChainingHostValue(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
    }

    public void onLayoutClick(View v) {
        openChainingHostsDialog();
    }

    public void onButtonClick(View v) {
        openChainingHostsDialog();
    }

    /**
     * Bound by setEnabled(true); these behave the same as the handlers bound in initView.
     */
    public void onLayoutClickEnabled(View v) {
        openChainingHostsDialog();
    }

    public void onButtonClickEnabled(View v) {
        openChainingHostsDialog();
    }

    public void setChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
        showChainingHost(this.chainingHost);
    }

    public void setEditedHost(Host editedHost) {
        this.editedHost = editedHost;
    }

    /**
     * Re-binds or removes the click handlers each time it is called. Disabling clears both
     * listeners, so neither the row nor the button reacts, and this includes the onboarding link
     * set in initView.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {

            TypedArray titleTextColorArray = chainingHostsText.getContext().obtainStyledAttributes(
                    new int[]{R.attr.clickableLayoutDescriptionColor});
            int titleTextColor = titleTextColorArray.getInt(0, Color.TRANSPARENT);
            titleTextColorArray.recycle();
            chainingHostsText.setHintTextColor(titleTextColor);

            if (AppPreferences2.getInstance().getThemeId() == 0) {
                chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_blue);
            } else {
                chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_green);
            }
            root.setOnClickListener(this::onLayoutClickEnabled);
            chainingHostsButton.setOnClickListener(this::onButtonClickEnabled);
        } else {
            TypedArray titleTextColorArray = chainingHostsText.getContext().obtainStyledAttributes(
                    new int[]{R.attr.clickableLayoutDescriptionColor});
            int titleTextColor = titleTextColorArray.getInt(0, Color.TRANSPARENT);
            titleTextColorArray.recycle();
            chainingHostsText.setHintTextColor(titleTextColor);
            chainingHostsButton.setBackgroundResource(R.drawable.circle_btn_inactive);
            root.setOnClickListener(null);
            chainingHostsButton.setOnClickListener(null);
        }
    }

    public void setHost(String value){
        this.hostValue = value;
    }
}

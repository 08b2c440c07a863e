/*
 * Hosts a checkbox that turns SSH agent forwarding on or off in an SshProperties object, with a
 * label that shows when the value is inherited from a merged config. Callers first bind the host's
 * own properties with setConfig, may then call setMergedConfig to show an inherited value, and
 * call saveConfig to write the checkbox state back. Two flags coordinate this: shouldSave decides
 * whether saveConfig writes, and skipCheckChange lets the listener tell changes made by code from
 * user taps. All interaction is gated on the pro-mode checks from AppPreferences2; without them
 * the checkbox is disabled and a premium title is shown.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class AgentForwardingEditorLayout extends ConstraintLayout {

    private LinearLayout inheritedTitleLayout;
    private AppCompatTextView inheritedTitleView;
    private CheckBox useAgentForwardingCheckBox;
    private SshProperties sshProperties;
    /**
     * Gates saveConfig: setMergedConfig clears it so an inherited value shown in the checkbox is
     * not written into the host's own properties until the user toggles the box.
     */
    private boolean shouldSave = true;
    /**
     * When true the listener treats a check change as the user's and acts on it; when false it
     * swallows exactly one change and sets the flag back to true.
     */
    private boolean skipCheckChange = true;
    private String inheritedText;
    /**
     * Set to the merged value only in setMergedConfig and cleared in reset; while false, the
     * inherited label is never shown after a toggle.
     */
    private Boolean inheritedEnabled = false;

    CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The first change after a config update comes from code and is ignored
                    if (skipCheckChange) {
                        shouldSave = true;
                        // A user toggle re-evaluates the inherited label, so unchecking hides it
                        // and checking again shows it only if an inherited value was recorded
                        // earlier.
                        setInheritedLayoutVisibility(isChecked);
                    } else {
                        skipCheckChange = true;
                    }
                }
            };

    public AgentForwardingEditorLayout(Context context) {
        super(context);
        initViews(context);
    }

    public AgentForwardingEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AgentForwardingEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this view as root returns the root itself, so rootView is this layout and
        // the cast holds.
        ConstraintLayout rootView = (ConstraintLayout) LayoutInflater.from(context)
                .inflate(R.layout.agent_forwarding_editor_item_layout, this);

        inheritedTitleLayout = rootView.findViewById(R.id.inherited_title_af_layout);
        inheritedTitleView = rootView.findViewById(R.id.inherited_af_title);

        TextView titleAgentForwarding = rootView.findViewById(R.id.title_agent_forwarding);
        TextView premiumTitle = rootView.findViewById(R.id.premium_title);
        useAgentForwardingCheckBox = rootView.findViewById(R.id.checkbox_use_agent_forwarding);

        useAgentForwardingCheckBox.setOnCheckedChangeListener(checkedChangeListener);

        if (AppPreferences2.getInstance().isProModeActive()
                && AppPreferences2.getInstance().isProFeatureAllowed()) {
            premiumTitle.setVisibility(View.GONE);

            // Both branches read the same theme attribute for the title hint colour; they differ
            // only in the premium title and in whether the checkbox is enabled.
            TypedArray array = titleAgentForwarding.getContext()
                    .obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
            titleAgentForwarding.setHintTextColor(array.getInt(0, Color.TRANSPARENT));
            array.recycle();

            useAgentForwardingCheckBox.setEnabled(true);
        } else {
            premiumTitle.setVisibility(View.VISIBLE);

            TypedArray array = titleAgentForwarding.getContext()
                    .obtainStyledAttributes(new int[]{R.attr.clickableLayoutDescriptionColor});
            titleAgentForwarding.setHintTextColor(array.getInt(0, Color.TRANSPARENT));
            array.recycle();

            // A disabled checkbox cannot be toggled by the user, so saveConfig then writes back
            // whatever setConfig put in it.
            useAgentForwardingCheckBox.setEnabled(false);
        }
    }

    private void showInheritedText(String inheritedText) {
        inheritedTitleView.setText(inheritedText);
        inheritedTitleLayout.setVisibility(View.VISIBLE);
    }

    private void hideInheritedText() {
        inheritedTitleLayout.setVisibility(View.GONE);
    }

    private void setInheritedLayoutVisibility(boolean isChecked) {
        if (inheritedEnabled && isChecked && inheritedText != null) {
            showInheritedText(inheritedText);
        } else {
            hideInheritedText();
        }
    }

    /**
     * Restores the host's own value and hides the inherited label; setConfig must have been called
     * first, because sshProperties is read when pro mode is active.
     */
    public void reset() {
        shouldSave = true;
        skipCheckChange = false;
        inheritedEnabled = false;
        if (AppPreferences2.getInstance().isProModeActive()
                && AppPreferences2.getInstance().isProFeatureAllowed()) {
            useAgentForwardingCheckBox.setChecked(sshProperties.isUseAgentForwarding());
            hideInheritedText();
        }
    }

    public void saveConfig() {
        if (shouldSave) {
            sshProperties.setUseAgentForwarding(useAgentForwardingCheckBox.isChecked());
        }
    }

    /**
     * skipCheckChange is set false before setChecked, so the check change this causes is swallowed
     * instead of being handled as a user toggle.
     */
    public void setConfig(SshProperties sshProperties) {
        shouldSave = true;
        skipCheckChange = false;
        this.sshProperties = sshProperties;
        if (AppPreferences2.getInstance().isProModeActive()
                && AppPreferences2.getInstance().isProFeatureAllowed()) {
            useAgentForwardingCheckBox.setChecked(this.sshProperties.isUseAgentForwarding());
        }
    }

    public void setMergedConfig(SshProperties mergedSshProperties,
                                String inheritedText) {
        shouldSave = false;
        skipCheckChange = true;

        // The inherited label appears only when the host's own value is off and the merged value
        // is on. For example, own false and merged true shows it; own true leaves the box as it
        // is.
        if (AppPreferences2.getInstance().isProModeActive()
                && AppPreferences2.getInstance().isProFeatureAllowed()
                && !sshProperties.isUseAgentForwarding()
                && mergedSshProperties.isUseAgentForwarding()) {
            this.inheritedText = inheritedText;
            this.inheritedEnabled = mergedSshProperties.isUseAgentForwarding();
            // The following setChecked flips the box from the host's false to the merged true,
            // which fires the listener once; clearing the flag makes the listener swallow that
            // change.
            skipCheckChange = false;
            useAgentForwardingCheckBox.setChecked(mergedSshProperties.isUseAgentForwarding());
            showInheritedText(inheritedText);
        }
    }
}

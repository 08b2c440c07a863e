/*
 * Shows and edits the character set stored in a ConnectionProperties object. A tap on the row or
 * its button opens a CharsetSelectionDialog, and the chosen value is stored back through
 * setCharset. setCharset also handles inherited values: it shows an inherited label when the
 * displayed charset comes from a group rather than from the properties themselves. setConfig, and
 * setFragmentAndGroup for the dialog, must be called before the row is tapped.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hosteditor.dialogs.CharsetSelectionDialog;
import com.server.auditor.ssh.client.fragments.hosteditor.dialogs.SelectionDialog;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class CharsetEditorLayout extends ConstraintLayout {

    private final Context context;

    private androidx.fragment.app.FragmentManager fragmentManager;
    private Button charsetSettingsButton;
    private ConnectionProperties connectionProperties;
    private GroupDBModel groupModel;
    private LinearLayout inheritedTitleLayout;
    private AppCompatTextView inheritedTitleView;
    private View dividerLayout;

    public CharsetEditorLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CharsetEditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void hideInheritedCharset() {
        inheritedTitleLayout.setVisibility(View.GONE);
    }

    private void showInheritedCharset(String inheritedCharset) {
        inheritedTitleView.setText(inheritedCharset);
        inheritedTitleLayout.setVisibility(View.VISIBLE);
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        ConstraintLayout rootView = (ConstraintLayout) inflater.inflate(R.layout.charset_editor_item_layout, this);

        inheritedTitleLayout = rootView.findViewById(R.id.inherited_title_charset_layout);
        inheritedTitleView = rootView.findViewById(R.id.inherited_charset_title);
        charsetSettingsButton = rootView.findViewById(R.id.charset_settings_button);
        dividerLayout = rootView.findViewById(R.id.divider_layout);

        SettingsClickListener settingsClickListener = new SettingsClickListener();
        rootView.setOnClickListener(settingsClickListener);
        charsetSettingsButton.setOnClickListener(settingsClickListener);
    }

    /**
     * Needs connectionProperties and fragmentManager to be set. A chosen charset goes through
     * setCharset with showInherited false, so it is stored and the inherited label is hidden.
     */
    protected void openCharsetDialog() {
        CharsetSelectionDialog charsetFragment = new CharsetSelectionDialog();

        charsetFragment.setup(connectionProperties.getCharset(), new SelectionDialog.OnValueSelectedListener<String>() {
            @Override
            public void onValueSelected(String newCharset) {
                setCharset(newCharset, false, null);
            }
        });

        charsetFragment.setDefaultValue(getCurrentDefaultCharset());
        charsetFragment.show(fragmentManager);
    }

    public void setFragmentAndGroup(androidx.fragment.app.FragmentManager fragmentManager, GroupDBModel groupModel) {
        this.fragmentManager = fragmentManager;
        this.groupModel = groupModel;
    }

    protected String getCurrentDefaultCharset() {
        // Without a group model, or when the merged charset is null or empty, the dialog's default
        // value falls back to "UTF-8".
        String defaultCharset = groupModel != null ? connectionProperties.getMergedCharset(groupModel.getIdInDatabase()) : null;
        if (TextUtils.isEmpty(defaultCharset)) {
            defaultCharset = "UTF-8";
        }

        return defaultCharset;
    }

    public <T extends ConnectionProperties> void setConfig(T connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    /**
     * Three steps: decide whether to show the inherited label, set the button text, and, only when
     * showInherited is false, store value as the host's own charset.
     */
    public void setCharset(String value, boolean showInherited, String inherited) {
        // With showInherited and a non-null inherited text, the label shows only when value
        // differs from the host's own charset and they are not both empty. For example, own ""
        // with value "ISO-8859-1" shows it, and value equal to own hides it. A null value leaves
        // the label as it was.
        if (showInherited && (inherited != null)) {
            if (value != null) {
                if (TextUtils.isEmpty(value) && TextUtils.isEmpty(connectionProperties.getCharset()))
                    hideInheritedCharset();
                else if (!TextUtils.equals(value, connectionProperties.getCharset()))
                    showInheritedCharset(inherited);
                else hideInheritedCharset();
            }
        } else {
            hideInheritedCharset();
        }

        // The text set here is always overwritten by the block that follows, which bases the text
        // on value alone.
        if (!TextUtils.isEmpty(connectionProperties.getCharset())) {
            charsetSettingsButton.setText(connectionProperties.getCharset());
            TypedArray summaryDefaultTextColorArray =
                    charsetSettingsButton.getContext().obtainStyledAttributes(
                            new int[]{R.attr.clickableLayoutTitleColor});
            int summaryDefaultTextColor =
                    summaryDefaultTextColorArray.getInt(
                            0, Color.TRANSPARENT);
            summaryDefaultTextColorArray.recycle();
            charsetSettingsButton.setTextColor(summaryDefaultTextColor);
        } else {
            charsetSettingsButton.setText("UTF-8");
            TypedArray summaryDefaultTextColorArray =
                    charsetSettingsButton.getContext().obtainStyledAttributes(
                            new int[]{R.attr.clickableLayoutTitleColor});
            int summaryDefaultTextColor =
                    summaryDefaultTextColorArray.getInt(
                            0, Color.TRANSPARENT);
            summaryDefaultTextColorArray.recycle();
            charsetSettingsButton.setTextColor(summaryDefaultTextColor);
        }

        // An empty or null value shows "UTF-8". Every branch uses the same
        // clickableLayoutTitleColor, so inherited and own values look the same.
        if (TextUtils.isEmpty(value)) {
            charsetSettingsButton.setText("UTF-8");
            TypedArray summaryDefaultTextColorArray =
                    charsetSettingsButton.getContext().obtainStyledAttributes(
                            new int[]{R.attr.clickableLayoutTitleColor});
            int summaryDefaultTextColor =
                    summaryDefaultTextColorArray.getInt(
                            0, Color.TRANSPARENT);
            summaryDefaultTextColorArray.recycle();
            charsetSettingsButton.setTextColor(summaryDefaultTextColor);
        } else {
            charsetSettingsButton.setText(value);
            if (showInherited) {
                TypedArray summaryInheritedTextColorArray =
                        charsetSettingsButton.getContext().obtainStyledAttributes(
                                new int[]{R.attr.clickableLayoutTitleColor});
                int summaryInheritedTextColor =
                        summaryInheritedTextColorArray.getInt(
                                0, Color.TRANSPARENT);
                summaryInheritedTextColorArray.recycle();
                charsetSettingsButton.setTextColor(summaryInheritedTextColor);
            } else {
                TypedArray summaryDefaultTextColorArray =
                        charsetSettingsButton.getContext().obtainStyledAttributes(
                                new int[]{R.attr.clickableLayoutTitleColor});
                int summaryDefaultTextColor =
                        summaryDefaultTextColorArray.getInt(
                                0, Color.TRANSPARENT);
                summaryDefaultTextColorArray.recycle();
                charsetSettingsButton.setTextColor(summaryDefaultTextColor);
            }
        }
        // Inherited values are display only; storing them would make the group's charset the
        // host's own.
        if (!showInherited) {
            connectionProperties.setCharset(value);
        }
    }

    public void setUnderlineVisible(boolean value) {
        if (value) {
            dividerLayout.setVisibility(View.VISIBLE);
        } else {
            dividerLayout.setVisibility(View.GONE);
        }
    }

    private class SettingsClickListener implements OnClickListener{

        @Override
        public void onClick(View view) {
            openCharsetDialog();
        }
    }
}

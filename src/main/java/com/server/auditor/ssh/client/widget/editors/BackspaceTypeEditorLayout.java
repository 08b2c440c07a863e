/*
 * Binds a checkbox to the backspaceType field of a HostSaveRequest. Tapping the row or the box
 * toggles the checkbox, and each check change writes the new state into the model through
 * setBackspaceType. setHostEditModel must be called before the first change, since every change
 * writes to that model.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.editor.HostSaveRequest;

public class BackspaceTypeEditorLayout extends LinearLayout {

    private final Context context;

    private CheckBox checkBox;
    private HostSaveRequest hostEditModel;

    public BackspaceTypeEditorLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public BackspaceTypeEditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.backspace_type_editor_item_layout, this);

        LinearLayout backspaceTypeLayout = view.findViewById(R.id.backspace_type_layout);
        checkBox = view.findViewById(R.id.backspace_type_value);

        // The listener calls setBackspaceType, which calls setChecked again with the same value;
        // the box does not change state, so the listener does not fire again.
        checkBox.setOnCheckedChangeListener(this::onBackspaceCheckedChanged);
        backspaceTypeLayout.setOnClickListener(getLayoutClickListener());
    }

    private OnClickListener getLayoutClickListener() {
        return this::onLayoutClick;
    }

    public void onLayoutClick(View v) {
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void onBackspaceCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        setBackspaceType(isChecked);
    }

    public void setHostEditModel(HostSaveRequest hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    /**
     * A null argument shows as unchecked, but the model receives v itself. If the box was checked,
     * setChecked(false) first fires the listener, which writes false, and then this call writes
     * null, so the model ends as null.
     */
    public void setBackspaceType(Boolean v) {
        boolean backspaceType = (v != null) && v;
        checkBox.setChecked(backspaceType);
        hostEditModel.backspaceType = v;
    }
}

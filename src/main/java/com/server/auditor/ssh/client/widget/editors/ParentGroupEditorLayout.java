package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.editor.HostSaveRequest;
import com.server.auditor.ssh.client.fragments.hostngroups.SelectGroupFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.controllers.EditorPresenter;
import com.server.auditor.ssh.client.fragments.hostngroups.controllers.TelnetFieldsController;

/**
 * The parent group row of an editor: shows the group and, on a tap, opens the group picker over
 * the editor; the picked group becomes the parent.
 */
public class ParentGroupEditorLayout extends LinearLayout {

    public interface OnGroupAppliedListener {
        void onGroupApplied(GroupDBModel model);
    }

    private TextView valueView;
    private FragmentManager fragmentManager;
    private HostSaveRequest hostEditModel;
    private OnGroupAppliedListener onGroupAppliedListener;
    private long currentGroupId = -1L;
    private boolean hideShared;

    public ParentGroupEditorLayout(Context context) {
        super(context);
        initView();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.parent_group_editor_item_layout, this);
        valueView = findViewById(R.id.parent_group_value);
        setOnClickListener(v -> openPicker());
        setParentGroup(null);
    }

    public void init(FragmentManager fragmentManager, EditorPresenter sshFieldsController,
                     TelnetFieldsController telnetFieldsController) {
        this.fragmentManager = fragmentManager;
    }

    public void setHostEditModel(HostSaveRequest hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    public void setParentGroup(GroupDBModel group) {
        if (hostEditModel != null) {
            hostEditModel.parentGroup = group;
        }
        valueView.setText(group != null ? group.getTitle() : getContext().getString(R.string.hosts_no_group));
    }

    /** The group being edited, which the picker leaves out (-1 for none). */
    public void setCurrentGroupId(long currentGroupId) {
        this.currentGroupId = currentGroupId;
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    public void setOnGroupAppliedListener(OnGroupAppliedListener listener) {
        this.onGroupAppliedListener = listener;
    }

    private void openPicker() {
        GroupDBModel parent = hostEditModel != null ? hostEditModel.parentGroup : null;
        SelectGroupFragment picker = SelectGroupFragment.newInstanceWithCurrent(
                currentGroupId > 0 ? currentGroupId : null,
                parent != null ? parent.getIdInDatabase() : null, hideShared);
        picker.setGroupSelectListener(group -> {
            setParentGroup(group);
            if (onGroupAppliedListener != null) {
                onGroupAppliedListener.onGroupApplied(group);
            }
            fragmentManager.popBackStack();
        });
        fragmentManager.beginTransaction().replace(R.id.content_frame, picker).addToBackStack(null).commit();
    }
}

package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.editor.HostSaveRequest;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags row of the host editor: the host's tags as a comma-separated list. A title that names
 * a saved tag links that tag; a new title makes a new tag.
 */
public class TagsEditorLayout extends LinearLayout {

    private EditText tagsField;
    private HostSaveRequest hostEditModel;
    private boolean hideShared;

    public TagsEditorLayout(Context context) {
        super(context);
        initView();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.tags_editor_item_layout, this);
        tagsField = findViewById(R.id.tags_edit_text);
    }

    public void init(FragmentManager fragmentManager) {
    }

    public void setHostEditModel(HostSaveRequest hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    public void setTags(List<TagDBModel> tags) {
        List<String> titles = new ArrayList<>();
        if (tags != null) {
            for (TagDBModel tag : tags) {
                titles.add(tag.getTitle());
            }
        }
        tagsField.setText(TextUtils.join(", ", titles));
    }

    /** The tags written in the row: saved ones by title, new ones not yet saved. */
    public List<TagDBModel> getTagsListNew() {
        List<TagDBModel> saved = App.getInstance().getTagDBAdapter().getItemListWhichNotDeleted();
        List<TagDBModel> tags = new ArrayList<>();
        for (String part : tagsField.getText().toString().split(",")) {
            String title = part.trim();
            if (title.isEmpty()) {
                continue;
            }
            TagDBModel tag = null;
            for (TagDBModel candidate : saved) {
                if (title.equals(candidate.getTitle())) {
                    tag = candidate;
                    break;
                }
            }
            if (tag == null) {
                for (TagDBModel added : tags) {
                    if (title.equals(added.getTitle())) {
                        tag = added;
                    }
                }
                if (tag != null) {
                    continue;
                }
                tag = new TagDBModel(title);
            }
            if (!tags.contains(tag)) {
                tags.add(tag);
            }
        }
        if (hostEditModel != null) {
            hostEditModel.tags = tags;
        }
        return tags;
    }

    /** The saved tags of a host. */
    public static List<TagDBModel> extractTags(Connection connection) {
        List<TagDBModel> tags = new ArrayList<>();
        if (connection == null || connection.getHostId() == null) {
            return tags;
        }
        for (TagHostDBModel link : App.getInstance().getTagHostDBAdapter().getItemListWhichNotDeleted()) {
            if (connection.getHostId().equals(link.getHostId())) {
                TagDBModel tag = App.getInstance().getTagDBAdapter().getItemByLocalId(link.getTagId());
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }
}

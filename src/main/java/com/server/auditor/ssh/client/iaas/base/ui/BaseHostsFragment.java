/*
 * Lays out the first step of a cloud import from one shared layout, with the subclass putting its
 * own provider fields into it through onCreateContentView. The group row opens a picker and the
 * tags field is parsed again after every edit. Both write into the one Selection object, and
 * chosenGroupLabel and chosenTagsLabel keep the text shown for each. setLoading lets a subclass
 * show or hide the progress view while it runs startImport, and buildHostModels turns the
 * provider's own host type into CloudHost rows.
 */
package com.server.auditor.ssh.client.iaas.base.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The first step of a cloud import: the provider's own fields (onCreateContentView puts them into
 * R.id.container), then the group the hosts go to (the subclass's default group or a saved one)
 * and their tags (comma separated; a saved tag of the same name is reused).
 */
public abstract class BaseHostsFragment<T> extends Fragment {

    /** The group and tags the imported hosts get. */
    public static class Selection {
        /**
         * Null until a group is picked from the dialog or a subclass sets one.
         */
        public GroupDBModel group;
        public List<TagDBModel> tags = new ArrayList<>();
    }

    /**
     * Final, so the subclass and the listeners here always share this one object and only change
     * its fields.
     */
    protected final Selection selection = new Selection();
    protected String chosenGroupLabel;
    protected String chosenTagsLabel = "";

    private View progress;
    private TextView groupValue;

    public abstract int getTitleResId();

    protected abstract void onCreateContentView(LayoutInflater inflater, View rootView);

    protected abstract void startImport();

    protected abstract List<CloudHost> buildHostModels(List<T> hosts);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cloud_hosts_fragment, container, false);
        progress = rootView.findViewById(R.id.import_progress);
        groupValue = rootView.findViewById(R.id.import_group_value);
        // A group set by a subclass before the view is made shows its title; with none the row
        // starts empty.
        chosenGroupLabel = selection.group != null ? selection.group.getTitle() : "";
        groupValue.setText(chosenGroupLabel);
        rootView.findViewById(R.id.import_group_layout).setOnClickListener(v -> chooseGroup());
        EditText tagsEdit = rootView.findViewById(R.id.import_tags_value);
        // Each change parses the whole field again, so selection.tags always matches the current
        // text.
        tagsEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                setTags(editable.toString());
            }
        });
        onCreateContentView(inflater, rootView);
        return rootView;
    }

    protected void setLoading(boolean loading) {
        // Before onCreateView has run, progress is null and a call here does nothing.
        if (progress != null) {
            progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /** Offers the default group first, then the saved groups. */
    private void chooseGroup() {
        final List<GroupDBModel> groups = new ArrayList<>();
        // An unsaved group (id 0 or below) already selected is offered again as the same object,
        // so picking it twice doesn't make a second group. Otherwise a new unsaved group titled
        // with R.string.aws is offered; for example, with saved group 5 selected, a new default
        // group is built and group 5 shows up among the saved ones below it.
        GroupDBModel defaultGroup = selection.group != null && selection.group.getIdInDatabase() <= 0
                ? selection.group : new GroupDBModel(getString(R.string.aws));
        groups.add(defaultGroup);
        groups.addAll(App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted());
        // Titles are kept in the same order as groups, so the tapped index maps straight back to
        // its group.
        String[] titles = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            titles[i] = groups.get(i).getTitle();
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cloud_import_group)
                .setItems(titles, (dialog, which) -> {
                    selection.group = groups.get(which);
                    chosenGroupLabel = selection.group.getTitle();
                    groupValue.setText(chosenGroupLabel);
                })
                .show();
    }

    private void setTags(String text) {
        // The saved tags are read again on every edit, so a tag saved meanwhile is matched.
        List<TagDBModel> saved = App.getInstance().getTagDBAdapter().getItemListWhichNotDeleted();
        List<TagDBModel> tags = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Example: "web, db,,web , new" gives the titles web, db and new, because blank parts and
        // repeated titles are skipped. A saved tag whose title is exactly equal (case counts) is
        // reused, and any other title gets a new unsaved TagDBModel.
        for (String part : text.split(",")) {
            String title = part.trim();
            if (TextUtils.isEmpty(title) || titles.contains(title)) {
                continue;
            }
            titles.add(title);
            TagDBModel tag = null;
            for (TagDBModel candidate : saved) {
                if (title.equals(candidate.getTitle())) {
                    tag = candidate;
                    break;
                }
            }
            tags.add(tag != null ? tag : new TagDBModel(title));
        }
        // The list is replaced, not changed in place, so a list handed out earlier keeps its old
        // contents.
        selection.tags = tags;
        // Built from the cleaned titles, so the example above shows as "web, db, new".
        chosenTagsLabel = TextUtils.join(", ", titles);
    }
}

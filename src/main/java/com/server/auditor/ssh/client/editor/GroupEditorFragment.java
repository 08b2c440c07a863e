/*
 * Creates or edits a host group. onCreate loads the group whose local id comes in the arguments
 * and copies its title, parent group and SSH/Telnet settings into hostEditModel; onViewCreated
 * then pushes those values into the fields. save() blocks read-only shared groups and invalid
 * input, builds a GroupDBModel and hands it to findAndFixCycles. Async results come back through
 * callback objects that hold this fragment and call its public methods returning kotlin.Unit;
 * these may show a confirm dialog, open the sharing screen or save. A sharing screen's
 * continuation waits in pendingActivityResults until onActivityResult runs it. The window is
 * marked secure from onCreate to onDestroy.
 */
package com.server.auditor.ssh.client.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hosts.presenters.EditorPresenter;
import com.server.auditor.ssh.client.fragments.hosts.presenters.GroupEditorPresenter;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.navigation.GroupSharingActivity;
import com.server.auditor.ssh.client.ui.KeyboardUtils;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.groups.GroupManagerAsyncWrapperKt;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;
import com.server.auditor.ssh.client.utils.mergeissue.DialogUtils;
import com.server.auditor.ssh.client.widget.UnsyncedDataDialog;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

public class GroupEditorFragment extends HostEditorBaseFragment {
    /**
     * Assigned in onCreate and used there to load the edited group.
     */
    protected GroupDBAdapter groupAdapter;
    /**
     * The group being edited, or null when none was found. It drives the read-only check and the
     * initial sharing checkbox state.
     */
    private GroupDBModel currentGroup;
    /**
     * True only until the first onViewCreated. The alias gets focus and the keyboard on the first
     * view creation, and focus is cleared when the view is recreated.
     */
    private boolean initialFocus = true;

    @Override
    public int getTitleRes() {
        return R.string.hosts_group_editor_title;
    }
    /**
     * Created in initLayout and used by validateFields, so save needs initLayout to have run
     * first.
     */
    private FieldValidator nameValidator;
    /**
     * Maps a request code to the action to run when that screen returns RESULT_OK. An entry is
     * removed when its result arrives, whatever the result code.
     */
    private SparseArray<Runnable> pendingActivityResults = new SparseArray<>();
    /**
     * onActivityResult posts continuations on this handler, so they run after the result callback
     * has returned.
     */
    private Handler mainHandler = new Handler();

    @Override
    public boolean isFieldEmpty() {
        // An empty alias counts as empty, which makes the base class dim the save icon.
        return TextUtils.isEmpty(aliasEditText.getText());
    }

    @Override
    public void bindTextWatchers() {
        aliasEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilding the menu makes the base class recompute the save icon alpha for the
                // new text.
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void save() {
        // Only the team owner may edit a shared group. Anyone else gets an alert, and nothing is
        // saved.
        if (isReadOnlyShared()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.alert_edit_only_owner)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            return;
        }

        if (!validateFields()) {
            return;
        }

        // This callback travels through the whole async chain to the final save.
        final GroupSaveCallback callback = new GroupSaveCallback(getActivity(), null, App.getInstance().getSyncServiceHelper());

        // An unconfigured section is saved as null rather than as default properties.
        final SshProperties sshProperties = sshFieldsController.isConfigured() ? sshFieldsController.getProperties() : null;
        final TelnetProperties telnetProperties = telnetFieldsController.isConfigured() ? telnetFieldsController.getProperties() : null;
        final GroupDBModel model = new GroupDBModel(getAlias(), sshProperties, telnetProperties, getParentGroup());
        model.setShared(hostEditModel.shared);
        // An id of -1 marks a new group. Existing groups keep their database id, and only new
        // groups are reported as created.
        if (hostEditModel.id != -1L) {
            model.setIdInDatabase(hostEditModel.id);
        } else {
            Analytics.getInstance().reportGroupCreated();
        }

        // Saving continues asynchronously once the cycle search is done.
        fixCyclesAndSave(callback, model);
    }

    /**
     * Receives the cycle-check result. On true, a confirm dialog is shown whose listener holds
     * this fragment, the callback and the model. On false, the group is saved right away.
     */
    public kotlin.Unit onCyclesChecked(final GroupSaveCallback callback, final GroupDBModel model, Boolean result) {
        if (result) {
            DialogUtils.showConfirmDialog(getActivity(),
                    new GroupDialogClickListener(this, callback, model));
        } else {
            saveGroup(callback, model);
        }

        return null;
    }

    /**
     * The finishing runnable is stored first under the code that onActivityResult looks up, and
     * then the sharing screen opens for this model and ids. The save resumes only if that screen
     * returns RESULT_OK.
     */
    public kotlin.Unit launchSharing(final GroupSaveCallback callback, final GroupDBModel model, Long[] ids) {
        pendingActivityResults.put(779, new GroupSaveRunnable(this, callback, model));
        GroupSharingActivity.launcher.startForGroup(this, model, ids);

        return null;
    }

    /**
     * Pops the back stack only while the fragment is visible and still has an activity, so a late
     * result does nothing once the user has left.
     */
    public kotlin.Unit closeIfVisible() {
        if (isVisible()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
        }

        return null;
    }

    public kotlin.Unit checkRepeatingGroup(GroupSaveCallback callback, GroupDBModel model) {
        checkRepeatingAndSave(callback, model);

        return null;
    }

    /**
     * Returns null for a null model or a group with no parent id.
     */
    private GroupDBModel findParentGroup(GroupDBModel model) {
        if (model != null && model.getParentGroupId() != null) {
            return App.getInstance().getGroupDBAdapter().getItemByLocalId(model.getParentGroupId());
        }

        return null;
    }

    /**
     * If model is null, only the parent layout's current id is reset to -1, and hostEditModel
     * keeps its existing values.
     */
    protected void bindGroup(GroupDBModel model) {
        currentGroup = model;

        // The layout may not exist yet when this is called from onCreate. onViewCreated sets the
        // current id again.
        if (parentGroupLayout != null) {
            parentGroupLayout.setCurrentGroupId(model != null ? model.getIdInDatabase() : -1L);
        }

        if (currentGroup != null) {
            hostEditModel.id = currentGroup.getIdInDatabase();
            hostEditModel.alias = currentGroup.getTitle();
            hostEditModel.parentGroup = findParentGroup(model);

            // Linked config rows are loaded by local id and converted into the properties the
            // field controllers use.
            if (currentGroup.getSshConfigId() != null) {
                hostEditModel.sshProperties = App.getInstance().getSshConfigDBAdapter()
                        .getItemByLocalId(currentGroup.getSshConfigId()).convertToSshConfig();
            }
            if (currentGroup.getTelnetConfigId() != null) {
                hostEditModel.telnetProperties = App.getInstance().getTelnetConfigDBAdapter()
                        .getItemByLocalId(currentGroup.getTelnetConfigId()).convertToTelnetConfig();
            }
        }
    }

    private boolean validateFields() {
        // Both controllers are validated before the expression, so their errors show even when the
        // name check fails. The name check is first in the expression, so all three always run.
        final boolean isSshValid = sshFieldsController.validate();
        final boolean isTelnetValid = telnetFieldsController.validate();
        return nameValidator.validate(R.string.required_field, new FieldPredicate<String>() {
            @Override
            public boolean isValid(String data) {
                return !TextUtils.isEmpty(data);
            }
        }) && isSshValid && isTelnetValid;
    }

    @Override
    protected void initLayout(View view) {
        // hide some views to show only required fields
        ((TextView) view.findViewById(R.id.group_hint_text_view)).setHint(R.string.hint_parent_group_edittext);
        aliasEditText.setHint(R.string.hint_name);
        aliasEditText.setNextFocusForwardId(R.id.ssh_port_edit_text);
        // The alias is cleared here. onViewCreated later fills it from hostEditModel.
        aliasEditText.setText("");
        // Groups have no hostname or tags, so those editors are hidden.
        view.findViewById(R.id.hostname_editor_layout).setVisibility(View.GONE);
        tagsEditorLayout.setVisibility(View.GONE);

        // listen to parent group changes to update shared elements visibility
        parentGroupLayout.setOnGroupAppliedListener(new ParentGroupEditorLayout.OnGroupAppliedListener() {
            @Override
            public void onGroupApplied(GroupDBModel model) {
                // Choosing a parent group changes whether sharing can be set (see
                // updateSharedControls).
                updateSharedControls();
            }
        });

        initNameValidator();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Runnable runnable = pendingActivityResults.get(requestCode);
        // The entry is removed even when the result is not OK, so a cancelled sharing screen drops
        // the pending save.
        pendingActivityResults.remove(requestCode);
        if (resultCode == Activity.RESULT_OK && runnable != null) {
            // Posting defers the continuation until this lifecycle callback has finished.
            mainHandler.post(runnable);
        }
    }

    @Override
    protected EditorPresenter createSshFieldsController(View view) {
        // The presenter receives hostEditModel.parentGroup as it is at the moment the controller
        // is created.
        return new GroupEditorPresenter(getActivity(), getFragmentManager(), hostEditModel.parentGroup, view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupAdapter = App.getInstance().getGroupDBAdapter();

        // Without arguments the id is -1. bindGroup treats a null lookup result as no group.
        final long groupId = getArguments() != null ? getArguments().getLong("edit_group_model_id") : -1L;
        final GroupDBModel result = groupAdapter.getItemByLocalId(groupId);
        bindGroup(result);

        // don't allow to take screenshots while editing
        final Activity activity = getActivity();
        if (activity != null) {
            // The flag is set on the activity's window and cleared again in onDestroy.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The unsynced-data item is added only while the session reports unsynced data.
        if (SessionStorage.getInstance().hasUnsyncedData()) {
            inflater.inflate(R.menu.unsynced_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Non-owners get the shared controls hidden in every sub-editor.
        boolean b = SessionStorage.getInstance().isTeamOwner();
        sshFieldsController.setHideShared(!b);
        telnetFieldsController.setHideShared(!b);
        parentGroupLayout.setHideShared(!b);
        if (currentGroup != null) {
            updateSharedControls();
            // This overrides the checked state that updateSharedControls took from
            // hostEditModel.shared, replacing it with the stored group's own flag.
            showHideSharingCheckBox.setChecked(currentGroup.isShared());
        }

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // clear editing secure flag
        final Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.unsynced_data) {
            // The unsynced title format is filled with the word group.
            String type = String.format(getString(R.string.unsynced_title), "group");
            UnsyncedDataDialog unsyncedDataDialog = new UnsyncedDataDialog(getActivity(), type, item);
            unsyncedDataDialog.show();
            // After the dialog opens, the item's icon is swapped and dimmed to the 50 alpha value.
            item.setIcon(R.drawable.ic_unsynced_attention);
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fields are filled from hostEditModel, which bindGroup set in onCreate.
        setAlias(hostEditModel.alias);
        parentGroupLayout.setParentGroup(hostEditModel.parentGroup);
        parentGroupLayout.setCurrentGroupId(currentGroup != null ? currentGroup.getIdInDatabase() : -1L);

        // hide irrelevant for groups fields
        backspaceTypeEditorLayout.setVisibility(View.GONE);
        // The SSH section stays visible for groups, since it is validated and read on save.
        sshFieldsController.setVisibility(View.VISIBLE);

        if (initialFocus) {
            aliasEditText.requestFocus();
            // The keyboard is shown from a posted runnable, so it runs after the focus request has
            // been handled.
            aliasEditText.post(new Runnable() {
                public void run() {
                    KeyboardUtils.showKeyboard(getActivity());
                }
            });
        } else {
            aliasEditText.clearFocus();
        }
        initialFocus = false;
    }

    private boolean isReadOnlyShared() {
        return currentGroup != null &&
                currentGroup.isShared() &&
                SessionStorage.getInstance().isTeamOwner() == false;
    }

    private void updateSharedControls() {
        // Sharing can be chosen only by a team owner for a top-level group. Otherwise shared is
        // forced to false, so a group placed under a parent is saved as not shared.
        if (SessionStorage.getInstance().isTeamOwner() && hostEditModel.parentGroup == null) {
            sharingLayout.setVisibility(View.VISIBLE);
            showHideSharingCheckBox.setEnabled(true);
            showHideSharingCheckBox.setChecked(hostEditModel.shared);
        } else {
            hostEditModel.shared = false;
            sharingLayout.setVisibility(View.GONE);
            showHideSharingCheckBox.setEnabled(false);
        }
    }

    private void checkRepeatingAndSave(GroupSaveCallback callback, GroupDBModel model) {
        // The result function holds this fragment, the callback and the model, and receives the
        // check's outcome.
        GroupManagerAsyncWrapperKt.checkRepeating(model,
                new GroupSaveResultFunction(this, callback, model));
    }

    public kotlin.Unit onSaveError(Throwable throwable) {
        // If the message is null or empty, the generic error text is shown instead.
        showSaveError(throwable.getMessage());

        return null;
    }

    private void showSaveError(final String error) {
        if(!TextUtils.isEmpty(error)) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Saving error")
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle("Saving error")
                    .setMessage("Unknown error. Please contact with the Shellora support team.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void fixCyclesAndSave(final GroupSaveCallback callback, final GroupDBModel model) {
        // The cycle search runs against the whole group table, and its result is delivered through
        // a GroupBindFunction holding the same callback and model.
        GroupManagerAsyncWrapperKt.findAndFixCycles(App.getInstance().getGroupDBAdapter(), model,
                new GroupBindFunction(this, callback, model));
    }

    private void saveGroup(final GroupSaveCallback callback, final GroupDBModel model) {
        // Outcomes arrive through three objects: a close function built on this fragment, an ids
        // callback holding the callback and model, and an error function.
        GroupManagerAsyncWrapperKt.saveGroupAsync(
                callback,
                model,
                new CloseIfVisibleFunction(this),
                new GroupIdsCallback(this, callback, model),
                new SaveErrorFunction(this)
        );
    }

    public void saveGroupDirectly(GroupSaveCallback callback, GroupDBModel model) {
        // Saves the given model without any further checks.
        saveGroup(callback, model);
    }

    public void onSaveConfirmed(GroupSaveCallback callback, GroupDBModel model, DialogInterface dialog, int which) {
        // Reached after the user confirms; saves the model the dialog was built with.
        saveGroup(callback, model);
    }

    private void initNameValidator() {
        // The validator is bound to the alias field, so the group name is the required field.
        nameValidator = new FieldValidator(aliasEditText);
    }

}

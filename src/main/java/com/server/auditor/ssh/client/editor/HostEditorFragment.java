/*
 * Creates or edits a single host. onCreate reads a Connection from the arguments and copies its
 * alias, hostname, tags, parent group, SSH/Telnet settings, backspace type and chained host into
 * hostEditModel. It also keeps a Host as currentHost: the argument itself, or one built from it.
 * onViewCreated pushes those values into the fields, and onPause writes the alias and hostname
 * back so a rebuilt view shows them. save() rejects read-only shared hosts and invalid input,
 * builds a Host and its tag list, then adds or updates it asynchronously. A sharing screen may
 * interrupt; its continuation waits in pendingActivityResults until onActivityResult sees
 * RESULT_OK. The window is marked secure from onCreate to onDestroy.
 */
package com.server.auditor.ssh.client.editor;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.navigation.GroupSharingActivity;
import com.server.auditor.ssh.client.ui.KeyboardUtils;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.groups.HostManager;
import com.server.auditor.ssh.client.utils.groups.HostManagerAsyncWrapperKt;
import com.server.auditor.ssh.client.widget.UnsyncedDataDialog;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

import java.util.List;

public class HostEditorFragment extends HostEditorBaseFragment {
    /**
     * Continuations keyed by request code, each run only if its screen returns RESULT_OK.
     */
    protected SparseArray<Runnable> pendingActivityResults = new SparseArray<>();
    /**
     * Assigned in initLayout. isFieldEmpty and getHostname both need it set.
     */
    private HostnameEditorLayout hostnameLayout;
    /**
     * True only until the first onViewCreated, so focus and the keyboard go to the alias field
     * only on the first view creation.
     */
    private boolean initialFocus = true;
    /**
     * The host as passed in. It is used for the read-only shared check and handed to the SSH
     * controller.
     */
    private Host currentHost;
    private Handler mainHandler = new Handler();

    @Override
    public int getTitleRes() {
        return R.string.hosts_host_editor_title;
    }

    @Override
    public boolean isFieldEmpty() {
        // An empty hostname makes the base class dim the save icon.
        return hostnameLayout.getHostname().length() <= 0;
    }

    @Override
    public void bindTextWatchers() {
        // If the hostname layout has not been found yet, no watcher is attached.
        if (hostnameLayout != null) {
            hostnameLayout.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    private GroupDBModel findHostGroup(Connection host) {
        // Returns null when the connection has no stored host id, the host row is missing, or the
        // host has no group.
        if (host.getHostId() != null) {
            final HostDBModel hostModel = App.getInstance().getHostDBAdapter().getItemByLocalId(host.getHostId());
            if (hostModel != null && hostModel.getGroupId() != null) {
                return App.getInstance().getGroupDBAdapter().getItemByLocalId(hostModel.getGroupId());
            }
        }

        return null;
    }

    private void bindConnection(Connection connection) {
        // Only a Host supplies its id. Other connection types leave hostEditModel.id unchanged.
        if (connection instanceof Host) {
            hostEditModel.id = connection.getId();
        }

        hostEditModel.alias = connection.getAlias();
        hostEditModel.hostname = connection.getHost();
        hostEditModel.tags = TagsEditorLayout.extractTags(connection);
        hostEditModel.parentGroup = findHostGroup(connection);
        hostEditModel.sshProperties = connection.getSshProperties();
        hostEditModel.telnetProperties = connection.getTelnetProperties();
        hostEditModel.backspaceType = connection.getBackspaceType();

        // The chained host is found through the database id of the connection's SSH config.
        hostEditModel.chainingHost = App.getInstance().getChainHostsDBAdapter()
                .getChainHostAppModelByConfigId(connection.getSafeSshProperties().getDbId());
    }

    @Override
    protected void save() {
        // Only the team owner may edit a shared host. Anyone else gets an alert, and nothing is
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

        // An unconfigured section is passed as null rather than as default properties.
        final SshProperties sshProperties = sshFieldsController.isConfigured() ? sshFieldsController.getProperties() : null;
        final TelnetProperties telnetProperties = telnetFieldsController.isConfigured() ? telnetFieldsController.getProperties() : null;
        final Host host = new Host(getHostname(), getAlias(), sshProperties, telnetProperties,
                null, getParentGroup(), isBackspaceSet());
        final List<TagDBModel> tags = tagsEditorLayout.getTagsListNew();
        // saveHost takes the id and the chained host from hostEditModel and sets the id on the new
        // Host itself.
        saveHost(hostEditModel, host, tags);
    }

    private boolean isReadOnlyShared() {
        return currentHost != null &&
                currentHost.isShared() &&
                SessionStorage.getInstance().isTeamOwner() == false;
    }

    public kotlin.Unit launchSharing(final HostSaveRequest request, Host host, List tags, Long[] cycledGroupsIds) {
        // The retry is registered before the screen opens, so the result finds it. On RESULT_OK
        // the same host and tags are saved again. A later registration under the same code
        // replaces this one.
        pendingActivityResults.put(778, () -> retrySave(request, host, tags));
        GroupSharingActivity.launcher.startForNewHost(this, request.parentGroup, new Long[]{}, cycledGroupsIds, host);

        return null;
    }

    public kotlin.Unit launchSharingUpdate(final HostSaveRequest request, Host host, List tags, Long[] hostIds, Long[] cycledGroupsIds) {
        // Update flow: when the sharing screen returns RESULT_OK, forceSave runs saveHost again
        // with the same request, host and tags.
        pendingActivityResults.put(778, () -> forceSave(request, host, tags));
        GroupSharingActivity.launcher.startForHost(this, request.parentGroup, hostIds, cycledGroupsIds);

        return null;
    }

    public void closeScreen(long localId) {
        getParentFragmentManager().popBackStack();
    }

    public void retrySave(HostSaveRequest hostEditModel, Host host, List<TagDBModel> tags) {
        saveHost(hostEditModel, host, tags);
    }

    public void bindConnectionData(Connection connection) {
        // Hostname and alias are always filled in. Only the SSH or Telnet branch below also copies
        // a port into hostEditModel.
        setHostname(connection.getHost());
        setAlias(connection.getAlias());

        switch (connection.getType()) {
            case ssh:
                // The port is copied from the parsed connection, and its user when it has one: into
                // the host's own identity, else as a new identity (replacing a keychain one). The
                // section is marked configured and expanded so it is saved.
                if (hostEditModel.sshProperties == null) {
                    hostEditModel.sshProperties = new SshProperties();
                }
                hostEditModel.sshProperties.setPort(connection.getSafeSshProperties().getPort());
                String user = connection.getSafeSshProperties().getUser();
                Identity identity = hostEditModel.sshProperties.getIdentity();
                // For example, user root with an existing identity that is not visible only sets
                // that identity's username. A visible identity, or no identity at all, is replaced
                // by the connection's identity. An empty user leaves the identity untouched.
                if (!TextUtils.isEmpty(user) && identity != null && !identity.isVisible()) {
                    identity.setUsername(user);
                } else if (!TextUtils.isEmpty(user)) {
                    hostEditModel.sshProperties.setIdentity(connection.getSafeSshProperties().getIdentity());
                }
                sshFieldsController.setProperties(hostEditModel.sshProperties);
                sshFieldsController.updateViews();
                sshFieldsController.setConfigured(true);
                expandSsh();
                break;
            case telnet:
                if (hostEditModel.telnetProperties == null) {
                    hostEditModel.telnetProperties = new TelnetProperties();
                }
                // For Telnet, only the port is copied from the connection.
                hostEditModel.telnetProperties.setPort(connection.getSafeTelnetProperties().getPort());
                telnetFieldsController.setProperties(hostEditModel.telnetProperties);
                telnetFieldsController.updateViews();
                telnetFieldsController.setConfigured(true);
                expandTelnet();
                break;
        }
    }

    public void onSaveError(Throwable th) {
        // An IllegalStateException's message is shown as is. Any other error shows the
        // deleted-host message.
        if (th instanceof IllegalStateException) {
            showSaveError(th.getMessage());
        } else {
            showSaveError("It seems that the editing host was deleted while editing.\nConsider to decline changes and create a new host.");
        }
    }

    public void applyAuthState(boolean isPasswordAuthOn, String password) {
        // Both the flag and the password go straight to the SSH controller.
        sshFieldsController.setPasswordAuthEnabled(isPasswordAuthOn);
        sshFieldsController.setPassword(password);
    }

    public String getHostname() {
        return hostnameLayout.getHostname();
    }

    public void forceSave(HostSaveRequest hostEditModel, Host host, List<TagDBModel> tags) {
        saveHost(hostEditModel, host, tags);
    }

    protected void showSaveError(final String error) {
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

    protected boolean validateFields() {
        final boolean isSshValid = sshFieldsController.validate();
        final boolean isTelnetValid = telnetFieldsController.validate();
        // SSH and Telnet are validated first so both always run and show their errors. The
        // hostname check leads the expression, so all three run.
        return hostnameLayout.validate() && isSshValid && isTelnetValid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Runnable runnable = pendingActivityResults.get(requestCode);
        // The entry is removed even when the result is not OK, so a cancelled sharing screen drops
        // the pending save.
        pendingActivityResults.remove(requestCode);
        if (resultCode == Activity.RESULT_OK && runnable != null) {
            // Posting defers the save until this lifecycle callback has finished.
            mainHandler.post(runnable);
        }
    }

    @Override
    protected void initLayout(View rootViewLayout) {
        hostnameLayout = (HostnameEditorLayout) rootViewLayout.findViewById(R.id.hostname_editor_layout);
        hostnameLayout.setFragmentManager(getFragmentManager());
        // Parsed URIs and chain-state changes come back through listener objects that hold this
        // fragment.
        hostnameLayout.setOnUriParsed(new HostnameConnectionListener(this));
        hostnameLayout.setOnChainStateChangedListener(new HostnameAuthListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The connection comes under the key connection_bundle. Without it, hostEditModel and
            // currentHost stay as they were.
            final Connection connection = getArguments().getParcelable("connection_bundle");
            if (connection != null) {
                bindConnection(connection);
                if (connection instanceof Host) {
                    currentHost = (Host) connection;
                } else {
                    // A connection that is not a Host becomes a Host whose SSH, Telnet and local
                    // properties are new objects made from the connection's properties.
                    currentHost = new Host(connection.getHost(), connection.getAlias(),
                            connection.getSshProperties() != null ? new SshProperties(connection.getSshProperties()) : null,
                            connection.getTelnetProperties() != null ? new TelnetProperties(connection.getTelnetProperties()) : null,
                            connection.getLocalProperties() != null ? new LocalProperties(connection.getLocalProperties()) : null,
                            null,
                            connection.getOsModelType().name(),
                            connection.getBackspaceType());
                }
            }
        }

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

        // Non-owners get the shared controls hidden in tags, SSH, Telnet and parent group editors.
        boolean b = SessionStorage.getInstance().isTeamOwner();
        tagsEditorLayout.setHideShared(!b);
        sshFieldsController.setHideShared(!b);
        telnetFieldsController.setHideShared(!b);
        parentGroupLayout.setHideShared(!b);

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
            String type = String.format(getString(R.string.unsynced_title), "host");
            UnsyncedDataDialog unsyncedDataDialog = new UnsyncedDataDialog(getActivity(), type, item);
            unsyncedDataDialog.show();
            // The keyboard is hidden from the alias field while the dialog is open.
            KeyboardUtils.hideKeyboard(getActivity(), aliasEditText);
            item.setIcon(R.drawable.ic_unsynced_attention);
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The alias and hostname go into hostEditModel so onViewCreated restores them when the
        // view is rebuilt.
        hostEditModel.alias = aliasEditText.getText().toString();
        hostEditModel.hostname = hostnameLayout.getHostname();

        // Focus is checked for null before the keyboard is hidden and focus is cleared.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            KeyboardUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus());
            getActivity().getCurrentFocus().clearFocus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setAlias(hostEditModel.alias);
        setHostname(hostEditModel.hostname);

        setBackspaceType(hostEditModel.backspaceType);
        // The controller gets currentHost, which stays null when no connection argument was given.
        sshFieldsController.setHost(currentHost);

        if (initialFocus) {
            aliasEditText.requestFocus();
            KeyboardUtils.showKeyboard(getActivity());
        } else {
            aliasEditText.clearFocus();
        }
        initialFocus = false;
    }

    public void setHostname(String host) {
        // Keeps hostEditModel in step with the layout, which matters for callers such as
        // bindConnectionData.
        hostEditModel.hostname = host;
        hostnameLayout.setHostname(host);
    }

    private void saveHost(final HostSaveRequest hostEditModel, final Host host, final List<TagDBModel> tags) {
        // A continuation posted from onActivityResult may run after the fragment is removed. In
        // that case nothing is saved.
        if (!isAdded()) {
            return;
        }

        HostManager hostManager = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper());

        // An id of -1 means a new host, which is added. Any other id updates the row with that id.
        if (hostEditModel.id == -1) {
            // create host
            host.setId(hostEditModel.id);
            HostManagerAsyncWrapperKt.addHostAsync(hostManager, host, hostEditModel.chainingHost, tags,
                    new HostSaveIdCallback(this),
                    new HostSaveFunction(this, hostEditModel, host, tags),
                    new SaveErrorCallback(this));
        } else {
            // update host
            Long[] ids = { hostEditModel.id };
            host.setId(hostEditModel.id);
            // The update result function holds the request, host, tags and the one-element id
            // array, so a sharing round can retry the same save.
            HostManagerAsyncWrapperKt.updateHostAsync(hostManager, hostEditModel.id, host, hostEditModel.chainingHost, tags,
                    new HostSaveIdCallback(this),
                    new HostIdsSaveFunction(this, hostEditModel, host, tags, ids),
                    new SaveErrorCallback(this));
        }
    }
}

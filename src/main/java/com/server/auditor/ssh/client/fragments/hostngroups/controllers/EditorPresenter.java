/*
 * Binds the SSH fields of a host or group editor to one SshProperties object. updateViews copies
 * the object into the port, username, password and key fields, and getProperties copies those
 * fields back, creating or updating its Identity. setSshProperties hands the same object to the
 * charset, agent forwarding and environment variable rows, and a colour pick writes into it
 * directly. setSshProperties must run before updateViews for the fields to show that object.
 * Spinner positions map to the keys list shifted by one, a rule that updateViews, getProperties
 * and addKey all depend on.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.controllers;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.editors.AgentForwardingEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ChainingHostsEditorLayout;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;

import java.util.ArrayList;
import java.util.List;

import terminal.engine.core.render.ColorSchemes;

/**
 * The SSH section of a host or group editor: port, username, password and key, read into and out of
 * the edited SshProperties, and the rows for the chain of jump hosts, charset, colour scheme, agent
 * forwarding and environment variables, which write into the same SshProperties.
 */
public class EditorPresenter {
    protected final Activity activity;
    protected final FragmentManager fragmentManager;
    protected final GroupDBModel parentGroup;
    private final View section;
    private final EditText portField;
    private final EditText usernameField;
    private final EditText passwordField;
    private final Spinner keySpinner;
    /**
     * Saved keys not marked deleted, loaded once in the constructor; index i here is spinner
     * position i + 1, because position 0 is "no key".
     */
    private final List<SshKeyDBModel> keys;
    private final ArrayAdapter<String> keyAdapter;
    /**
     * Last spinner position that was a real choice, either "no key" or a saved key; the spinner
     * goes back to it when "new key" is picked.
     */
    private int chosenKeyPosition;
    /**
     * May be null, and then picking "new key" only resets the spinner.
     */
    private Runnable onNewKeyListener;
    private final ChainingHostsEditorLayout chainingHostsLayout;
    private final CharsetEditorLayout charsetLayout;
    private final TextView colorSchemeView;
    private final AgentForwardingEditorLayout agentForwardingLayout;
    private final EnvironmentVariablesEditorLayout environmentVariablesLayout;
    /**
     * Starts as an empty SshProperties so getProperties and updateViews work before any object is
     * set; setSshProperties replaces it.
     */
    private SshProperties properties = new SshProperties();
    private ChainingHost chainingHost;
    private Host host;
    private boolean expanded;
    /**
     * Set true by setExpanded(true); setExpanded(false) leaves it as it is, and only setConfigured
     * clears it.
     */
    private boolean configured;
    private boolean hideShared;

    public EditorPresenter(Activity activity, FragmentManager fragmentManager, GroupDBModel parentGroup, View view) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.parentGroup = parentGroup;
        // The outer section is what setVisibility shows or hides; the fields are looked up inside
        // expandable_ssh.
        this.section = view.findViewById(R.id.ssh_layout);
        View fields = view.findViewById(R.id.expandable_ssh);
        portField = fields.findViewById(R.id.ssh_port_edit_text);
        usernameField = fields.findViewById(R.id.ssh_username_edit_text);
        passwordField = ((TextInputLayout) fields.findViewById(R.id.text_input_layout_pass)).getEditText();
        // The key list: "no key", then the saved keys by label, then "new key", which adds one.
        keySpinner = fields.findViewById(R.id.ssh_key_spinner);
        keys = App.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        List<String> keyLabels = new ArrayList<>();
        keyLabels.add(activity.getString(R.string.hostseditor_no_key));
        for (SshKeyDBModel key : keys) {
            keyLabels.add(key.getLabel());
        }
        // "new key" always comes last, at position keys.size() + 1; with 2 keys, 0 is "no key", 1
        // and 2 are the keys and 3 is "new key".
        keyLabels.add(activity.getString(R.string.hostseditor_new_key));
        keyAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, keyLabels);
        keySpinner.setAdapter(keyAdapter);
        keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View item, int position, long id) {
                // Any position up to keys.size() is "no key" or a saved key and is remembered; the
                // only position past it is "new key".
                if (position <= keys.size()) {
                    chosenKeyPosition = position;
                    return;
                }
                // Puts the previous choice back so "new key" never stays selected, then asks the
                // listener to add a key, which addKey then selects.
                keySpinner.setSelection(chosenKeyPosition);
                if (onNewKeyListener != null) {
                    onNewKeyListener.run();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        chainingHostsLayout = fields.findViewById(R.id.ssh_chaining_hosts_editor_layout);
        chainingHostsLayout.setFragmentManager(fragmentManager);
        charsetLayout = fields.findViewById(R.id.ssh_charset_editor_layout);
        charsetLayout.setFragmentAndGroup(fragmentManager, parentGroup);
        colorSchemeView = fields.findViewById(R.id.ssh_color_scheme_value);
        fields.findViewById(R.id.ssh_color_scheme_layout).setOnClickListener(v -> openColorSchemeDialog());
        agentForwardingLayout = fields.findViewById(R.id.agent_forwarding_editor_layout);
        environmentVariablesLayout = fields.findViewById(R.id.environment_variables_layout);
        environmentVariablesLayout.setFragmentManager(fragmentManager);
        // The chain picker opens for the hostname typed in the editor.
        HostnameEditorLayout hostnameLayout = view.findViewById(R.id.hostname_editor_layout);
        // Seeds the chain editor with the current hostname, then updates it after every edit of
        // the hostname field.
        chainingHostsLayout.setHost(hostnameLayout.getHostname());
        hostnameLayout.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(android.text.Editable s) {
                chainingHostsLayout.setHost(hostnameLayout.getHostname());
            }
        });
    }

    /** An opened section counts as set up: its values are saved. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (expanded) {
            configured = true;
        }
    }

    /**
     * Rebinds the charset, agent forwarding and environment variable rows to the new object; the
     * port, username, password and key fields stay unchanged until updateViews.
     */
    public void setSshProperties(SshProperties properties) {
        this.properties = properties;
        charsetLayout.setConfig(properties);
        agentForwardingLayout.setConfig(properties);
        environmentVariablesLayout.setConfig(properties);
    }

    /**
     * Same as setSshProperties.
     */
    public void setProperties(SshProperties properties) {
        setSshProperties(properties);
    }

    /** The edited properties with the fields' port, username and password. */
    public SshProperties getProperties() {
        String port = portField.getText().toString().trim();
        // The port is trimmed, so " 22 " is stored as 22, and a blank port is stored as null; text
        // that is not a number makes Integer.valueOf throw NumberFormatException, so validate must
        // pass first.
        properties.setPort(TextUtils.isEmpty(port) ? null : Integer.valueOf(port));
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        int keyPosition = keySpinner.getSelectedItemPosition();
        // Position 0 maps to no key and position p to keys[p - 1]; for example, position 2 gives
        // the second saved key.
        SshKeyDBModel key = keyPosition > 0 ? keys.get(keyPosition - 1) : null;
        Identity identity = properties.getIdentity();
        // A new Identity is created only when a username, password or key is given; all empty
        // leaves it null. An existing identity is overwritten only when isVisible is false;
        // otherwise it keeps its values and the typed ones are not stored.
        if (identity == null && (!username.isEmpty() || !password.isEmpty() || key != null)) {
            identity = new Identity(null, username, password, key, false);
            properties.setIdentity(identity);
        } else if (identity != null && !identity.isVisible()) {
            identity.setUsername(username);
            identity.setPassword(password);
            identity.setSshKey(key);
        }
        // Lets the agent forwarding row write its state into the same object before it is
        // returned.
        agentForwardingLayout.saveConfig();
        return properties;
    }

    public void updateViews() {
        // A null port and missing identity values show as empty fields.
        portField.setText(properties.getPort() != null ? String.valueOf(properties.getPort()) : "");
        Identity identity = properties.getIdentity();
        usernameField.setText(identity != null && identity.getUsername() != null ? identity.getUsername() : "");
        passwordField.setText(identity != null && identity.getPassword() != null ? identity.getPassword() : "");
        int keyPosition = 0;
        // Picks the saved key whose database id matches the identity's key; if none matches, for
        // example a key not in the list, the spinner stays at 0 ("no key").
        for (int i = 0; identity != null && identity.getSshKey() != null && i < keys.size(); i++) {
            if (keys.get(i).getIdInDatabase() == identity.getSshKey().getIdInDatabase()) {
                keyPosition = i + 1;
            }
        }
        keySpinner.setSelection(keyPosition);
        charsetLayout.setCharset(properties.getCharset(), false, null);
        // Shows the id of the scheme that getScheme resolves for the stored name, the same one the
        // colour dialog marks as selected.
        colorSchemeView.setText(ColorSchemes.getScheme(properties.getColorScheme()).getId());
        environmentVariablesLayout.setVariables(properties.getEnvironmentVariables());
    }

    /** The schemes in their own colours, the edited one marked; the picked name is stored in the properties. */
    private void openColorSchemeDialog() {
        // The index of the resolved scheme in ColorSchemes.names; indexOf gives -1 when the scheme
        // is not in that list.
        int selected = ColorSchemes.names.indexOf(ColorSchemes.getScheme(properties.getColorScheme()).getId());
        new AlertDialog.Builder(activity)
                .setTitle(R.string.color_scheme)
                .setAdapter(new ColorSchemeAdapter(activity, selected), (dialog, which) -> {
                    // The tapped row index is used as an index into ColorSchemes.names, so the
                    // adapter's rows must follow that list's order.
                    properties.setColorScheme(ColorSchemes.names.get(which));
                    colorSchemeView.setText(ColorSchemes.names.get(which));
                })
                .show();
    }

    /** Runs when "new key" is picked in the key list. */
    public void setOnNewKeyListener(Runnable onNewKeyListener) {
        this.onNewKeyListener = onNewKeyListener;
    }

    /** A key saved meanwhile joins the key list, chosen. */
    public void addKey(SshKeyDBModel key) {
        // After the add, the label goes in at position keys.size(), just before "new key"; with 2
        // keys the new one lands at 3 and "new key" moves to 4. Selecting it is in range, so it
        // becomes the remembered choice.
        keys.add(key);
        keyAdapter.insert(key.getLabel(), keys.size());
        keySpinner.setSelection(keys.size());
    }

    public void setChainingHost(ChainingHost chainingHost) {
        this.chainingHost = chainingHost;
        // The chain editor gets the chain to show and edit.
        chainingHostsLayout.setChainingHost(chainingHost);
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    public boolean validate() {
        return validatePort(portField, activity);
    }

    /** A port, when given, is a number from 1 to 65535. */
    static boolean validatePort(EditText portField, Activity activity) {
        String port = portField.getText().toString().trim();
        if (TextUtils.isEmpty(port)) {
            return true;
        }
        try {
            int value = Integer.parseInt(port);
            if (value >= 1 && value <= 65535) {
                return true;
            }
        } catch (NumberFormatException ignored) {
        }
        portField.setError(activity.getString(R.string.hosts_port_invalid));
        return false;
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }

    public void setPasswordAuthEnabled(boolean enabled) {
        passwordField.setEnabled(enabled);
    }

    public void setPassword(String password) {
        passwordField.setText(password);
    }

    public void setHost(Host host) {
        this.host = host;
        // The chain editor is also told which host is being edited.
        chainingHostsLayout.setEditedHost(host);
    }

    public void setVisibility(int visibility) {
        section.setVisibility(visibility);
    }
}

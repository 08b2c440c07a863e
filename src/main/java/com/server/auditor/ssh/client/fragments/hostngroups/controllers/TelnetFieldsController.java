/*
 * Binds the port, username and password fields of the Telnet section to one TelnetProperties
 * object: updateViews fills the fields from it, and getProperties writes them back, creating or
 * updating its Identity. There is no key field. setTelnetProperties must run before updateViews
 * for the fields to show that object.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.controllers;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/** The Telnet section of a host or group editor: port, username and password. */
public class TelnetFieldsController {
    private final Activity activity;
    private final EditText portField;
    private final EditText usernameField;
    private final EditText passwordField;
    /**
     * Starts empty so getProperties and updateViews work before an object is set.
     */
    private TelnetProperties properties = new TelnetProperties();
    /**
     * Set true once the section is opened; setExpanded(false) does not clear it, only
     * setConfigured does.
     */
    private boolean configured;
    private boolean hideShared;

    public TelnetFieldsController(Activity activity, FragmentManager fragmentManager, GroupDBModel parentGroup, View view) {
        this.activity = activity;
        View fields = view.findViewById(R.id.expandable_telnet);
        portField = fields.findViewById(R.id.telnet_port_edit_text);
        usernameField = fields.findViewById(R.id.telnet_username_edit_text);
        // The password layout id is the same as in the SSH section, so it is looked up inside
        // expandable_telnet to get this section's field.
        passwordField = ((TextInputLayout) fields.findViewById(R.id.text_input_layout_pass)).getEditText();
    }

    /** An opened section counts as set up: its values are saved. */
    public void setExpanded(boolean expanded) {
        if (expanded) {
            configured = true;
        }
    }

    public void setTelnetProperties(TelnetProperties properties) {
        this.properties = properties;
    }

    public void setProperties(TelnetProperties properties) {
        setTelnetProperties(properties);
    }

    public TelnetProperties getProperties() {
        String port = portField.getText().toString().trim();
        // The port is trimmed and a blank one is stored as null; text that is not a number makes
        // Integer.valueOf throw NumberFormatException, so validate must pass first.
        properties.setPort(TextUtils.isEmpty(port) ? null : Integer.valueOf(port));
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        Identity identity = properties.getIdentity();
        // A new Identity is created only when a username or password is typed. An existing one is
        // overwritten only when isVisible is false; otherwise the typed values are not stored.
        if (identity == null && (!username.isEmpty() || !password.isEmpty())) {
            properties.setIdentity(new Identity(null, username, password, null, false));
        } else if (identity != null && !identity.isVisible()) {
            identity.setUsername(username);
            identity.setPassword(password);
        }
        return properties;
    }

    public void updateViews() {
        // A null port and missing identity values show as empty fields.
        portField.setText(properties.getPort() != null ? String.valueOf(properties.getPort()) : "");
        Identity identity = properties.getIdentity();
        usernameField.setText(identity != null && identity.getUsername() != null ? identity.getUsername() : "");
        passwordField.setText(identity != null && identity.getPassword() != null ? identity.getPassword() : "");
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /** A port, when given, is a number from 1 to 65535. */
    public boolean validate() {
        return EditorPresenter.validatePort(portField, activity);
    }

    public void setHideShared(boolean hideShared) {
        this.hideShared = hideShared;
    }
}

package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

/**
 * The host editor's hostname field. A URI typed there (ssh://user:password@host:port or
 * telnet://host:port) is handed on as a connection; a password in it turns password auth on.
 */
public class HostnameEditorLayout extends LinearLayout {

    public interface HostnameStateListener {
        void onHostnameStateChanged(boolean isPasswordAuthOn, String password);
    }

    public interface OnConnectionSelectedListener {
        void onConnectionSelected(Connection connection);
    }

    private MaterialEditText hostnameEditText;
    private FragmentManager fragmentManager;
    private OnConnectionSelectedListener onUriParsed;
    private HostnameStateListener onChainStateChanged;

    public HostnameEditorLayout(Context context) {
        super(context);
        initView();
    }

    public HostnameEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HostnameEditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.hostname_editor_item_layout, this);
        hostnameEditText = findViewById(R.id.hostname_edit_text);
        hostnameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                final String text = s.toString().trim();
                if (text.startsWith("ssh://") || text.startsWith("telnet://")) {
                    // The field is rewritten by the listener: not from inside this watcher.
                    post(() -> parseUri(text));
                }
            }
        });
    }

    private void parseUri(String text) {
        Uri uri = Uri.parse(text);
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            return;
        }
        boolean ssh = "ssh".equals(uri.getScheme());
        SshProperties sshProperties = null;
        TelnetProperties telnetProperties = null;
        if (ssh) {
            sshProperties = new SshProperties();
            sshProperties.setPort(uri.getPort() > 0 ? uri.getPort() : 22);
            if (uri.getUserInfo() != null) {
                sshProperties.setIdentity(new Identity(null, uri.getUserInfo().split(":", 2)[0], null, null, false));
            }
        } else {
            telnetProperties = new TelnetProperties();
            telnetProperties.setPort(uri.getPort() > 0 ? uri.getPort() : 23);
        }
        Host connection = new Host(uri.getHost(), uri.getHost(), sshProperties, telnetProperties, null, null, false);
        if (onUriParsed != null) {
            onUriParsed.onConnectionSelected(connection);
        }
        String userInfo = uri.getUserInfo();
        if (ssh && userInfo != null && userInfo.indexOf(':') >= 0 && onChainStateChanged != null) {
            onChainStateChanged.onHostnameStateChanged(true, userInfo.substring(userInfo.indexOf(':') + 1));
        }
    }

    public String getHostname() {
        return hostnameEditText.getText() == null ? "" : hostnameEditText.getText().toString().trim();
    }

    public void setHostname(String hostname) {
        hostnameEditText.setText(hostname);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        hostnameEditText.addTextChangedListener(watcher);
    }

    /** An empty hostname is refused, with the error under the field. */
    public boolean validate() {
        return new FieldValidator(hostnameEditText).validate(R.string.hosts_hostname_empty,
                text -> !text.trim().isEmpty());
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setOnUriParsed(OnConnectionSelectedListener listener) {
        this.onUriParsed = listener;
    }

    public void setOnChainStateChangedListener(HostnameStateListener listener) {
        this.onChainStateChanged = listener;
    }
}

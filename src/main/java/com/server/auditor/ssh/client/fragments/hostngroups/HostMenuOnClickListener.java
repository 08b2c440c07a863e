/*
 * Click listener that shows a popup menu of terminal actions for one host and carries out the
 * chosen one. onClick lists a connect entry, then one entry per active connection whose host id
 * matches this host, then a close entry if any matched. MenuItemClickListener routes the selection
 * back to onMenuItemSelected, which acts on the item id: -2 disconnects, -1 starts a new session,
 * and any other id reopens that active session.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Host;

import java.util.Iterator;

public class HostMenuOnClickListener implements View.OnClickListener {
    private Host host;

    public boolean onMenuItemSelected(Context context, MenuItem menuItem) {
        int sessionId = menuItem.getItemId();
        // Ids -1 and -2 are the fixed connect and close entries added in onClick, and any other id
        // is a connection id.
        if (sessionId == -2) {
            SessionManager.getInstance().disconnectTerminalSession(this.host);
        } else if (sessionId == -1) {
            TerminalConnectionManager.startTerminalSession(context, this.host);
        } else {
            TerminalConnectionManager.openActiveTerminalSession(context, menuItem.getItemId());
        }
        return true;
    }

    public HostMenuOnClickListener(Host host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        View v = view;
        Context context = v.getContext();
        PopupMenu popupMenu = new PopupMenu(context, v);
        Menu menu = popupMenu.getMenu();
        menu.add(0, -1, 0, context.getString(R.string.connect));
        // s is one more than the number of matching connections listed so far. It numbers repeated
        // entries and later picks the close label.
        Iterator iterator = SessionManager.getInstance().getActiveTerminalConnection().iterator();
        int s = 1;
        while (iterator.hasNext()) {
            BaseConnection connection = (ActiveConnection)iterator.next();
            String string;
            // Connections of other hosts are skipped, and a null host lists none, which leaves
            // only the connect entry.
            if (host != null && connection.getHostId() != null && connection.getHostId().equals(this.host.getId())) {
                string = connection.getAlias();
                // Without an alias, SSH entries show user@host when the URI has user info, or else
                // just the host. Telnet entries show the host, and other types keep the empty
                // alias.
                if (TextUtils.isEmpty(string)) {
                    switch (connection.getType()) {
                        case ssh:
                        case both_ssh_telnet:
                            if (connection.getUri() != null && !TextUtils.isEmpty(connection.getUri().getUserInfo())) {
                                string = String.format("%s@%s", connection.getUri().getUserInfo(), connection.getHost());
                            } else {
                                string = connection.getHost();
                            }
                            break;
                        case telnet:
                            string = connection.getHost();
                            break;
                        default:
                            break;
                        }
                }

                // Every entry after the first gets its position appended. For example, two SSH
                // sessions for root on h with no alias become "root@h" and "root@h  (2)".
                if (s > 1) {
                    string = String.format("%s  (%d)", string, s);
                } else {
                    string = String.format("%s", string);
                }

                // The connection id is cast to int to serve as the menu item id, and
                // onMenuItemSelected passes it back to openActiveTerminalSession.
                menu.add(0, (int)connection.getId(), 0, string);
                ++s;
            }
        }

        // s==2 means exactly one matching connection, labelled close. More than one gets the
        // close-all label, and none adds no close entry.
        if (s != 1) {
            boolean n = true;
            if (s != 2) {
                n = false;
            }

            menu.add(0, -2, 0, n ? context.getString(R.string.close_connection) : context.getString(R.string.close_all_connection));
        }
        MenuItemClickListener listener = new MenuItemClickListener(this, context);
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }
}

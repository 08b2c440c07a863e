package com.server.auditor.ssh.client.utils.groups;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.utils.SearchHighlighter;

/**
 * The second line of a host row: its protocols, with the user of each ("ssh, root"), or the
 * address when the alias is the header.
 */
public class HostFooterFormatter {

    /** The footer after the given prefix, with nothing highlighted. */
    public SpannableStringBuilder format(Host host, String prefix) {
        return new SpannableStringBuilder(prefix).append(format(host, new String[0]));
    }

    public SpannableStringBuilder format(Host host, String[] searchTerms) {
        StringBuilder footer = new StringBuilder();
        if (!TextUtils.isEmpty(host.getAlias()) && !TextUtils.isEmpty(host.getHost())) {
            footer.append(host.getHost());
        }
        appendProtocol(footer, "ssh", host.getSshProperties());
        appendProtocol(footer, "telnet", host.getTelnetProperties());
        SpannableStringBuilder text = new SpannableStringBuilder(footer);
        if (searchTerms.length != 0) {
            text = SearchHighlighter.highlight(searchTerms, text);
        }
        return text;
    }

    private static void appendProtocol(StringBuilder footer, String name, ConnectionRemoteProperties properties) {
        if (properties == null) {
            return;
        }
        if (footer.length() > 0) {
            footer.append(", ");
        }
        footer.append(name);
        if (properties.getIdentity() != null && !TextUtils.isEmpty(properties.getIdentity().getUsername())) {
            footer.append(", ").append(properties.getIdentity().getUsername());
        }
    }
}

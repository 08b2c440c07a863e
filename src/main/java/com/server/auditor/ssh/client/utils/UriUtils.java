package com.server.auditor.ssh.client.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds connection URIs from their parts.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * ssh://user@host:port, or null when the host is empty or not a valid host name or address.
     */
    public static URI parseUri(String user, String host, int port) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI("ssh", user, host, port, null, null, null);
            return uri.getHost() != null ? uri : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}

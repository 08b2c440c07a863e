package com.server.auditor.ssh.client.models.proxy;

/**
 * Proxy kinds, named as stored in the proxy row's type (lower case).
 */
public enum ProxyType {
    http,
    socks,
    socks4;

    /** The type for a stored name, or null when the name is empty or unknown. */
    public static ProxyType fromName(String name) {
        if (name == null) {
            return null;
        }
        for (ProxyType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}

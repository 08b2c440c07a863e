package com.server.auditor.ssh.client.models.connections;

/**
 * The operating system a host runs, stored by name in the host row's os_name.
 */
public enum OsModelType {
    none,
    linux,
    ubuntu,
    debian,
    centos,
    fedora,
    redhat,
    raspbian,
    freebsd,
    macos,
    windows,
    android;

    /** The type for a stored name; unknown or empty names give none. */
    public static OsModelType fromName(String name) {
        if (name != null) {
            for (OsModelType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return none;
    }
}

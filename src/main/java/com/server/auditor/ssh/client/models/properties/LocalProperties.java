/*
 * Settings for a local shell: the shared charset, colour and font fields plus the start directory,
 * which overrides the base getLocalPath that returns null.
 */
package com.server.auditor.ssh.client.models.properties;

/**
 * A local terminal: the directory it starts in.
 */
public class LocalProperties extends ConnectionProperties {

    private String localPath;

    public LocalProperties() {
    }

    public LocalProperties(LocalProperties other) {
        super(other);
        localPath = other.localPath;
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}

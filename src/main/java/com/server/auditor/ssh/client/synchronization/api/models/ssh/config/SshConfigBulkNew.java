/*
 * Bulk-sync payload for a new SSH config: it extends SshConfigBase with references to an identity,
 * a proxy command and a startup snippet, plus an update time. The three references are typed
 * Object, so each can hold whatever id form the caller builds. Three transient flags record which
 * references the caller marked as local, and Gson skips transient fields by default, so those
 * flags stay out of the JSON. The inherited encrypt also visits this class's fields, but none of
 * them carries Cryptable or Labeled, so they are sent as given.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SshConfigBulkNew extends SshConfigBase {

    @SerializedName("identity")
    private final Object identityId;

    @SerializedName("proxycommand")
    private final Object proxyId;

    @SerializedName("startup_snippet")
    private final Object snippetId;

    @SerializedName("updated_at")
    private final String updatedAt;

    /**
     * Set only by the constructor and the setters; within this class, nothing but the getters
     * reads them.
     */
    private transient boolean localIdentityId;
    private transient boolean localProxyId;
    private transient boolean localSnippetId;

    public SshConfigBulkNew(Object identityId,
                            Object proxyId,
                            Object snippetId,
                            String updatedAt,
                            boolean localIdentityId,
                            boolean localProxyId,
                            boolean localSnippetId,
                            String colorScheme,
                            String charset,
                            int port,
                            int fontSize,
                            boolean isUseMosh,
                            boolean isUseAgentForwarding,
                            String moshServerCommand,
                            String environmentVariables,
                            Boolean isShared) {
        super(colorScheme, charset, port, fontSize, isUseMosh, isUseAgentForwarding, moshServerCommand, environmentVariables, isShared);
        this.identityId = identityId;
        this.proxyId = proxyId;
        this.snippetId = snippetId;
        this.updatedAt = updatedAt;
        this.localIdentityId = localIdentityId;
        this.localProxyId = localProxyId;
        this.localSnippetId = localSnippetId;
    }

    public final Object getIdentityId() {
        return this.identityId;
    }

    public final boolean getLocalIdentityId() {
        return this.localIdentityId;
    }

    public final void setLocalIdentityId(boolean localIdentityId) {
        this.localIdentityId = localIdentityId;
    }

    public final Object getProxyId() {
        return this.proxyId;
    }

    public final boolean getLocalProxyId() {
        return this.localProxyId;
    }

    public final void setLocalProxyId(boolean localProxyId) {
        this.localProxyId = localProxyId;
    }

    public final Object getSnippetId() {
        return this.snippetId;
    }

    public final boolean getLocalSnippetId() {
        return this.localSnippetId;
    }

    public final void setLocalSnippetId(boolean localSnippetId) {
        this.localSnippetId = localSnippetId;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public SshConfigBulkNew(Object identityId, Object proxyId, Object snippetId, String updatedAt, boolean localIdentityId, boolean localProxyId, boolean localSnippetId, String colorScheme, String charset, int port, int fontSize, boolean isUseMosh, boolean isUseAgentForwarding, String moshServerCommand, String environmentVariables, Boolean isShared, int defaultsMask, DefaultConstructorMarker marker) {
        // Applies defaults by bit: 16, 32 and 64 force localIdentityId, localProxyId and
        // localSnippetId to false, and 256 forces charset to "". All other arguments pass through
        // unchanged. Example: mask 48 clears the identity and proxy flags but keeps localSnippetId
        // as passed.
        this(identityId, proxyId, snippetId, updatedAt, (defaultsMask & 16) != 0?false:localIdentityId, (defaultsMask & 32) != 0?false:localProxyId, (defaultsMask & 64) != 0?false:localSnippetId, colorScheme, (defaultsMask & 256) != 0?"":charset, port, fontSize, isUseMosh, isUseAgentForwarding, moshServerCommand, environmentVariables, isShared);
    }
}

package com.server.auditor.ssh.client.network.factory.transport.ssh.base;

import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

/**
 * Builds the transport of one session from its SshOptions. Agent forwarding follows the
 * connection's SSH settings.
 */
public abstract class AbstractTransportCreator<T> {
    protected final SshOptions mSshOptions;
    protected final SshClient.IAgentOptions mAgentOptions;
    protected Proxy mProxy;

    public AbstractTransportCreator(SshOptions sshOptions) {
        mSshOptions = sshOptions;
        final boolean forwardAgent = sshOptions.getConnection() != null
                && sshOptions.getConnection().getSafeSshProperties().isUseAgentForwarding();
        mAgentOptions = () -> forwardAgent;
    }

    public abstract T create() throws Exception;

    /** The proxy of the connection; its settings reach the client through SshOptions' proxy options. */
    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }
}

/*
 * Collects shell-specific settings (PTY options, environment variables and two feature flags) and
 * builds a ShellSessionTransport from them. The SSH and agent options come from
 * AbstractTransportCreator. Setters must run before create(); values left unset are passed as null
 * or false.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.network.factory.transport.ssh.base.AbstractTransportCreator;

import core.terminal.engine.transport.api.base.SessionTransport;

import java.util.Map;

public class ShellTransportCreator extends AbstractTransportCreator<SessionTransport> {
    private PtyOptions mPtyOptions;
    private Map<String, String> mEnvVariables;
    /**
     * Enables OS-detection exec command in the built transport.
     */
    private boolean mIsCanGetOsType;
    /**
     * Enables CLI detection and history fetching in the built transport.
     */
    private boolean mIsCanParseHistory;

    public ShellTransportCreator(SshOptions sshOptions) {
        super(sshOptions);
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        this.mEnvVariables = envVariables;
    }

    public void setCanGetOsType(boolean isCanGetOsType) {
        mIsCanGetOsType = isCanGetOsType;
    }

    public void setCanParseHistory(boolean isCanParseHistory) {
        mIsCanParseHistory = isCanParseHistory;
    }

    @Override
    public ShellSessionTransport create() {
        ShellSessionTransport shellSessionTransport =
                new ShellSessionTransport(mSshOptions, mAgentOptions, mPtyOptions,
                        mIsCanGetOsType, mIsCanParseHistory);
        // Applied after construction and passed on even when null.
        shellSessionTransport.setEnvVariables(mEnvVariables);
        return shellSessionTransport;
    }

    public void setPtyOptions(PtyOptions ptyOptions) {
        mPtyOptions = ptyOptions;
    }
}

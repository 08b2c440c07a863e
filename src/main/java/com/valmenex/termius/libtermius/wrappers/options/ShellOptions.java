package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.ShellSessionTransport;

import java.io.OutputStream;

/**
 * The shell a LibTermiusSshClient opens after authentication: PTY, agent forwarding, where the
 * remote output goes, and who is told when the shell is open. The remote terminal (the open shell
 * channel) is null until then.
 */
public class ShellOptions {
    private final PtyOptions mPtyOptions;
    private final SshClient.IAgentOptions mAgentOptions;
    private final ShellSessionTransport.IOnShellConnected mOnShellConnected;
    private volatile Object mRemoteTerminal;
    private volatile OutputStream mOutputStream;

    public ShellOptions(PtyOptions ptyOptions, SshClient.IAgentOptions agentOptions,
                        ShellSessionTransport.IOnShellConnected onShellConnected) {
        mPtyOptions = ptyOptions;
        mAgentOptions = agentOptions;
        mOnShellConnected = onShellConnected;
    }

    public PtyOptions getPtyOptions() {
        return mPtyOptions;
    }

    public SshClient.IAgentOptions getAgentOptions() {
        return mAgentOptions;
    }

    public ShellSessionTransport.IOnShellConnected getOnShellConnected() {
        return mOnShellConnected;
    }

    public Object getRemoteTerminal() {
        return mRemoteTerminal;
    }

    public void setRemoteTerminal(Object remoteTerminal) {
        mRemoteTerminal = remoteTerminal;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        mOutputStream = outputStream;
    }
}

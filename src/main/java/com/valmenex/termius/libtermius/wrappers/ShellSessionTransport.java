/*
 * Adapts a LibTermiusSshClient shell to the SessionTransport interface. The constructor builds
 * ShellOptions, queues optional exec commands and registers mClientStateChanged as the client's
 * state listener. Connection is signalled in stages: until a remote terminal exists, only metadata
 * is requested. Once it exists, the queued commands run and the transport reports connected. Most
 * other methods forward directly to the client.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.arch.CliDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.FetchHistoryExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.OsDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;

import core.terminal.engine.transport.api.base.SessionTransport;
import core.terminal.engine.transport.api.base.TransportLogger;
import core.terminal.engine.transport.api.types.OsType;
import core.terminal.engine.transport.api.types.TerminalSessionType;
import core.terminal.engine.transport.api.types.TransportType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShellSessionTransport extends SessionTransport {

    public interface IOnShellConnected {
        void onShellConnected();
    }

    private LibTermiusSshClient mShellClient;

    public ShellSessionTransport(SshOptions sshOptions,
                                 SshClient.IAgentOptions sshAgentOptions,
                                 PtyOptions ptyOptions,
                                 boolean isCanGetOsType,
                                 boolean isCanParseHistory) {
        super(TransportType.SSH);
        mShellClient = new LibTermiusSshClient(sshOptions);
        // The lambda reads mClientStateChanged only when invoked, so the shell's connected
        // callback re-enters the same onConnected logic.
        ShellOptions shellOptions = new ShellOptions(ptyOptions, sshAgentOptions, () -> mClientStateChanged.onConnected());
        mShellClient.setShellOptions(shellOptions);

        // Order matters: OS detection runs first, and history fetching follows CLI detection. Both
        // flags false leaves an empty queue.
        List<ExecCommand> execCommandList = new ArrayList<>();
        if (isCanGetOsType) {
            execCommandList.add(new OsDetectExecCommand());
        }

        if (isCanParseHistory) {
            execCommandList.add(new CliDetectExecCommand());
            execCommandList.add(new FetchHistoryExecCommand());
        }

        mShellClient.setExecCommandsQueue(execCommandList);
        mShellClient.setOnClientStateChangedListener(mClientStateChanged);
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        mShellClient.setEnvVariables(envVariables);
    }

    private OnClientStateChangedListener mClientStateChanged =
            new OnClientStateChangedListener() {

                @Override
                public void onConnected() {
                    ShellOptions options = mShellClient.getShellOptions();
                    // Without a remote terminal, only notifyOnMetadata is raised. The exec
                    // commands and notifyOnConnected wait for a later onConnected, such as the one
                    // the ShellOptions callback triggers.
                    if (options != null && options.getRemoteTerminal() != null) {
                        mShellClient.runExecCommands();
                        notifyOnConnected();
                    } else {
                        mShellClient.requestMetaData(() -> notifyOnMetadata());
                    }
                }

                @Override
                public void onDisconnected() {
                    notifyOnDisconnected();
                }

                @Override
                public void onFailed(Exception e) {
                    notifyOnFail(e);
                }
            };

    @Override
    public void connect() throws Exception {
        mShellClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        mShellClient.close();
    }

    @Override
    public void dispose() {
        mShellClient.dispose();
    }

    @Override
    public TransportLogger getLogger() {
        return mShellClient.getLogger();
    }

    @Override
    public OsType getOSType() {
        return mShellClient.getOSType();
    }

    @Override
    public List<String> getHistoryCommands() {
        return mShellClient.getHistoryCommands();
    }

    @Override
    public boolean isConnected() {
        // Requires a remote terminal as well as a connected client, so this stays false during the
        // metadata-only stage.
        return mShellClient.isConnected() && mShellClient.getShellOptions() != null &&
                mShellClient.getShellOptions().getRemoteTerminal() != null;
    }

    @Override
    protected void notifyOnConnected() {
        super.notifyOnConnected();
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalSessionType sessionType) {

    }

    @Override
    protected boolean resizeImpl(int columns, int rows, int widthPixels, int heightPixels) {
        try {
            // The client takes rows before columns, and the pixel sizes are not used. Any
            // exception is reported as false instead of propagating.
            mShellClient.resizeTerminal(rows, columns);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        // Stores the stream in the shell options created in the constructor, where the client is
        // expected to send output.
        mShellClient.getShellOptions().setOutputStream(outputStream);
    }

    @Override
    public void write(final byte[] data) {
        mShellClient.write(data);
    }
}

// Stand-in for the maker's LibTermiusSshClient (the wrapper over its native SSH library, not
// obtainable), handed on to JSch (com.github.mwiede:jsch): shell with PTY/env/agent forwarding,
// exec commands, proxies (HTTP, SOCKS4, SOCKS5), keep-alive, local/remote/dynamic forwarding
// (SocksForwarder) and SFTP (SftpStreams); the server's host key goes to SshOptions.onHostKey.
// Only the members the transports call.
// Threading as the native library: every call returns at once; connecting, exec commands and
// closing run on one worker thread per client, keystrokes on a writer thread, remote output is
// written to the shell's OutputStream from a reader thread, and state callbacks are posted to the
// main thread in order.
package com.valmenex.termius.libtermius.wrappers;

import android.os.Handler;
import android.os.Looper;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS4;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FileAttributes;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IReadLinkCallback;
import com.valmenex.termius.libtermius.sftp.IStatCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.arch.CliDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.FetchHistoryExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.OsDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.OnSftpStateChanged;
import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

import core.terminal.engine.transport.api.base.TransportLogger;
import core.terminal.engine.transport.api.types.OsType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class LibTermiusSshClient {

    public interface IOnMetaData {
        void onMetaData();
    }

    private static final int CONNECT_TIMEOUT_MS = 30000;

    private final SshOptions mSshOptions;
    private final TransportLogger mLogger = new TransportLogger();
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean mDisconnectReported = new AtomicBoolean();

    private OnClientStateChangedListener mListener;
    private ShellOptions mShellOptions;
    private Map<String, String> mEnvVariables;
    private List<ExecCommand> mExecCommands = Collections.emptyList();

    private IPFRule mPortForwardingRule;
    private SocksForwarder mSocksForwarder;
    private volatile int mLocalForwardedPort;
    private boolean mSftpEnabled;
    private OnSftpStateChanged mOnSftpStateChanged;
    private volatile ChannelSftp mSftp;
    private volatile Session mSession;
    private volatile ChannelShell mShell;
    private volatile OutputStream mShellInput;
    private volatile boolean mClosing;
    private volatile OsType mOsType = OsType.Unknown;
    private volatile List<String> mHistoryCommands = Collections.emptyList();

    public LibTermiusSshClient(SshOptions sshOptions) {
        mSshOptions = sshOptions;
    }

    public void setOnClientStateChangedListener(OnClientStateChangedListener listener) {
        mListener = listener;
    }

    public void setShellOptions(ShellOptions shellOptions) {
        mShellOptions = shellOptions;
    }

    public ShellOptions getShellOptions() {
        return mShellOptions;
    }

    /** The rule a port forwarding session sets up right after authentication. */
    public void setPortForwardingRule(IPFRule rule) {
        mPortForwardingRule = rule;
    }

    /** The port listened on here by a Local or Dynamic rule (the one picked when the rule asked for 0). */
    public int getLocalForwardedPort() {
        return mLocalForwardedPort;
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        mEnvVariables = envVariables;
    }

    public void setExecCommandsQueue(List<ExecCommand> execCommands) {
        mExecCommands = execCommands == null ? Collections.<ExecCommand>emptyList() : execCommands;
    }

    public TransportLogger getLogger() {
        return mLogger;
    }

    public OsType getOSType() {
        return mOsType;
    }

    public List<String> getHistoryCommands() {
        return mHistoryCommands;
    }

    public boolean isConnected() {
        Session session = mSession;
        return !mClosing && session != null && session.isConnected();
    }

    /** Connects and authenticates, then opens the shell if shell options are set. */
    public void connect() {
        mWorker.execute(() -> {
            try {
                Session session = openSession();
                mSession = session;
                if (mClosing) {
                    session.disconnect();
                    return;
                }
                if (mPortForwardingRule != null) {
                    try {
                        startPortForwarding(session, mPortForwardingRule);
                    } catch (Exception e) {
                        session.disconnect();
                        throw e;
                    }
                }
                post(() -> {
                    if (mListener != null) mListener.onConnected();
                });
                if (mSftpEnabled) {
                    openSftp(session);
                }
                if (mShellOptions == null) {
                    watchSession(session);
                }
                if (mShellOptions != null) {
                    // Queued from the main thread after onConnected, so the metadata request made
                    // there is answered before the shell opens.
                    post(() -> mWorker.execute(() -> openShellOrFail(session)));
                }
            } catch (Exception e) {
                mLogger.log("Connection failed: " + e.getMessage());
                if (mClosing) {
                    reportDisconnected();
                } else {
                    post(() -> {
                        if (mListener != null) mListener.onFailed(e);
                    });
                }
            }
        });
    }

    /** Without a shell reader, a watcher notices when the server or the network drops the session. */
    private void watchSession(final Session session) {
        Thread watcher = new Thread(() -> {
            try {
                while (session.isConnected() && !mClosing) {
                    Thread.sleep(500);
                }
            } catch (InterruptedException ignored) {
                return;
            }
            if (mSocksForwarder != null) {
                mSocksForwarder.close();
            }
            reportDisconnected();
        }, "ssh-session-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    private Session openSession() throws Exception {
        Connection connection = mSshOptions.getConnection();
        SshProperties properties = connection.getSafeSshProperties();
        String host = connection.getHost() == null ? "" : connection.getHost().trim();
        int port = properties.getPort() != null ? properties.getPort() : 22;
        String user = properties.getUser();
        final String password = properties.getPassword();

        JSch jsch = new JSch();
        SshKeyDBModel sshKey = properties.getSshKey();
        if (sshKey != null && sshKey.getPrivateKey() != null && !sshKey.getPrivateKey().isEmpty()) {
            String passphrase = sshKey.getPassphrase();
            jsch.addIdentity("key", sshKey.getPrivateKey().getBytes(StandardCharsets.UTF_8), null,
                    passphrase == null || passphrase.isEmpty() ? null : passphrase.getBytes(StandardCharsets.UTF_8));
        }

        mLogger.log("Connecting to " + host + " port " + port);
        Session session = jsch.getSession(user, host, port);
        if (password != null && !password.isEmpty()) {
            session.setPassword(password);
        }
        session.setUserInfo(new PasswordUserInfo(password));
        session.setConfig("StrictHostKeyChecking", "no");
        session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");

        Proxy proxy = createProxy(mSshOptions.getProxyOptions());
        if (proxy != null) {
            session.setProxy(proxy);
        }
        if (mSshOptions.getKeepAliveInterval() > 0) {
            // JSch's keep-alive always asks for a reply.
            session.setServerAliveInterval(mSshOptions.getKeepAliveInterval() * 1000);
        }
        session.connect(CONNECT_TIMEOUT_MS);
        mLogger.log("Connected, server " + session.getServerVersion());
        // the key the server showed, as a known_hosts line has it: "[host]:port" (host alone on 22), "type base64"
        HostKey hostKey = session.getHostKey();
        post(() -> mSshOptions.onHostKey(hostKey.getHost(), hostKey.getType() + " " + hostKey.getKey()));
        return session;
    }

    private static String orLocalhost(String address) {
        return address == null || address.trim().isEmpty() ? "127.0.0.1" : address.trim();
    }

    private static int port(Integer port) {
        return port == null ? 0 : port;
    }

    private void startPortForwarding(Session session, IPFRule rule) throws Exception {
        String boundAddress = orLocalhost(rule.getBoundAddress());
        String host = orLocalhost(rule.getHost());
        switch (rule.getType()) {
            case "Local Rule":
                mLocalForwardedPort = session.setPortForwardingL(boundAddress, port(rule.getLocalPort()), host, port(rule.getRemotePort()));
                mLogger.log("Forwarding " + boundAddress + ":" + mLocalForwardedPort + " to " + host + ":" + rule.getRemotePort());
                break;
            case "Remote Rule":
                session.setPortForwardingR(boundAddress, port(rule.getRemotePort()), host, port(rule.getLocalPort()));
                mLogger.log("Forwarding remote " + boundAddress + ":" + rule.getRemotePort() + " to " + host + ":" + rule.getLocalPort());
                break;
            case "Dynamic Rule":
                mSocksForwarder = new SocksForwarder(session, boundAddress, port(rule.getLocalPort()));
                mLocalForwardedPort = mSocksForwarder.getPort();
                mLogger.log("SOCKS proxy on " + boundAddress + ":" + mSocksForwarder.getPort());
                break;
            default:
                throw new IllegalArgumentException("Unknown rule type: " + rule.getType());
        }
    }

    private Proxy createProxy(ProxyOptions options) {
        if (options == null || options.getHost() == null) {
            return null;
        }
        switch (options.getType()) {
            case 1: {
                ProxyHTTP proxy = new ProxyHTTP(options.getHost(), options.getPort());
                if (options.getUsername() != null) proxy.setUserPasswd(options.getUsername(), options.getPassword());
                return proxy;
            }
            case 2: {
                ProxySOCKS4 proxy = new ProxySOCKS4(options.getHost(), options.getPort());
                if (options.getUsername() != null) proxy.setUserPasswd(options.getUsername(), options.getPassword());
                return proxy;
            }
            case 3: {
                ProxySOCKS5 proxy = new ProxySOCKS5(options.getHost(), options.getPort());
                if (options.getUsername() != null) proxy.setUserPasswd(options.getUsername(), options.getPassword());
                return proxy;
            }
            default:
                return null;
        }
    }

    private void openShellOrFail(Session session) {
        if (mClosing) {
            return;
        }
        try {
            openShell(session);
        } catch (Exception e) {
            mLogger.log("Shell failed: " + e.getMessage());
            session.disconnect();
            post(() -> {
                if (mListener != null) mListener.onFailed(e);
            });
        }
    }

    private void openShell(Session session) throws Exception {
        final ShellOptions shellOptions = mShellOptions;
        final ChannelShell shell = (ChannelShell) session.openChannel("shell");
        PtyOptions pty = shellOptions.getPtyOptions();
        if (pty != null) {
            shell.setPtyType(pty.getTermType() != null ? pty.getTermType() : "xterm", pty.getCols(), pty.getRows(), 0, 0);
        }
        if (mEnvVariables != null) {
            for (Map.Entry<String, String> entry : mEnvVariables.entrySet()) {
                shell.setEnv(entry.getKey(), entry.getValue());
            }
        }
        shell.setAgentForwarding(shellOptions.getAgentOptions() != null
                && shellOptions.getAgentOptions().isAgentForwardingEnabled());
        final InputStream remoteOutput = shell.getInputStream();
        mShellInput = shell.getOutputStream();
        shell.connect(CONNECT_TIMEOUT_MS);
        mShell = shell;
        mLogger.log("Shell opened");

        Thread reader = new Thread(() -> readShell(shellOptions, remoteOutput), "ssh-shell-reader");
        reader.setDaemon(true);
        reader.start();

        // The remote terminal is set on the main thread just before the callback, so the earlier
        // posted onConnected still sees no terminal and asks for metadata only.
        post(() -> {
            shellOptions.setRemoteTerminal(shell);
            if (shellOptions.getOnShellConnected() != null) {
                shellOptions.getOnShellConnected().onShellConnected();
            }
        });
    }

    private void readShell(ShellOptions shellOptions, InputStream remoteOutput) {
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = remoteOutput.read(buffer)) != -1) {
                OutputStream out;
                // Output waits until the session has given a stream to write to.
                while ((out = shellOptions.getOutputStream()) == null && !mClosing) {
                    Thread.sleep(20);
                }
                if (out == null) {
                    break;
                }
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (Exception e) {
            mLogger.log("Shell closed: " + e.getMessage());
        }
        Session session = mSession;
        if (session != null) {
            session.disconnect();
        }
        reportDisconnected();
    }

    // ---- SFTP: each call returns at once, the work runs on the worker, callbacks come on the main thread.

    /** Asks for the SFTP subsystem to be opened right after authentication. */
    public void initSftpOptions() {
        mSftpEnabled = true;
    }

    public void setOnSftpStateChanged(OnSftpStateChanged onSftpStateChanged) {
        mOnSftpStateChanged = onSftpStateChanged;
    }

    private void openSftp(Session session) {
        try {
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(CONNECT_TIMEOUT_MS);
            mSftp = sftp;
            mLogger.log("SFTP opened");
            post(() -> {
                if (mOnSftpStateChanged != null) mOnSftpStateChanged.onReady();
            });
        } catch (Exception e) {
            mLogger.log("SFTP failed: " + e.getMessage());
            post(() -> {
                if (mOnSftpStateChanged != null) mOnSftpStateChanged.onFailed();
            });
        }
    }

    private interface SftpCall {
        void run(ChannelSftp sftp) throws Exception;
    }

    private interface ErrorCallback {
        void onError(int status);
    }

    private void sftp(SftpCall call, ErrorCallback onError) {
        mWorker.execute(() -> {
            ChannelSftp sftp = mSftp;
            try {
                if (sftp == null) {
                    throw new IllegalStateException("SFTP is not open");
                }
                call.run(sftp);
            } catch (Exception e) {
                final int status = SftpStreams.status(e);
                post(() -> onError.onError(status));
            }
        });
    }

    /** Removes the escaping of \\, ? and * that callers add for the native glob handling. */
    private static String unescape(String path) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '\\' && i + 1 < path.length()) {
                c = path.charAt(++i);
            }
            result.append(c);
        }
        return result.toString();
    }

    private static FileAttributes attributes(SftpATTRS attrs) {
        return new FileAttributes(attrs.getSize(), attrs.getPermissions(), attrs.getMTime(), attrs.isDir(), attrs.isLink());
    }

    /** Lists a directory, "." and ".." included. The path may carry glob escapes (JSch's ls takes them as they are). */
    public void listPath(String path, IListDirCallback callback) {
        sftp(sftp -> {
            List<DirEntry> entries = new ArrayList<>();
            for (Object item : sftp.ls(path.isEmpty() ? "." : path)) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
                entries.add(new DirEntry(entry.getFilename(), entry.getLongname(), attributes(entry.getAttrs())));
            }
            DirEntry[] result = entries.toArray(new DirEntry[0]);
            post(() -> callback.onSuccess(result));
        }, callback::onError);
    }

    /** The canonical form of a path; "" is the start (home) directory. */
    public void requestRealPath(String path, IReadLinkCallback callback) {
        sftp(sftp -> {
            String realPath = sftp.realpath(path.isEmpty() ? "." : unescape(path));
            post(() -> callback.onSuccess(realPath));
        }, callback::onError);
    }

    public void requestStat(String path, IStatCallback callback) {
        sftp(sftp -> {
            FileAttributes attributes = attributes(sftp.stat(path));
            post(() -> callback.onSuccess(attributes));
        }, callback::onError);
    }

    public void makeSftpDirectory(String path, IGeneralCallback callback) {
        sftp(sftp -> {
            sftp.mkdir(path);
            post(callback::onSuccess);
        }, callback::onError);
    }

    public void removeFileOrDirectory(boolean isDirectory, String path, IGeneralCallback callback) {
        sftp(sftp -> {
            if (isDirectory) {
                sftp.rmdir(path);
            } else {
                sftp.rm(path);
            }
            post(callback::onSuccess);
        }, callback::onError);
    }

    public void rename(String oldPath, String newPath, IGeneralCallback callback) {
        sftp(sftp -> {
            sftp.rename(oldPath, newPath);
            post(callback::onSuccess);
        }, callback::onError);
    }

    public void changeMode(String path, int permissions, IGeneralCallback callback) {
        sftp(sftp -> {
            sftp.chmod(permissions, path);
            post(callback::onSuccess);
        }, callback::onError);
    }

    /** A reader of a remote file; nothing is read before start(). */
    public IFileStreamController getSftpFileReader(String path, IReadFileCallback callback) {
        return new SftpStreams.Reader(mSftp, path, callback, mWorker, mMainHandler);
    }

    /** A writer of a remote file created with the given permissions; nothing is written before start(). */
    public IFileStreamController getSftpFileWriter(String path, int mode, IWriteFileCallback callback) {
        return new SftpStreams.Writer(mSftp, path, mode, callback, mWorker, mMainHandler);
    }

    public void requestMetaData(IOnMetaData callback) {
        // a client closed while its connect callback was still queued takes no more requests
        if (mWorker.isShutdown()) {
            return;
        }
        mWorker.execute(() -> {
            Session session = mSession;
            if (session != null) {
                mLogger.log("Server version " + session.getServerVersion());
            }
            post(callback::onMetaData);
        });
    }

    /** Runs the queued commands in order on exec channels; the results feed getOSType and getHistoryCommands. */
    public void runExecCommands() {
        final List<ExecCommand> commands = new ArrayList<>(mExecCommands);
        if (mWorker.isShutdown()) {
            return;
        }
        mWorker.execute(() -> {
            String shellName = "";
            for (ExecCommand command : commands) {
                Session session = mSession;
                if (session == null || !session.isConnected()) {
                    return;
                }
                if (command instanceof FetchHistoryExecCommand) {
                    ((FetchHistoryExecCommand) command).setShellName(shellName);
                }
                try {
                    command.onResult(exec(session, command.getCommand()));
                } catch (Exception e) {
                    mLogger.log("Exec failed: " + e.getMessage());
                    continue;
                }
                if (command instanceof OsDetectExecCommand) {
                    mOsType = ((OsDetectExecCommand) command).getOsType();
                } else if (command instanceof CliDetectExecCommand) {
                    shellName = ((CliDetectExecCommand) command).getShellName();
                } else if (command instanceof FetchHistoryExecCommand) {
                    mHistoryCommands = ((FetchHistoryExecCommand) command).getHistoryCommands();
                }
            }
        });
    }

    private String exec(Session session, String command) throws Exception {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        channel.setInputStream(null);
        InputStream in = channel.getInputStream();
        channel.connect(CONNECT_TIMEOUT_MS);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        channel.disconnect();
        return out.toString("UTF-8");
    }

    public void write(byte[] data) {
        final byte[] copy = data.clone();
        mWriter.execute(() -> {
            OutputStream input = mShellInput;
            if (input == null) {
                return;
            }
            try {
                input.write(copy);
                input.flush();
            } catch (Exception e) {
                mLogger.log("Write failed: " + e.getMessage());
            }
        });
    }

    /** Window change; rows first, as the native library takes them. */
    public void resizeTerminal(int rows, int cols) {
        ChannelShell shell = mShell;
        if (shell == null) {
            throw new IllegalStateException("No shell");
        }
        shell.setPtySize(cols, rows, 0, 0);
    }

    public void close() throws Exception {
        mClosing = true;
        ChannelSftp sftp = mSftp;
        if (sftp != null) {
            sftp.disconnect();
        }
        if (mSocksForwarder != null) {
            mSocksForwarder.close();
        }
        ChannelShell shell = mShell;
        if (shell != null) {
            shell.disconnect();
        }
        Session session = mSession;
        if (session != null) {
            session.disconnect();
            reportDisconnected();
        }
    }

    public void dispose() {
        mClosing = true;
        mWorker.shutdown();
        mWriter.shutdown();
    }

    private void reportDisconnected() {
        if (mDisconnectReported.compareAndSet(false, true)) {
            mLogger.log("Disconnected");
            post(() -> {
                if (mListener != null) mListener.onDisconnected();
            });
        }
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /** Answers keyboard-interactive prompts with the connection's password. */
    private static class PasswordUserInfo implements UserInfo, UIKeyboardInteractive {
        private final String mPassword;

        PasswordUserInfo(String password) {
            mPassword = password;
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return mPassword;
        }

        @Override
        public boolean promptPassword(String message) {
            return mPassword != null && !mPassword.isEmpty();
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptYesNo(String message) {
            return true;
        }

        @Override
        public void showMessage(String message) {
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction,
                                                  String[] prompt, boolean[] echo) {
            if (mPassword == null || mPassword.isEmpty()) {
                return null;
            }
            String[] answers = new String[prompt.length];
            for (int i = 0; i < prompt.length; i++) {
                answers[i] = mPassword;
            }
            return answers;
        }
    }
}

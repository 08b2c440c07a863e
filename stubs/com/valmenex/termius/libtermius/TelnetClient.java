// Stand-in for the maker's native libtermius TelnetClient (not obtainable), handed on to
// commons-net's TelnetClient. It reads its settings from an ITelnetOptions and reports back to
// the same object. Like the native library, every call returns at once: the connection and the
// reads run on the client's own threads and the callbacks are posted to the main thread in order.
package com.valmenex.termius.libtermius;

import android.os.Handler;
import android.os.Looper;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TelnetClient {

    public interface ITelnetOptions {
        int getAddressType();

        java.util.Map<String, String> getEnvironmentVariables();

        String getHost();

        boolean getLocalEcho();

        String getPassword();

        int getPort();

        PtyOptions getPtyOptions();

        String getUsername();

        void onConnect();

        void onData(byte[] data);

        void onDisconnect();

        void onError(int errorType, int errorCode, String message);
    }

    /** onError errorType: connecting failed, or the connection failed while open. */
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_IO = 2;

    private final ITelnetOptions mOptions;
    private final org.apache.commons.net.telnet.TelnetClient mClient;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mClosed;
    private boolean mUserSent;
    private boolean mPasswordSent;
    private final StringBuilder mPromptText = new StringBuilder();

    public TelnetClient(ITelnetOptions options) {
        mOptions = options;
        PtyOptions pty = options.getPtyOptions();
        mClient = new org.apache.commons.net.telnet.TelnetClient(pty != null && pty.getTermType() != null
                ? pty.getTermType() : "xterm");
        try {
            if (pty != null) {
                mClient.addOptionHandler(new TerminalTypeOptionHandler(pty.getTermType(), false, false, true, false));
                mClient.addOptionHandler(new WindowSizeOptionHandler(pty.getCols(), pty.getRows(), true, false, false, false));
            }
            mClient.addOptionHandler(new EchoOptionHandler(false, false, false, true));
            mClient.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
        } catch (Exception ignored) {
            // Option handlers are only offers; the connection works without them.
        }
    }

    public void connect() {
        Thread reader = new Thread(this::run, "telnet-" + mOptions.getHost());
        reader.setDaemon(true);
        reader.start();
    }

    private void run() {
        try {
            mClient.setConnectTimeout(15000);
            // Reads (and the option negotiation they carry) run on this client's own thread.
            mClient.setReaderThread(false);
            mClient.connect(mOptions.getHost(), mOptions.getPort());
        } catch (Exception e) {
            post(() -> mOptions.onError(ERROR_CONNECT, 0, String.valueOf(e.getMessage())));
            return;
        }
        post(mOptions::onConnect);
        byte[] buffer = new byte[8192];
        try {
            InputStream in = mClient.getInputStream();
            int read;
            while (!mClosed && (read = in.read(buffer)) != -1) {
                byte[] data = Arrays.copyOf(buffer, read);
                answerLogin(data);
                post(() -> mOptions.onData(data));
            }
        } catch (Exception e) {
            if (!mClosed) {
                post(() -> mOptions.onError(ERROR_IO, 0, String.valueOf(e.getMessage())));
            }
        }
        close();
        post(mOptions::onDisconnect);
    }

    /**
     * Answers the server's login and password prompts with the options' username and password.
     * Prompts may arrive split over several reads, so the text since the last answer is kept.
     */
    private void answerLogin(byte[] data) {
        String username = mOptions.getUsername();
        String password = mOptions.getPassword();
        boolean wantsUser = !mUserSent && username != null && !username.isEmpty();
        boolean wantsPassword = !mPasswordSent && password != null && !password.isEmpty();
        if (!wantsUser && !wantsPassword) {
            return;
        }
        mPromptText.append(new String(data, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT));
        if (mPromptText.length() > 256) {
            mPromptText.delete(0, mPromptText.length() - 256);
        }
        String text = mPromptText.toString();
        if (wantsUser && (text.contains("login:") || text.contains("username:"))) {
            mUserSent = true;
            mPromptText.setLength(0);
            write((username + "\r\n").getBytes(StandardCharsets.UTF_8));
        } else if (wantsPassword && text.contains("password:")) {
            mPasswordSent = true;
            mPromptText.setLength(0);
            write((password + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    public void write(byte[] data) {
        // Enter's bare CR goes out as telnet ends lines, CR LF: commons-net sends the LF of a CR
        // only with the next byte, which would hold the line back.
        boolean endsWithCr = data.length > 0 && data[data.length - 1] == '\r';
        byte[] copy = Arrays.copyOf(data, endsWithCr ? data.length + 1 : data.length);
        if (endsWithCr) {
            copy[data.length] = '\n';
        }
        mWriter.execute(() -> {
            try {
                OutputStream out = mClient.getOutputStream();
                out.write(copy);
                out.flush();
                if (mOptions.getLocalEcho() && !mClient.getRemoteOptionState(TelnetOption.ECHO)) {
                    post(() -> mOptions.onData(copy));
                }
            } catch (Exception e) {
                post(() -> mOptions.onError(ERROR_IO, 0, String.valueOf(e.getMessage())));
            }
        });
    }

    public void disconnect() {
        mClosed = true;
        close();
    }

    public boolean isConnected() {
        return !mClosed && mClient.isConnected();
    }

    private void close() {
        try {
            if (mClient.isConnected()) {
                mClient.disconnect();
            }
        } catch (Exception ignored) {
        }
        mWriter.shutdown();
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}

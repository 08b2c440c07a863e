package terminal.emulator.core.session;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import core.terminal.engine.transport.api.base.SessionTransport;
import terminal.emulator.TerminalCallback;
import terminal.emulator.TerminalEmulator;
import terminal.emulator.TerminalParser;
import terminal.emulator.core.completion.AutoCompleter;
import terminal.engine.core.TerminalListener;

/**
 * A terminal joined to its transport: remote output goes through the parser into the emulator,
 * the user's input and the emulator's replies go to the transport, and size changes go to both.
 */
public class TerminalSession implements TerminalListener {

    private final SessionTransport transport;
    private final TerminalEmulator emulator;
    private final TerminalParser parser;
    private final AutoCompleter autoCompleter = new AutoCompleter();
    private volatile int exitStatus = -1;
    // a size the transport could not take yet (no shell open): sent again when output arrives
    private volatile int[] pendingSize;

    public TerminalSession(SessionTransport transport, int columns, int rows) {
        this.transport = transport;
        this.emulator = new TerminalEmulator(columns, rows, null);
        this.parser = new TerminalParser(emulator);
        emulator.setListener(this);
        // a snippet run appends `echo -en "\033]SEC;$?\a"` to report its exit status
        parser.setCommandListener(new TerminalParser.CommandListener() {
            @Override
            public void onOperatingSystemCommand(String text) {
                if (text.startsWith("SEC;")) {
                    try {
                        exitStatus = Integer.parseInt(text.substring(4).trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        });
        transport.setOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
                sendPendingSize();
                parser.append(new byte[]{(byte) b});
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                sendPendingSize();
                parser.append(data, offset, length);
            }
        });
    }

    private volatile String network;

    /** The network the session went over, as the session service saw it when the session was saved. */
    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    public SessionTransport getTransport() {
        return transport;
    }

    public TerminalEmulator getTerminal() {
        return emulator;
    }

    /** The emulator also draws the completion hint at the cursor. */
    public TerminalEmulator getCompletionRenderer() {
        return emulator;
    }

    /** The exit status a snippet run reported, -1 until one arrives. */
    public int getExitStatus() {
        return exitStatus;
    }

    public AutoCompleter getAutoCompleter() {
        return autoCompleter;
    }

    public void setCallback(TerminalCallback callback) {
        emulator.setCallback(callback);
    }

    /** Typed characters: sent to the host and followed by the auto-completer. */
    public void sendChars(char[] chars) {
        autoCompleter.onInput(chars);
        write(new String(chars).getBytes(StandardCharsets.UTF_8));
    }

    public void sendInput(String text) {
        sendChars(text.toCharArray());
    }

    /** Pasted text goes out as it is; it ends the query the auto-completer follows. */
    public void paste(String text) {
        autoCompleter.reset();
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    private void write(byte[] data) {
        if (data.length > 0) {
            emulator.scrollToBottom();
            transport.write(data);
        }
    }

    public void resize(int columns, int rows, int widthPixels, int heightPixels) {
        if (columns <= 0 || rows <= 0) {
            return;
        }
        if (columns != emulator.getColumnCount() || rows != emulator.getRowCount()) {
            emulator.resize(rows, columns);
            if (!transport.resize(columns, rows, widthPixels, heightPixels)) {
                pendingSize = new int[]{columns, rows, widthPixels, heightPixels};
            } else {
                pendingSize = null;
            }
            emulator.notifyUpdate();
        }
    }

    private void sendPendingSize() {
        int[] size = pendingSize;
        if (size != null && transport.resize(size[0], size[1], size[2], size[3])) {
            pendingSize = null;
        }
    }

    @Override
    public void onOutput(byte[] data) {
        transport.write(data);
    }

    @Override
    public void onResizeRequest(int rows, int columns) {
        // DECCOLM asks for 80 or 132 columns; the view decides the size, so it is not followed.
    }
}

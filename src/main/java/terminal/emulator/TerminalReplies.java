package terminal.emulator;

import java.nio.charset.StandardCharsets;

/** Fixed answers of the terminal to host queries. */
public final class TerminalReplies {

    /** DSR 5: "terminal OK". */
    public static final byte[] DEVICE_STATUS_OK = "\033[0n".getBytes(StandardCharsets.US_ASCII);

    /** DA: a VT100 with advanced video option. */
    public static final byte[] DEVICE_ATTRIBUTES = "\033[?1;2c".getBytes(StandardCharsets.US_ASCII);

    private TerminalReplies() {
    }
}

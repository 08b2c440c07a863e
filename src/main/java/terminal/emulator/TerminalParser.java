/*
 * Turns the host's output bytes into screen operations on the emulator. append decodes UTF-8 into
 * chars while holding the emulator's lock, then feeds each char to a state machine. The machine's
 * state, parameters and partial UTF-8 bits persist between calls, so a sequence cut between two
 * buffers resumes where it stopped. In GROUND, chars and C0 controls go to printChar. ESC leads to
 * CSI, which collects numeric parameters and dispatches on the final char; to OSC, whose text is
 * dispatched at BEL or ESC \; or to a one-char charset or '#' follow-up. OSC codes the parser does
 * not handle go to the emulator and the optional listener.
 */
package terminal.emulator;

import android.graphics.Color;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the host's output (UTF-8) and its escape sequences (ECMA-48 / VT100 / xterm subset)
 * into calls on a {@link TerminalEmulator}. Sequences may be split across {@link #append} calls.
 */
public class TerminalParser {

    /** Hears operating system commands the emulator has no use for (e.g. a snippet's exit status). */
    public interface CommandListener {
        /**
         * Receives the whole OSC body, code and argument together, for every code other than 0, 1,
         * 2, 4 and 104.
         */
        void onOperatingSystemCommand(String text);
    }

    /**
     * Parser states. Only GROUND prints; the others hold a sequence that has been started and is
     * not yet finished.
     */
    private static final int GROUND = 0;
    private static final int ESCAPE = 1;
    private static final int CSI = 2;
    private static final int OSC = 3;
    private static final int CHARSET = 4;
    private static final int ESCAPE_HASH = 5;
    /**
     * Swallows DCS, SOS, PM and APC bodies until BEL or ESC \ arrives.
     */
    private static final int IGNORED_STRING = 6;

    /**
     * Once 32 parameters exist, further separators are ignored and later digits run on into the
     * last slot, capped like any other value.
     */
    private static final int MAX_PARAMS = 32;
    /**
     * OSC chars past this length are dropped, but the terminator is still looked for, so an
     * over-long string ends cleanly.
     */
    private static final int MAX_OSC = 4096;

    private final TerminalEmulator emulator;
    private CommandListener commandListener;

    /**
     * Kept across append calls so that split sequences continue.
     */
    private int state = GROUND;
    /**
     * A value of -1 marks an empty parameter, which param() replaces with its default.
     */
    private final int[] params = new int[MAX_PARAMS];
    private int paramCount;
    /**
     * Holds the last char from '<' to '?' seen in the current CSI. '?' selects private modes; any
     * other marker makes the sequence do nothing.
     */
    private char privateMarker;
    /**
     * Any 0x20..0x2f char seen in a CSI. A sequence that has one is read to its end but not
     * dispatched.
     */
    private char intermediate;
    /**
     * G0..G3, chosen by the '(' ')' '*' '+' that follows ESC.
     */
    private int charsetSlot;
    private final StringBuilder oscText = new StringBuilder();
    /**
     * True when the previous char of an OSC or ignored string was ESC, so that a following '\'
     * completes the ST terminator.
     */
    private boolean stringEscape;

    // UTF-8 decoding state
    private int utf8Remaining;
    /**
     * Lead-byte bits shifted left by 6 for each continuation byte; utf8Remaining counts the
     * continuation bytes still expected.
     */
    private int utf8CodePoint;

    public TerminalParser(TerminalEmulator emulator) {
        this.emulator = emulator;
    }

    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    public void append(byte[] data) {
        append(data, 0, data.length);
    }

    /** Processes the bytes and then tells the emulator's callback that the screen changed. */
    public void append(byte[] data, int offset, int length) {
        // The same lock is held by the renderer's draw, so a frame is never drawn in the middle of
        // a batch.
        synchronized (emulator) {
            for (int i = offset; i < offset + length; i++) {
                // The mask turns the signed byte into 0..255 for the bit tests in decode.
                decode(data[i] & 0xff);
            }
        }
        // Sent once per call, outside the lock, even when length is zero.
        emulator.notifyUpdate();
    }

    public void append(String text) {
        append(text.getBytes(StandardCharsets.UTF_8));
    }

    private void decode(int b) {
        if (utf8Remaining > 0) {
            if ((b & 0xc0) == 0x80) {
                // Example, the euro sign E2 82 AC: the lead byte leaves 0x02, then (0x02 << 6) |
                // 0x02 = 0x82, then (0x82 << 6) | 0x2C = 0x20AC.
                utf8CodePoint = (utf8CodePoint << 6) | (b & 0x3f);
                if (--utf8Remaining == 0) {
                    emitCodePoint(utf8CodePoint);
                }
                return;
            }
            // A non-continuation byte in the middle of a sequence yields one U+FFFD for the broken
            // sequence, then is decoded afresh below.
            utf8Remaining = 0;
            process('\uFFFD');
        }
        if (b < 0x80) {
            process((char) b);
        } else if ((b & 0xe0) == 0xc0) {
            utf8Remaining = 1;
            utf8CodePoint = b & 0x1f;
        } else if ((b & 0xf0) == 0xe0) {
            utf8Remaining = 2;
            utf8CodePoint = b & 0x0f;
        } else if ((b & 0xf8) == 0xf0) {
            utf8Remaining = 3;
            utf8CodePoint = b & 0x07;
        } else {
            // A stray continuation byte (10xxxxxx) or a lead byte of F8 and above.
            process('\uFFFD');
        }
    }

    private void emitCodePoint(int codePoint) {
        // Code points above the BMP are passed as a surrogate pair through two process calls.
        // Values beyond U+10FFFF, possible from F4..F7 leads, become U+FFFD.
        if (Character.isBmpCodePoint(codePoint)) {
            process((char) codePoint);
        } else if (Character.isValidCodePoint(codePoint)) {
            process(Character.highSurrogate(codePoint));
            process(Character.lowSurrogate(codePoint));
        } else {
            process('\uFFFD');
        }
    }

    private void process(char c) {
        switch (state) {
            case ESCAPE:
                escape(c);
                return;
            case CSI:
                csi(c);
                return;
            case OSC:
                osc(c);
                return;
            case CHARSET:
                // The single char after ESC ( ) * + names the character set for the slot chosen in
                // escape().
                emulator.getScreen().setCharset(charsetSlot, c);
                state = GROUND;
                return;
            case ESCAPE_HASH:
                // ESC # takes exactly one more char and drops it.
                state = GROUND;
                return;
            case IGNORED_STRING:
                if (c == 0x07 || (stringEscape && c == '\\')) {
                    state = GROUND;
                }
                // Set on every char, so ESC must come directly before the '\'.
                stringEscape = c == 0x1b;
                return;
            default:
                ground(c);
        }
    }

    private void ground(char c) {
        if (c == 0x1b) {
            state = ESCAPE;
            return;
        }
        // DEL is dropped in ground state. Inside a CSI it reaches csi() and, being above 0x20,
        // ends the sequence as a final char.
        if (c == 0x7f) {
            return;
        }
        control(c);
    }

    // Characters and C0 controls; LF, VT and FF also return the carriage in new-line mode.
    private void control(char c) {
        // In new-line mode a CR is printed before LF, VT and FF, so the line also returns to
        // column 0.
        if ((c == '\n' || c == 0x0b || c == 0x0c) && emulator.isNewLineMode()) {
            emulator.printChar('\r');
        }
        emulator.printChar(c);
    }

    private void escape(char c) {
        // Set first so that any char not handled below ends the sequence and the next char prints
        // normally.
        state = GROUND;
        switch (c) {
            case '[':
                paramCount = 0;
                // Without this reset, the first digit would be appended to the previous sequence's
                // first value, since csi() builds params[0] from its old content.
                params[0] = -1;
                privateMarker = 0;
                intermediate = 0;
                state = CSI;
                break;
            case ']':
                oscText.setLength(0);
                stringEscape = false;
                state = OSC;
                break;
            case '(':
            case ')':
                // '(' selects G0 and ')' selects G1.
                charsetSlot = c == '(' ? 0 : 1;
                state = CHARSET;
                break;
            case '*':
            case '+':
                // '*' selects G2 and '+' selects G3.
                charsetSlot = c == '*' ? 2 : 3;
                state = CHARSET;
                break;
            case '#':
                state = ESCAPE_HASH;
                break;
            case 'P':
            case 'X':
            case '^':
            case '_':
                stringEscape = false;
                state = IGNORED_STRING;
                break;
            case '7':
                emulator.saveCursor();
                break;
            case '8':
                emulator.restoreCursor();
                break;
            case 'D':
                // ESC D and ESC M call the same vertical step with opposite flags; ESC E calls
                // lineFeed instead.
                emulator.stepCursorVertical(false);
                break;
            case 'M':
                emulator.stepCursorVertical(true);
                break;
            case 'E':
                emulator.lineFeed();
                break;
            case 'H':
                emulator.setTabStopAtCursor();
                break;
            case 'c':
                reset();
                break;
            // ESC ESC starts the escape over again.
            case 0x1b:
                state = ESCAPE;
                break;
            default:
                // keypad modes (= >) and the rest are not needed for the screen
                break;
        }
    }

    /**
     * Returns to the starting state in this order. Attributes are reset, the alternate screen is
     * left, the scroll region covers the whole screen, origin mode is off, auto-wrap is on, insert
     * mode and mode 20 are off, and the cursor is shown. The rows are then reset and the cursor is
     * homed before refreshState.
     */
    private void reset() {
        emulator.applySgr(new int[]{0}, 0);
        emulator.setAltScreen(false);
        emulator.setScrollRegion(-1, -1);
        emulator.getScreen().setOriginMode(false);
        emulator.getScreen().setAutoWrap(true);
        emulator.setInsertMode(false);
        emulator.setModeFlag(20, false);
        emulator.setCursorVisible(true);
        emulator.resetScreenRows();
        emulator.setCursorPosition(0, 0, 0);
        emulator.refreshState();
    }

    private int param(int index, int defaultValue) {
        // A missing or empty parameter gives the default, but an explicit 0 is returned as 0.
        if (index >= paramCount || params[index] < 0) {
            return defaultValue;
        }
        return params[index];
    }

    // at least 1, for counts
    private int count(int index) {
        int value = param(index, 1);
        // Makes 0 mean 1, so CSI 0 A moves up one row, like CSI A.
        return value == 0 ? 1 : value;
    }

    private void csi(char c) {
        if (c >= '0' && c <= '9') {
            if (paramCount == 0) {
                paramCount = 1;
            }
            int i = paramCount - 1;
            int current = params[i] < 0 ? 0 : params[i];
            // Decimal accumulation, e.g. "12" becomes 1, then 12. The cap of 99999 stops int
            // overflow from long digit runs.
            params[i] = Math.min(current * 10 + (c - '0'), 99999);
            return;
        }
        // ':' is treated like ';', so sub-parameters such as 38:2:r:g:b reach applySgr as ordinary
        // flat parameters.
        if (c == ';' || c == ':') {
            // A leading separator leaves params[0] at -1, so CSI ;5H reads the row as empty
            // (default 1) and the column as 5.
            if (paramCount == 0) {
                paramCount = 1;
            }
            if (paramCount < MAX_PARAMS) {
                params[paramCount++] = -1;
            }
            return;
        }
        // The marker is accepted at any point in the sequence; a later one overwrites an earlier
        // one.
        if (c >= '<' && c <= '?') {
            privateMarker = c;
            return;
        }
        if (c >= 0x20 && c <= 0x2f) {
            intermediate = c;
            return;
        }
        // ESC cancels the unfinished sequence and starts a new escape.
        if (c == 0x1b) {
            state = ESCAPE;
            return;
        }
        if (c < 0x20) {
            // controls are carried out inside a sequence
            control(c);
            return;
        }
        // Any other char is the final byte. Sequences carrying an intermediate end here without
        // effect.
        state = GROUND;
        if (intermediate == 0) {
            dispatchCsi(c);
        }
    }

    private void dispatchCsi(char c) {
        TerminalEmulator e = emulator;
        // The position is read before any change, because the relative moves below are computed
        // from it.
        int row = e.getCursorRow();
        int col = e.getCursorCol();
        if (privateMarker == '?') {
            switch (c) {
                case 'h':
                case 'l':
                    for (int i = 0; i < paramCount; i++) {
                        if (params[i] >= 0) {
                            e.setPrivateMode(params[i], c == 'h');
                        }
                    }
                    break;
                case 'n':
                    e.reportStatus(param(0, 0), true);
                    break;
                case 'J':
                    e.eraseDisplay(param(0, 0));
                    break;
                case 'K':
                    e.eraseLine(param(0, 0));
                    break;
                default:
                    break;
            }
            return;
        }
        // Sequences with a marker other than '?' are consumed and ignored.
        if (privateMarker != 0) {
            return;
        }
        switch (c) {
            case '@':
                e.insertChars(count(0));
                break;
            case 'A':
                // The vertical moves pass 1 as the third argument, the origin-mode absolute move
                // passes 2, and the plain absolute move passes 0.
                e.setCursorPosition(col, row - count(0), 1);
                break;
            case 'B':
            case 'e':
                e.setCursorPosition(col, row + count(0), 1);
                break;
            case 'C':
            case 'a':
                e.moveCursorToColumn(col + count(0));
                break;
            case 'D':
                e.moveCursorToColumn(col - count(0));
                break;
            case 'E':
                e.setCursorPosition(0, row + count(0), 1);
                break;
            case 'F':
                e.setCursorPosition(0, row - count(0), 1);
                break;
            case 'G':
            case '`':
                e.moveCursorToColumn(count(0) - 1);
                break;
            case 'H':
            case 'f': {
                // Parameters are 1-based and converted to 0-based. CSI 5;10H gives row 4 and
                // column 9; with origin mode on and a scroll top of 3, the row becomes 7.
                int newRow = count(0) - 1;
                int newCol = count(1) - 1;
                if (e.getScreen().isOriginMode()) {
                    e.setCursorPosition(newCol, newRow + e.getScrollTop(), 2);
                } else {
                    e.setCursorPosition(newCol, newRow, 0);
                }
                break;
            }
            case 'I':
                e.tabForward(count(0));
                break;
            case 'Z':
                e.tabBackward(count(0));
                break;
            case 'J':
                e.eraseDisplay(param(0, 0));
                break;
            case 'K':
                e.eraseLine(param(0, 0));
                break;
            case 'L':
                e.scrollRegionDown(count(0));
                break;
            case 'M':
                e.scrollRegionUp(count(0));
                break;
            case 'P':
                e.removeChars(count(0));
                break;
            case 'S':
                e.deleteLines(count(0));
                break;
            case 'T':
                // With more than one parameter, CSI T does nothing.
                if (paramCount <= 1) {
                    e.insertLines(count(0));
                }
                break;
            case 'X':
                e.deleteChars(count(0));
                break;
            case 'b':
                e.repeatChar(count(0));
                break;
            case 'c':
                // Answers only CSI c or CSI 0 c.
                if (param(0, 0) == 0) {
                    e.sendBytes(TerminalReplies.DEVICE_ATTRIBUTES);
                }
                break;
            case 'd':
                e.setCursorRowOneBased(count(0));
                break;
            case 'g':
                e.clearTabs(param(0, 0));
                break;
            case 'h':
            case 'l':
                for (int i = 0; i < paramCount; i++) {
                    if (params[i] >= 0) {
                        e.setModeFlag(params[i], c == 'h');
                    }
                }
                break;
            case 'm':
                // A bare CSI m resets attributes, the same as CSI 0 m.
                if (paramCount == 0) {
                    e.applySgr(new int[]{0}, 0);
                } else {
                    int[] sgr = new int[paramCount];
                    System.arraycopy(params, 0, sgr, 0, paramCount);
                    // The second argument is the index of the last parameter. CSI 1;31m passes {1,
                    // 31} and 1; empty parameters arrive as -1, e.g. CSI ;31m passes {-1, 31}.
                    e.applySgr(sgr, paramCount - 1);
                }
                break;
            case 'n':
                e.reportStatus(param(0, 0), false);
                break;
            case 'r': {
                int top = param(0, 0);
                int bottom = param(1, 0);
                // Values are converted to 0-based, and a missing or 0 edge becomes -1. CSI 3;20r
                // gives (2, 19); CSI r gives (-1, -1), the full-screen region that reset also
                // sets.
                e.setScrollRegion(top <= 0 ? -1 : top - 1, bottom <= 0 ? -1 : bottom - 1);
                break;
            }
            case 's':
                e.saveCursor();
                break;
            case 'u':
                e.restoreCursor();
                break;
            default:
                break;
        }
    }

    private void osc(char c) {
        // BEL or ESC \ ends the string, and only then is it dispatched.
        if (c == 0x07 || (stringEscape && c == '\\')) {
            state = GROUND;
            dispatchOsc(oscText.toString());
            return;
        }
        // Any char other than '\' after ESC throws the collected text away without dispatching it,
        // and that char is handled as the char following ESC.
        if (stringEscape) {
            // ESC not followed by '\': the string is cut off and a new sequence begins
            stringEscape = false;
            state = GROUND;
            escape(c);
            return;
        }
        if (c == 0x1b) {
            stringEscape = true;
            return;
        }
        if (oscText.length() < MAX_OSC) {
            oscText.append(c);
        }
    }

    private void dispatchOsc(String text) {
        // The split is made at the first ';' only. "2;my title" gives the code "2" and the
        // argument "my title". Text with no ';' is all code, with an empty argument.
        int separator = text.indexOf(';');
        String code = separator < 0 ? text : text.substring(0, separator);
        String argument = separator < 0 ? "" : text.substring(separator + 1);
        switch (code) {
            case "0":
                emulator.setTitle(argument);
                emulator.onWindowTitle(argument);
                emulator.onIconTitle(argument);
                break;
            case "1":
                emulator.onIconTitle(argument);
                break;
            case "2":
                emulator.setTitle(argument);
                emulator.onWindowTitle(argument);
                break;
            case "4": {
                // The argument holds index and colour pairs. "1;#ff0000" sets index 1 to red; an
                // unpaired last element is ignored.
                String[] parts = argument.split(";");
                for (int i = 0; i + 1 < parts.length; i += 2) {
                    Integer color = parseColor(parts[i + 1]);
                    int index = parseInt(parts[i]);
                    // A colour that cannot be parsed, or an index outside 0..255 (including
                    // parseInt's -1), skips just that pair.
                    if (color != null && index >= 0 && index < 256) {
                        emulator.setColor(index, color);
                    }
                }
                break;
            }
            case "104":
                if (argument.isEmpty()) {
                    emulator.refreshState();
                } else {
                    for (String part : argument.split(";")) {
                        int index = parseInt(part);
                        if (index >= 0 && index < 256) {
                            emulator.setTextSize(index);
                        }
                    }
                }
                break;
            default:
                // The whole text, code included, is forwarded both to the emulator and to the
                // listener.
                emulator.applyOperatingSystemCommand(text);
                if (commandListener != null) {
                    commandListener.onOperatingSystemCommand(text);
                }
                break;
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // -1 lies outside every index range checked by the callers, so bad input is simply
            // skipped.
            return -1;
        }
    }

    // "rgb:rr/gg/bb" (1 to 4 hex digits a part) or "#rrggbb"
    private static Integer parseColor(String spec) {
        try {
            if (spec.startsWith("rgb:")) {
                String[] parts = spec.substring(4).split("/");
                if (parts.length != 3) {
                    return null;
                }
                int[] rgb = new int[3];
                for (int i = 0; i < 3; i++) {
                    // Each part is scaled from its own digit count to 0..255. "rgb:8/ff/0" gives
                    // 8*255/15 = 136, then 255, then 0; a part of 4 digits such as "ffff" divides
                    // by 65535. An empty part fails in parseInt and returns null.
                    int max = (1 << (4 * parts[i].length())) - 1;
                    rgb[i] = Integer.parseInt(parts[i], 16) * 255 / max;
                }
                return Color.rgb(rgb[0], rgb[1], rgb[2]);
            }
            if (spec.startsWith("#") && spec.length() == 7) {
                // Full alpha is ORed in, so "#ff0000" becomes 0xffff0000.
                return 0xff000000 | Integer.parseInt(spec.substring(1), 16);
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }
}

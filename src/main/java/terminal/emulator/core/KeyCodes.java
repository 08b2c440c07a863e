/*
 * Maps each special key to the chars it sends to the host. The cursor keys, Home and End depend on
 * the application-cursor flag; every other key gets a fixed reply.
 */
package terminal.emulator.core;

/** What each special key sends to the host (xterm conventions). */
public final class KeyCodes {

    private KeyCodes() {
    }

    public static char[] toChars(Key key) {
        return toChars(key, false);
    }

    /** With application cursor keys on (DECCKM), arrows, Home and End send SS3 sequences. */
    public static char[] toChars(Key key, boolean applicationCursorKeys) {
        // Only the arrow keys, Home and End use this prefix; the other sequences are fixed.
        String cursor = applicationCursorKeys ? "\033O" : "\033[";
        switch (key) {
            case Key_BackSpace:
                // Backspace sends DEL (0x7f), not BS.
                return new char[]{0x7f};
            case Key_Tab:
                return new char[]{'\t'};
            case Key_Enter:
                return new char[]{'\r'};
            case Key_Escape:
                return new char[]{0x1b};
            case Key_Up:
                return (cursor + "A").toCharArray();
            case Key_Down:
                return (cursor + "B").toCharArray();
            case Key_Right:
                return (cursor + "C").toCharArray();
            case Key_Left:
                return (cursor + "D").toCharArray();
            case Key_Home:
                return (cursor + "H").toCharArray();
            case Key_End:
                return (cursor + "F").toCharArray();
            case Key_Insert:
                return "\033[2~".toCharArray();
            case Key_Delete:
                return "\033[3~".toCharArray();
            case Key_PageUp:
                return "\033[5~".toCharArray();
            case Key_PageDown:
                return "\033[6~".toCharArray();
            case Key_F1:
                // F1 to F4 send SS3 sequences whatever the cursor-key mode.
                return "\033OP".toCharArray();
            case Key_F2:
                return "\033OQ".toCharArray();
            case Key_F3:
                return "\033OR".toCharArray();
            case Key_F4:
                return "\033OS".toCharArray();
            case Key_F5:
                // F5 to F12 use numbered tilde codes with gaps: 16 and 22 are not used, so F5 is
                // 15, F6 is 17 and F11 is 23.
                return "\033[15~".toCharArray();
            case Key_F6:
                return "\033[17~".toCharArray();
            case Key_F7:
                return "\033[18~".toCharArray();
            case Key_F8:
                return "\033[19~".toCharArray();
            case Key_F9:
                return "\033[20~".toCharArray();
            case Key_F10:
                return "\033[21~".toCharArray();
            case Key_F11:
                return "\033[23~".toCharArray();
            case Key_F12:
                return "\033[24~".toCharArray();
            default:
                // A key without a mapping sends nothing.
                return new char[0];
        }
    }
}

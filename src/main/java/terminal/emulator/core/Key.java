package terminal.emulator.core;

/** Keys that send an escape sequence or control character rather than their text. */
public enum Key {
    Key_BackSpace,
    Key_Tab,
    Key_Enter,
    Key_Escape,
    Key_Up,
    Key_Down,
    Key_Right,
    Key_Left,
    Key_Home,
    Key_End,
    Key_Insert,
    Key_Delete,
    Key_PageUp,
    Key_PageDown,
    Key_F1,
    Key_F2,
    Key_F3,
    Key_F4,
    Key_F5,
    Key_F6,
    Key_F7,
    Key_F8,
    Key_F9,
    Key_F10,
    Key_F11,
    Key_F12
}

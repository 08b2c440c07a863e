package terminal.emulator;

/** Told by the emulator when the screen changed and when the bell rang. */
public interface TerminalCallback {

    void onBell();

    void onUpdate();
}

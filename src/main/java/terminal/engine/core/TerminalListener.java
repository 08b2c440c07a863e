package terminal.engine.core;

/**
 * Receives what the emulator sends back towards the host: replies to status queries and
 * requests to change the screen size (DECCOLM 80/132 columns).
 */
public interface TerminalListener {

    /** Bytes the terminal answers with (device status, cursor position...), for the session to send. */
    void onOutput(byte[] data);

    void onResizeRequest(int rows, int columns);
}

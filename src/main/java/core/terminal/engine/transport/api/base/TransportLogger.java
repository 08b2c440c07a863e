package core.terminal.engine.transport.api.base;

/** The log of one transport's connection, shown to the user when the connection fails. */
public class TransportLogger {
    private final StringBuilder mLog = new StringBuilder();

    public synchronized void log(String message) {
        mLog.append(message).append('\n');
    }

    public synchronized String getLogText() {
        return mLog.toString();
    }
}

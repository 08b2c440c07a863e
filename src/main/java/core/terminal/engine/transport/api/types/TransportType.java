package core.terminal.engine.transport.api.types;

/**
 * The kind of transport a terminal session runs over.
 */
public enum TransportType {
    SSH,
    TELNET
}

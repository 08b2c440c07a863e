package core.terminal.engine.transport.api.types;

/**
 * The kind of transport a terminal session runs over (the first commit names this type
 * SelectedIdObserver).
 */
public enum SelectedIdObserver {
    SSH,
    TELNET
}

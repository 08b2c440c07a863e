package core.terminal.engine.transport.api.types;

/** What a terminal session shows: an interactive shell, or a hidden one running a snippet. */
public enum TerminalSessionType {
    Interactive,
    Background
}

package terminal.core.model.sessions.info.types;

/**
 * The kinds of session the session service keeps.
 */
public enum SessionType {
    Terminal, FileSystem, Background
}

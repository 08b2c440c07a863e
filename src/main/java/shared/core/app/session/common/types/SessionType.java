package shared.core.app.session.common.types;

/** The kind of a session over a non-terminal transport. */
public enum SessionType {
    FileSystem
}

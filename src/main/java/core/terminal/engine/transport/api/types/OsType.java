package core.terminal.engine.transport.api.types;

/** The remote operating system as found by the OS detection command (`uname -s`). */
public enum OsType {
    Unknown,
    Linux,
    MacOS,
    FreeBSD,
    OpenBSD,
    NetBSD,
    Windows;

    /** Maps the output of `uname -s` to a type. */
    public static OsType fromUname(String uname) {
        String name = uname == null ? "" : uname.trim().toLowerCase(java.util.Locale.ROOT);
        if (name.startsWith("linux")) return Linux;
        if (name.startsWith("darwin")) return MacOS;
        if (name.startsWith("freebsd")) return FreeBSD;
        if (name.startsWith("openbsd")) return OpenBSD;
        if (name.startsWith("netbsd")) return NetBSD;
        if (name.contains("cygwin") || name.contains("mingw") || name.contains("msys")) return Windows;
        return Unknown;
    }
}

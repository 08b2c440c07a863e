package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The keys the extra keys row offers, in the groups the shortcut editor lists them. A key is
 * named by the label it shows.
 */
public final class KeyLayouts {

    public static final List<String> FIRST_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("Esc", "Tab", "Ctrl", "Alt"));
    public static final List<String> SECOND_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("\u2190", "\u2191", "\u2193", "\u2192"));
    public static final List<String> THIRD_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("Home", "End", "PgUp", "PgDn"));
    public static final List<String> FOURTH_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("Ins", "Del", "|", "~"));
    public static final List<String> FIFTH_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("-", "/", "\\", "_"));
    public static final List<String> SIXTH_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("F1", "F2", "F3", "F4"));
    public static final List<String> SEVENTH_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("F5", "F6", "F7", "F8"));
    public static final List<String> EIGHTH_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("F9", "F10", "F11", "F12"));
    /** Shown with extended shortcuts on. */
    public static final List<String> OPTIONAL_KEY_GROUP = Collections.unmodifiableList(Arrays.asList("^C", "^D", "^Z", "^L"));

    /** Keys locked without a paid plan: the function keys. */
    public static final Set<String> PRO_ONLY_KEYS;

    static {
        Set<String> proOnly = new HashSet<>();
        proOnly.addAll(SIXTH_KEY_GROUP);
        proOnly.addAll(SEVENTH_KEY_GROUP);
        proOnly.addAll(EIGHTH_KEY_GROUP);
        PRO_ONLY_KEYS = Collections.unmodifiableSet(proOnly);
    }

    private KeyLayouts() {
    }
}

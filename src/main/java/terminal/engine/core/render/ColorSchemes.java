/*
 * Builds the built-in schemes once, in the static block, into a map kept in insertion order, so
 * the default comes first in names. names is declared below the static block and so sees every
 * added scheme; declared above it, it would be empty. getScheme lower-cases the requested name,
 * falls back to the default scheme, and hands out a clone so callers can change colours without
 * touching the stored templates.
 */
package terminal.engine.core.render;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in colour schemes, by name (names are lower case, as host settings store them).
 * Callers get fresh copies they may change.
 */
public final class ColorSchemes {

    private static final String DEFAULT_SCHEME = "default";
    /**
     * A LinkedHashMap keeps the order of the add calls, which is the display order names exposes.
     */
    private static final Map<String, ColorScheme> SCHEMES = new LinkedHashMap<>();

    static {
        // Color.rgb gives opaque colours here, while the sixteen palette entries are widened to
        // opaque by rgb().
        add(new ColorScheme(DEFAULT_SCHEME, Color.rgb(229, 229, 229), Color.rgb(0, 0, 0), Color.rgb(229, 229, 229),
                rgb(0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
                        0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff)));
        // These schemes pass foreground, background and cursor as ARGB literals already carrying
        // full alpha; only the palette lists are plain 24-bit values.
        add(new ColorScheme("solarized dark", 0xff839496, 0xff002b36, 0xff93a1a1,
                rgb(0x073642, 0xdc322f, 0x859900, 0xb58900, 0x268bd2, 0xd33682, 0x2aa198, 0xeee8d5,
                        0x002b36, 0xcb4b16, 0x586e75, 0x657b83, 0x839496, 0x6c71c4, 0x93a1a1, 0xfdf6e3)));
        add(new ColorScheme("solarized light", 0xff657b83, 0xfffdf6e3, 0xff586e75,
                rgb(0x073642, 0xdc322f, 0x859900, 0xb58900, 0x268bd2, 0xd33682, 0x2aa198, 0xeee8d5,
                        0x002b36, 0xcb4b16, 0x586e75, 0x657b83, 0x839496, 0x6c71c4, 0x93a1a1, 0xfdf6e3)));
        add(new ColorScheme("monokai", 0xfff8f8f2, 0xff272822, 0xfff8f8f0,
                rgb(0x272822, 0xf92672, 0xa6e22e, 0xf4bf75, 0x66d9ef, 0xae81ff, 0xa1efe4, 0xf8f8f2,
                        0x75715e, 0xf92672, 0xa6e22e, 0xf4bf75, 0x66d9ef, 0xae81ff, 0xa1efe4, 0xf9f8f5)));
        add(new ColorScheme("tango", 0xffd3d7cf, 0xff2e3436, 0xffd3d7cf,
                rgb(0x000000, 0xcc0000, 0x4e9a06, 0xc4a000, 0x3465a4, 0x75507b, 0x06989a, 0xd3d7cf,
                        0x555753, 0xef2929, 0x8ae234, 0xfce94f, 0x729fcf, 0xad7fa8, 0x34e2e2, 0xeeeeec)));
    }

    /** Scheme names in display order. */
    public static final List<String> names = Collections.unmodifiableList(new ArrayList<>(SCHEMES.keySet()));

    private ColorSchemes() {
    }

    private static void add(ColorScheme scheme) {
        // A scheme with an id already present replaces it. Ids must be lower case, since getScheme
        // lower-cases the lookup key and a mixed-case id could never be found.
        SCHEMES.put(scheme.getId(), scheme);
    }

    private static int[] rgb(int... values) {
        int[] colors = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            // Sets the alpha byte to full: 0xcd0000 becomes 0xffcd0000, an opaque Android colour
            // int.
            colors[i] = 0xff000000 | values[i];
        }
        return colors;
    }

    public static String getDefaultSchemeName() {
        return DEFAULT_SCHEME;
    }

    /** A copy of the named scheme; unknown or empty names give the default scheme. */
    public static ColorScheme getScheme(String name) {
        // A null name skips the lookup. An empty or unknown name finds no entry, and "DEFAULT"
        // matches "default".
        ColorScheme scheme = name == null ? null : SCHEMES.get(name.toLowerCase());
        if (scheme == null) {
            scheme = SCHEMES.get(DEFAULT_SCHEME);
        }
        try {
            // ColorScheme.clone also copies the colours array, so setColor on the result never
            // reaches the shared template.
            return scheme.clone();
        } catch (CloneNotSupportedException e) {
            // ColorScheme implements Cloneable, so Object.clone does not throw here; the checked
            // exception is only rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static ColorScheme forId(String id) {
        // Behaves exactly as getScheme, including the fallback to the default for an unknown id.
        return getScheme(id);
    }
}

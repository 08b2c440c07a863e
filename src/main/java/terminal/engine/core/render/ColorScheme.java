package terminal.engine.core.render;

import android.graphics.Color;

/**
 * A terminal palette: the 256 indexed colours (16 scheme colours, the 6x6x6 cube, the grey ramp)
 * and the default foreground, background and cursor colours. Schemes are named; the name is the id.
 */
public class ColorScheme implements Cloneable {

    public static final int FOREGROUND = 256;
    public static final int BACKGROUND = 257;
    public static final int CURSOR = 258;

    private final String id;
    private int[] colors = new int[259];

    public ColorScheme(String id, int foreground, int background, int cursor, int[] sixteen) {
        this.id = id;
        for (int i = 0; i < 16; i++) {
            colors[i] = sixteen[i];
        }
        int[] steps = {0, 95, 135, 175, 215, 255};
        for (int i = 16; i < 232; i++) {
            int v = i - 16;
            colors[i] = Color.rgb(steps[v / 36], steps[(v / 6) % 6], steps[v % 6]);
        }
        for (int i = 232; i < 256; i++) {
            int grey = 8 + (i - 232) * 10;
            colors[i] = Color.rgb(grey, grey, grey);
        }
        colors[FOREGROUND] = foreground;
        colors[BACKGROUND] = background;
        colors[CURSOR] = cursor;
    }

    public String getId() {
        return id;
    }

    public int getColor(int index) {
        return colors[index];
    }

    public void setColor(int index, int color) {
        if (index >= 0 && index < colors.length) {
            colors[index] = color;
        }
    }

    /** The colour for a palette index, -1 being the default; bold lifts the first eight to bright. */
    public int getForegroundColor(int index, boolean bold) {
        if (index < 0) {
            return colors[FOREGROUND];
        }
        if (bold && index < 8) {
            index += 8;
        }
        return colors[Math.min(index, 255)];
    }

    public int getBackgroundColor(int index) {
        if (index < 0) {
            return colors[BACKGROUND];
        }
        return colors[Math.min(index, 255)];
    }

    public int getCursorColor() {
        return colors[CURSOR];
    }

    @Override
    public ColorScheme clone() throws CloneNotSupportedException {
        ColorScheme copy = (ColorScheme) super.clone();
        copy.colors = colors.clone();
        return copy;
    }
}

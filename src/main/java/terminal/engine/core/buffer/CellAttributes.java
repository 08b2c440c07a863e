package terminal.engine.core.buffer;

/**
 * Shared cell values and helpers. BLANK is an erased cell (a space), EMPTY a cell nothing was
 * ever written to. Both are templates: rows hold copies, never these instances.
 */
public final class CellAttributes {

    public static final Cell BLANK = new Cell(' ', new CellStyle());
    public static final Cell EMPTY = new Cell('\0', new CellStyle());

    // DEC special graphics for the characters 0x5f..0x7e
    private static final String LINE_DRAWING =
            "\u00a0\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b\u2518\u2510\u250c\u2514\u253c"
                    + "\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265\u03c0\u2260\u00a3\u00b7";

    private CellAttributes() {
    }

    public static boolean isWrapped(Cell cell) {
        return cell != null && cell.wrapped;
    }

    public static void setWrapped(Cell cell, boolean wrapped) {
        if (cell != null) {
            cell.wrapped = wrapped;
        }
    }

    /**
     * Gives the cell's style the current rendition; {@code graphicsCharset} picks G1 over G0 from
     * {@code charset} (the designations of G0 and G1), and a '0' designation draws line graphics.
     */
    public static void applyAttributes(Cell cell, boolean bold, boolean underline, boolean inverse,
                                       int foregroundIndex, Integer foregroundColor,
                                       int backgroundIndex, Integer backgroundColor,
                                       boolean graphicsCharset, char[] charset) {
        CellStyle style = cell.getStyle();
        style.bold = bold;
        style.underline = underline;
        style.inverse = inverse;
        style.foregroundIndex = foregroundIndex;
        style.foregroundColor = foregroundColor;
        style.backgroundIndex = backgroundIndex;
        style.backgroundColor = backgroundColor;
        style.lineDrawing = charset != null && charset[graphicsCharset ? 1 : 0] == '0';
    }

    /** The character to draw or copy for the cell: line graphics mapped, never-written cells as spaces. */
    public static char getDisplayChar(Cell cell) {
        char c = cell.getChar();
        if (c == '\0') {
            return ' ';
        }
        if (cell.getStyle() != null && cell.getStyle().lineDrawing && c >= 0x5f && c <= 0x7e) {
            return LINE_DRAWING.charAt(c - 0x5f);
        }
        return c;
    }
}

/*
 * Holds the mutable rendition of one buffer. TerminalBuffer.putChar reads every field when it
 * writes a character, and TerminalBuffer.erasedStyle reads only the two background values for
 * erased cells. The setters keep the rule that each colour is either a palette index or an RGB
 * value, never both.
 */
package terminal.engine.core.render;

import terminal.engine.core.buffer.CellStyle;

/**
 * The current SGR state of a screen: what newly written and erased cells look like. A palette
 * index and an RGB colour exclude each other: setting one clears the other.
 */
public class GraphicRendition {

    private boolean bold;
    private boolean underline;
    private boolean inverse;
    /**
     * Chooses G1 over G0; CellAttributes.applyAttributes uses it to index the buffer's charset
     * array.
     */
    private boolean graphicsCharset;
    private int foregroundIndex = -1;
    private int backgroundIndex = -1;
    private Integer foregroundColor;
    private Integer backgroundColor;

    /**
     * Leaves graphicsCharset unchanged, so the active character set survives an attribute reset.
     */
    public void reset() {
        bold = false;
        underline = false;
        inverse = false;
        foregroundIndex = -1;
        backgroundIndex = -1;
        foregroundColor = null;
        backgroundColor = null;
    }

    /**
     * Returns a new style on each call, without lineDrawing or the charset choice.
     */
    public CellStyle getStyle() {
        return new CellStyle(bold, underline, inverse, foregroundIndex, foregroundColor,
                backgroundIndex, backgroundColor);
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    /** Whether G1 (shifted out) is the active character set rather than G0. */
    public boolean isGraphicsCharset() {
        return graphicsCharset;
    }

    public void setGraphicsCharset(boolean graphicsCharset) {
        this.graphicsCharset = graphicsCharset;
    }

    public int getForegroundIndex() {
        return foregroundIndex;
    }

    /**
     * Drops any RGB value so the index takes effect: RGB 0x102030 then index 2 gives index 2,
     * colour null.
     */
    public void setForegroundIndex(int foregroundIndex) {
        this.foregroundIndex = foregroundIndex;
        this.foregroundColor = null;
    }

    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    public void setBackgroundIndex(int backgroundIndex) {
        this.backgroundIndex = backgroundIndex;
        this.backgroundColor = null;
    }

    public Integer getForegroundColor() {
        return foregroundColor;
    }

    /**
     * Null clears only the RGB value; after setForegroundIndex(3), setForegroundColor(null) keeps
     * index 3.
     */
    public void setForegroundColor(Integer foregroundColor) {
        this.foregroundColor = foregroundColor;
        if (foregroundColor != null) {
            this.foregroundIndex = -1;
        }
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Erased cells copy both background values, so this choice also colours later erases.
     */
    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
        if (backgroundColor != null) {
            this.backgroundIndex = -1;
        }
    }
}

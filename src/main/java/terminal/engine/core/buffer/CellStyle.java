/*
 * Holds the attributes one cell is drawn with, as package-private fields that
 * CellAttributes.applyAttributes and TerminalBuffer.erasedStyle set in place without setters.
 * TerminalBuffer.fill builds each cell's style with the copy constructor, so no two cells share
 * one style object. Equality and hashing cover all eight fields, and Cell.equals relies on them.
 */
package terminal.engine.core.buffer;

import java.util.Objects;

/**
 * The attributes a cell is drawn with. A palette index of -1 means the default colour; an RGB
 * colour, when set, is used instead of the index.
 */
public class CellStyle {

    /**
     * Package-private so that buffer code in this package can overwrite a cell's style directly
     * after the cell is made.
     */
    boolean bold;
    boolean underline;
    boolean inverse;
    int foregroundIndex = -1;
    Integer foregroundColor;
    int backgroundIndex = -1;
    Integer backgroundColor;
    /** Drawn with the DEC special graphics (line drawing) set. */
    boolean lineDrawing;

    public CellStyle() {
    }

    /**
     * Copies all eight fields, so changing one cell's style through applyAttributes leaves the
     * template it was copied from unchanged.
     */
    public CellStyle(CellStyle other) {
        this.bold = other.bold;
        this.underline = other.underline;
        this.inverse = other.inverse;
        this.foregroundIndex = other.foregroundIndex;
        this.foregroundColor = other.foregroundColor;
        this.backgroundIndex = other.backgroundIndex;
        this.backgroundColor = other.backgroundColor;
        this.lineDrawing = other.lineDrawing;
    }

    /**
     * Leaves lineDrawing false; GraphicRendition.getStyle builds styles this way, so line graphics
     * only come in through CellAttributes.applyAttributes.
     */
    public CellStyle(boolean bold, boolean underline, boolean inverse, int foregroundIndex,
                     Integer foregroundColor, int backgroundIndex, Integer backgroundColor) {
        this.bold = bold;
        this.underline = underline;
        this.inverse = inverse;
        this.foregroundIndex = foregroundIndex;
        this.foregroundColor = foregroundColor;
        this.backgroundIndex = backgroundIndex;
        this.backgroundColor = backgroundColor;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean isInverse() {
        return inverse;
    }

    public int getForegroundIndex() {
        return foregroundIndex;
    }

    public Integer getForegroundColor() {
        return foregroundColor;
    }

    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isLineDrawing() {
        return lineDrawing;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CellStyle)) {
            return false;
        }
        CellStyle that = (CellStyle) o;
        // Colours may be null, hence Objects.equals; two cells with the same character but
        // different lineDrawing are therefore unequal.
        return bold == that.bold && underline == that.underline && inverse == that.inverse
                && foregroundIndex == that.foregroundIndex && backgroundIndex == that.backgroundIndex
                && lineDrawing == that.lineDrawing
                && Objects.equals(foregroundColor, that.foregroundColor)
                && Objects.equals(backgroundColor, that.backgroundColor);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares, so equal styles always hash alike.
        return Objects.hash(bold, underline, inverse, foregroundIndex, foregroundColor,
                backgroundIndex, backgroundColor, lineDrawing);
    }
}

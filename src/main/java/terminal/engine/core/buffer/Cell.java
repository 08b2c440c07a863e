package terminal.engine.core.buffer;

import java.util.Objects;

/**
 * One character cell of the screen. The wrapped flag, kept on the first cell of a line, says that
 * the line continues the one above it (set when text ran past the right margin); it takes no part
 * in equality.
 */
public class Cell {

    private final char character;
    private final CellStyle style;
    boolean wrapped;

    public Cell(char character, CellStyle style) {
        this.character = character;
        this.style = style;
    }

    public char getChar() {
        return character;
    }

    public CellStyle getStyle() {
        return style;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cell)) {
            return false;
        }
        Cell cell = (Cell) o;
        return character == cell.character && Objects.equals(style, cell.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(character, style);
    }

    @Override
    public String toString() {
        return String.valueOf(CellAttributes.getDisplayChar(this));
    }
}

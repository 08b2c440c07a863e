package terminal.engine.core.buffer;

import java.util.ArrayList;
import java.util.List;

import terminal.engine.core.render.GraphicRendition;

/**
 * The lines of one screen (normal or alternate) with its scrollback, the cursor, tab stops and the
 * modes that act on writing. Line indexes are absolute (0 = oldest scrollback line); the screen is
 * the {@code rowCount} lines from {@code topRow}, and {@code viewTop} is the first line shown when
 * the user scrolls back. A cursor column equal to {@code columnCount} means a wrap is pending: the
 * last column was written and the next character goes to the next line.
 */
public class TerminalBuffer {

    private static final int MAX_SCROLLBACK = 2000;

    public int cursorColumn;
    public int columnCount;
    /** Absolute line of the cursor. */
    public int cursorRow;
    public int topRow;

    private int rowCount;
    private int viewTop;
    private final List<Cell[]> lines = new ArrayList<>();
    private boolean[] tabStops;
    private boolean autoWrap = true;
    private boolean originMode;
    private boolean insertMode;
    private boolean wrapPending;
    private final GraphicRendition graphicRendition = new GraphicRendition();
    /** Designations of G0 and G1: 'B' ASCII, '0' DEC special graphics. */
    private final char[] charset = {'B', '0'};

    public TerminalBuffer(int width, int height) {
        columnCount = width;
        rowCount = height;
        for (int i = 0; i < height; i++) {
            lines.add(createEmptyRow(width));
        }
        tabStops = new boolean[width];
        resetTabStops(0);
    }

    private void resetTabStops(int from) {
        for (int i = from; i < tabStops.length; i++) {
            tabStops[i] = i > 0 && i % 8 == 0;
        }
    }

    private static Cell[] fill(int width, Cell template, CellStyle style) {
        Cell[] row = new Cell[width];
        for (int i = 0; i < width; i++) {
            row[i] = new Cell(template.getChar(), new CellStyle(style));
        }
        return row;
    }

    private Cell clearedCell() {
        return new Cell(' ', erasedStyle());
    }

    // Erased cells keep the current background colour only (as xterm does).
    private CellStyle erasedStyle() {
        CellStyle style = new CellStyle();
        style.backgroundIndex = graphicRendition.getBackgroundIndex();
        style.backgroundColor = graphicRendition.getBackgroundColor();
        return style;
    }

    private void ensureLine(int index) {
        while (lines.size() <= index) {
            lines.add(createEmptyRow(columnCount));
        }
    }

    // ---- lines ----

    public Cell[] getRow(int index) {
        ensureLine(index);
        return lines.get(index);
    }

    public void setRow(int index, Cell[] row) {
        ensureLine(index);
        lines.set(index, row);
    }

    public void insertRow(int index, Cell[] row) {
        if (index >= lines.size()) {
            setRow(index, row);
        } else {
            lines.add(index, row);
        }
    }

    public void addRow(int index, Cell[] row) {
        insertRow(index, row);
    }

    /** Removes a line; an index past the last line is ignored. */
    public void removeRow(int index) {
        if (index >= 0 && index < lines.size()) {
            lines.remove(index);
        }
    }

    /** A row of never-written cells. */
    public Cell[] allocateRow(int width) {
        return fill(width, CellAttributes.EMPTY, new CellStyle());
    }

    /** A row of blanks in the default style. */
    public Cell[] createEmptyRow(int width) {
        return fill(width, CellAttributes.BLANK, new CellStyle());
    }

    /** A row of blanks in the current background colour. */
    public Cell[] createClearedRow(int width) {
        return fill(width, CellAttributes.BLANK, erasedStyle());
    }

    /** Blanks an absolute line in the current background colour. */
    public void clearRow(int index) {
        setRow(index, createClearedRow(columnCount));
    }

    /**
     * Blanks a rectangle; rows count from the top of the screen. A rectangle reaching outside the
     * screen throws IndexOutOfBoundsException and changes nothing.
     */
    public void clearRegion(int col, int row, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (row < 0 || row + height > rowCount || col < 0) {
            throw new IndexOutOfBoundsException("rows " + row + "+" + height + " of " + rowCount);
        }
        for (int r = row; r < row + height; r++) {
            Cell[] cells = getRow(topRow + r);
            int end = Math.min(cells.length, col + width);
            for (int c = col; c < end; c++) {
                cells[c] = clearedCell();
            }
        }
    }

    /** Scrolls the screen up by one line: a new line at the bottom, the top line into scrollback. */
    public void appendLine() {
        boolean following = viewTop >= topRow;
        ensureLine(topRow + rowCount - 1);
        lines.add(topRow + rowCount, createEmptyRow(columnCount));
        topRow++;
        cursorRow++;
        if (following) {
            viewTop = topRow;
        }
        if (topRow > MAX_SCROLLBACK) {
            lines.remove(0);
            topRow--;
            cursorRow--;
            viewTop = Math.max(0, viewTop - 1);
        }
    }

    /** Moves the screen window one line down over the existing lines. */
    public void scrollWindowForward() {
        topRow++;
    }

    /** Moves the screen window one line up, into the scrollback, if there is any. */
    public void scrollWindowBack() {
        if (topRow > 0) {
            topRow--;
        }
    }

    /** Moves the shown part by the given lines (negative: back into the scrollback). */
    public void scrollLines(int count) {
        setViewTop(viewTop + count);
    }

    public int getTopRow() {
        return topRow;
    }

    public int getViewTop() {
        return viewTop;
    }

    public void setViewTop(int viewTop) {
        this.viewTop = Math.max(0, Math.min(viewTop, topRow));
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getRowCount() {
        return rowCount;
    }

    /** Sets the screen height; lines below the new screen are dropped, missing ones added. */
    public void setRowCount(int rows) {
        rowCount = rows;
        ensureLine(topRow + rows - 1);
        while (lines.size() > topRow + rows) {
            lines.remove(lines.size() - 1);
        }
        if (cursorRow >= topRow + rows) {
            cursorRow = topRow + rows - 1;
        }
        if (cursorRow < topRow) {
            cursorRow = topRow;
        }
        setViewTop(viewTop);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columns) {
        boolean[] old = tabStops;
        tabStops = new boolean[columns];
        System.arraycopy(old, 0, tabStops, 0, Math.min(old.length, columns));
        if (columns > old.length) {
            resetTabStops(old.length);
        }
        columnCount = columns;
        for (int i = 0; i < lines.size(); i++) {
            Cell[] row = lines.get(i);
            if (row.length != columns) {
                Cell[] wider = createEmptyRow(columns);
                System.arraycopy(row, 0, wider, 0, Math.min(row.length, columns));
                lines.set(i, wider);
            }
        }
    }

    public Cell[][] getScreenRows() {
        Cell[][] rows = new Cell[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = getRow(topRow + i);
        }
        return rows;
    }

    public Cell[][] getAllRows() {
        ensureLine(topRow + rowCount - 1);
        return lines.toArray(new Cell[0][]);
    }

    public Cell[] getCurrentRow() {
        return getRow(cursorRow);
    }

    // ---- cursor ----

    public int getCursorRowAbsolute() {
        return cursorRow;
    }

    public void setCursorRowAbsolute(int row) {
        cursorRow = row;
    }

    /** The cursor column; with a wrap pending, the last column. */
    public int getCursorCol() {
        return Math.min(cursorColumn, columnCount - 1);
    }

    public void setCursorCol(int col) {
        cursorColumn = col;
        wrapPending = false;
    }

    public void carriageReturn() {
        wrapPending = cursorColumn >= columnCount;
        cursorColumn = 0;
    }

    /**
     * Moves the cursor one column left (from a pending wrap, to the column before the last).
     * With {@code keep} false the cell the cursor lands on is erased.
     */
    public void backspace(boolean keep) {
        wrapPending = false;
        int col = Math.min(cursorColumn, columnCount - 1);
        if (col > 0) {
            col--;
        }
        cursorColumn = col;
        if (!keep) {
            getRow(cursorRow)[col] = clearedCell();
        }
    }

    /**
     * Writes a character at the cursor in the current rendition and charset, shifting the rest of
     * the line right in insert mode. The cursor moves on; at the right margin a wrap is left
     * pending with auto-wrap on, else the cursor stays on the last column.
     */
    public void putChar(char c) {
        if (cursorColumn >= columnCount) {
            cursorColumn = columnCount - 1;
        }
        Cell[] row = getRow(cursorRow);
        if (insertMode && cursorColumn < columnCount - 1) {
            System.arraycopy(row, cursorColumn, row, cursorColumn + 1, columnCount - cursorColumn - 1);
        }
        GraphicRendition gr = graphicRendition;
        Cell cell = new Cell(c, new CellStyle());
        CellAttributes.applyAttributes(cell, gr.isBold(), gr.isUnderline(), gr.isInverse(),
                gr.getForegroundIndex(), gr.getForegroundColor(),
                gr.getBackgroundIndex(), gr.getBackgroundColor(),
                gr.isGraphicsCharset(), charset);
        if (cursorColumn == 0) {
            // the first cell carries the line's wrapped flag
            CellAttributes.setWrapped(cell, wrapPending || CellAttributes.isWrapped(row[0]));
        }
        wrapPending = false;
        row[cursorColumn] = cell;
        cursorColumn++;
        if (cursorColumn >= columnCount && !autoWrap) {
            cursorColumn = columnCount - 1;
        }
    }

    /** Deletes {@code count} cells at (col, row), the rest of the line moving left. */
    public void deleteChars(int col, int row, int count) {
        Cell[] cells = getRow(topRow + row);
        int n = Math.min(count, columnCount - col);
        if (n <= 0) {
            return;
        }
        System.arraycopy(cells, col + n, cells, col, columnCount - col - n);
        for (int i = columnCount - n; i < columnCount; i++) {
            cells[i] = clearedCell();
        }
    }

    public void tabForward() {
        wrapPending = false;
        int col = Math.min(cursorColumn, columnCount - 1) + 1;
        while (col < columnCount - 1 && !tabStops[col]) {
            col++;
        }
        cursorColumn = Math.min(col, columnCount - 1);
    }

    public void tabBackward() {
        wrapPending = false;
        int col = Math.min(cursorColumn, columnCount - 1) - 1;
        while (col > 0 && !tabStops[col]) {
            col--;
        }
        cursorColumn = Math.max(col, 0);
    }

    public boolean[] getTabStops() {
        return tabStops;
    }

    // ---- modes ----

    public boolean isAutoWrap() {
        return autoWrap;
    }

    public void setAutoWrap(boolean autoWrap) {
        this.autoWrap = autoWrap;
    }

    public void setWrapMode(boolean wrapMode) {
        setAutoWrap(wrapMode);
    }

    public boolean isOriginMode() {
        return originMode;
    }

    public void setOriginMode(boolean originMode) {
        this.originMode = originMode;
    }

    public void setInsertMode(boolean insertMode) {
        this.insertMode = insertMode;
    }

    public GraphicRendition getGraphicRendition() {
        return graphicRendition;
    }

    public char[] getCharset() {
        return charset;
    }

    /** Designates G0 (0) or G1 (1): '0' line drawing, anything else ASCII. */
    public void setCharset(int set, char designation) {
        if (set == 0 || set == 1) {
            charset[set] = designation;
        }
    }

    /** The screen's text, one line per row, trailing blanks cut. */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int r = 0; r < rowCount; r++) {
            Cell[] row = getRow(topRow + r);
            StringBuilder line = new StringBuilder();
            for (Cell cell : row) {
                line.append(CellAttributes.getDisplayChar(cell));
            }
            int end = line.length();
            while (end > 0 && line.charAt(end - 1) == ' ') {
                end--;
            }
            builder.append(line, 0, end);
            if (r < rowCount - 1) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }
}

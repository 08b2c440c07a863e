/*
 * Holds the screen as a row count, a column count and a grid of Cell rows. Every field has a
 * setter, so the same snapshot object can be refilled rather than rebuilt.
 */
package terminal.emulator;

import terminal.engine.core.buffer.Cell;

/** The screen rows the renderer draws from, refreshed by the emulator before each draw. */
public class ScreenSnapshot {

    private int rowCount;
    private int columnCount;
    /**
     * Stored as given, not copied, so the caller's later changes show here; the counts are never
     * checked against the array's sizes.
     */
    private Cell[][] rows;

    public ScreenSnapshot(int rowCount, int columnCount, Cell[][] rows) {
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.rows = rows;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public Cell[][] getRows() {
        return rows;
    }

    public void setRows(Cell[][] rows) {
        this.rows = rows;
    }
}

package com.valmenex.terminal.utils;

/** Conversions between character cells and pixels. */
public final class TerminalMath {

    private TerminalMath() {
    }

    public static int rowToPixels(int row, int cellHeight, float offset) {
        return (int) (row * cellHeight + offset);
    }

    public static int pixelsToRow(float y, int cellHeight) {
        return cellHeight <= 0 ? 0 : (int) (y / cellHeight);
    }

    public static int pixelsToColumn(float x, float cellWidth) {
        return cellWidth <= 0 ? 0 : (int) (x / cellWidth);
    }
}

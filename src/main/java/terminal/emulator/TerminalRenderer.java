/*
 * Paints one frame of the terminal while holding the emulator's lock. When the view is at the live
 * screen, rows come from a snapshot; when the user has scrolled back, they come from the full cell
 * buffer starting at the scroll position. The whole area is first filled with the default
 * background. Each cell then gets a background rectangle only where its colour differs, plus its
 * glyph or an underline bar, and finally the cursor block is drawn. The text Paint is built lazily
 * from the RenderSettings and reused until a different settings object arrives. drawOverlay adds
 * the unmatched rest of a completion proposal as half-transparent text at the cursor.
 */
package terminal.emulator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

import terminal.emulator.core.completion.CompletionItem;
import terminal.emulator.core.completion.CursorPosition;
import terminal.engine.core.buffer.Cell;
import terminal.engine.core.buffer.CellAttributes;
import terminal.engine.core.buffer.CellStyle;
import terminal.engine.core.render.ColorScheme;
import terminal.engine.core.render.ColorSchemes;
import terminal.engine.core.render.RenderSettings;

/**
 * Draws the emulator's screen (or the scrollback part the user scrolled to) cell by cell in the
 * colour scheme, with the cursor and the completion hint. The emulator shifts the canvas down by
 * one cell height first, so row r has its bottom at y = r * cellHeight.
 */
public class TerminalRenderer {

    private final TerminalEmulator emulator;
    private ColorScheme colorScheme = ColorSchemes.getScheme(ColorSchemes.getDefaultSchemeName());
    private RenderSettings renderSettings;
    private Paint paint;
    /**
     * Shared by every rectangle drawn, so its colour is set again before each use.
     */
    private final Paint fillPaint = new Paint();
    private boolean enabled = true;

    public TerminalRenderer(TerminalEmulator emulator) {
        this.emulator = emulator;
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setRenderSettings(RenderSettings renderSettings) {
        this.renderSettings = renderSettings;
        // Clearing the Paint makes the next paint() call build a new one from these settings.
        this.paint = null;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private Paint paint(RenderSettings settings) {
        // Settings are compared by identity, so passing a different instance rebuilds the Paint
        // even when its values are equal.
        if (paint == null || settings != renderSettings) {
            renderSettings = settings;
            paint = settings.newPaint();
        }
        return paint;
    }

    private int foreground(CellStyle style) {
        // An explicit RGB colour takes priority. Otherwise the default index (negative) under
        // reverse video takes the scheme's background, and any other index looks up the scheme's
        // foreground with bold.
        if (style.getForegroundColor() != null) {
            return style.getForegroundColor();
        }
        if (style.getForegroundIndex() < 0 && emulator.isReverseVideo()) {
            return colorScheme.getBackgroundColor(-1);
        }
        return colorScheme.getForegroundColor(style.getForegroundIndex(), style.isBold());
    }

    private int background(CellStyle style) {
        if (style.getBackgroundColor() != null) {
            return style.getBackgroundColor();
        }
        if (style.getBackgroundIndex() < 0 && emulator.isReverseVideo()) {
            return colorScheme.getForegroundColor(-1, false);
        }
        return colorScheme.getBackgroundColor(style.getBackgroundIndex());
    }

    /**
     * Draws the rows shown, skipping those whose top lies at or below {@code visibleBottom}
     * (pixels, e.g. above a keyboard); {@code visibleHeight} is the height of the view.
     */
    public void draw(Canvas canvas, RenderSettings settings, int visibleBottom, int visibleHeight) {
        if (!enabled) {
            return;
        }
        Paint textPaint = paint(settings);
        int cellHeight = settings.getCellHeight();
        float cellWidth = settings.getCellWidth();
        int rowCount;
        int columnCount;
        Cell[][] rows;
        int firstLine;
        synchronized (emulator) {
            final int viewTop = emulator.getScrollStart();
            final int topRow = emulator.getScrollOffset();
            rowCount = emulator.getRowCount();
            columnCount = emulator.getColumnCount();
            // The two values are equal when the view shows the live screen. Otherwise the buffer
            // rows are read from viewTop onward.
            if (viewTop == topRow) {
                ScreenSnapshot snapshot = emulator.getSnapshot();
                rows = snapshot.getRows();
                firstLine = 0;
            } else {
                rows = emulator.getAllCells();
                firstLine = viewTop;
            }
            int defaultBackground = emulator.isReverseVideo()
                    ? colorScheme.getForegroundColor(-1, false) : colorScheme.getBackgroundColor(-1);
            fillPaint.setColor(defaultBackground);
            // Drawn from -cellHeight because the canvas is shifted down by one row, and at least
            // to visibleHeight so the area below the last row is covered too.
            canvas.drawRect(0, -cellHeight, canvas.getWidth(), Math.max(visibleHeight, rowCount * cellHeight), fillPaint);

            char[] one = new char[1];
            for (int r = 0; r < rowCount && firstLine + r < rows.length; r++) {
                // Row r spans from (r - 1) * cellHeight to r * cellHeight. With a height of 20,
                // row 3 runs from 40 to 60 and has its baseline at 60 minus the descent.
                float top = (r - 1) * cellHeight;
                // Stops at the first row whose bottom reaches visibleBottom; a visibleBottom of 0
                // or less draws every row.
                if (visibleBottom > 0 && top + cellHeight >= visibleBottom) {
                    break;
                }
                Cell[] row = rows[firstLine + r];
                float baseline = r * cellHeight - settings.getDescent();
                for (int c = 0; c < columnCount && c < row.length; c++) {
                    Cell cell = row[c];
                    CellStyle style = cell.getStyle();
                    int fg = foreground(style);
                    int bg = background(style);
                    // The swap comes after the reverse-video defaults have been chosen, so inverse
                    // works on the final colours.
                    if (style.isInverse()) {
                        int t = fg;
                        fg = bg;
                        bg = t;
                    }
                    float left = c * cellWidth;
                    // Cells in the default colour are left alone, because the full fill above
                    // already painted them.
                    if (bg != defaultBackground) {
                        fillPaint.setColor(bg);
                        canvas.drawRect(left, top, left + cellWidth, top + cellHeight, fillPaint);
                    }
                    one[0] = CellAttributes.getDisplayChar(cell);
                    if (one[0] != ' ') {
                        textPaint.setColor(fg);
                        textPaint.setFakeBoldText(style.isBold());
                        textPaint.setUnderlineText(style.isUnderline());
                        canvas.drawText(one, 0, 1, left, baseline, textPaint);
                    } else if (style.isUnderline()) {
                        fillPaint.setColor(fg);
                        // A blank cell has no glyph to draw, so its underline is a one-pixel bar
                        // just below the baseline.
                        canvas.drawRect(left, baseline + 1, left + cellWidth, baseline + 2, fillPaint);
                    }
                }
            }

            // The cursor row is moved into view coordinates when scrolled back. With topRow 100,
            // viewTop 90 and cursor row 5, it lands on view row 15; rows outside 0..rowCount-1 are
            // not drawn.
            int cursorRow = viewTop == topRow ? emulator.getCursorRow() : emulator.getCursorRow() + topRow - viewTop;
            if (emulator.isCursorVisible() && cursorRow >= 0 && cursorRow < rowCount) {
                int col = emulator.getCursorCol();
                float left = col * cellWidth;
                float top = (cursorRow - 1) * cellHeight;
                fillPaint.setColor(colorScheme.getCursorColor());
                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, fillPaint);
                Cell[] row = rows[firstLine + cursorRow];
                if (col < row.length) {
                    one[0] = CellAttributes.getDisplayChar(row[col]);
                    // The char under the cursor is drawn in the default background colour so it
                    // stays readable on the cursor block.
                    textPaint.setColor(defaultBackground);
                    textPaint.setFakeBoldText(false);
                    textPaint.setUnderlineText(false);
                    canvas.drawText(one, 0, 1, left, cursorRow * cellHeight - settings.getDescent(), textPaint);
                }
            }
        }
    }

    /**
     * Draws the rest of the completion proposal {@code index} after the cursor, in the cursor
     * colour; {@code position} is a horizontal pixel shift.
     */
    public void drawOverlay(Canvas canvas, RenderSettings settings, int position, int index) {
        CursorPosition cursorPosition = emulator.getCursorPos();
        if (!enabled || cursorPosition == null) {
            return;
        }
        List<CompletionItem> items = cursorPosition.getItems();
        // An index outside the current proposal list draws nothing.
        if (index < 0 || index >= items.size()) {
            return;
        }
        String proposal = items.get(index).toString();
        String query = cursorPosition.getQuery();
        // Only a proposal that extends the typed query is drawn, and only its unmatched rest.
        if (proposal == null || query == null || !proposal.startsWith(query)) {
            return;
        }
        String rest = proposal.substring(query.length());
        int columns = emulator.getColumnCount();
        int offset = cursorPosition.getOffset();
        // The offset is split by the column count. An offset of 85 on 80 columns gives row 1,
        // column 5.
        int row = offset / columns;
        int col = offset % columns;
        Paint textPaint = paint(settings);
        textPaint.setColor(colorScheme.getCursorColor());
        // Alpha is halved for the hint, then put back to 255 below, because this Paint is shared
        // with draw().
        textPaint.setAlpha(Color.alpha(colorScheme.getCursorColor()) / 2);
        textPaint.setFakeBoldText(false);
        textPaint.setUnderlineText(false);
        canvas.drawText(rest, position + col * settings.getCellWidth(),
                row * settings.getCellHeight() - settings.getDescent(), textPaint);
        textPaint.setAlpha(255);
    }
}

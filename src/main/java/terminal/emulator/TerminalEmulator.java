/*
 * Models a character-cell terminal on top of two TerminalBuffer screens: a normal one that can
 * hold lines above the live rows, and an alternate one. Printable characters, control codes, SGR
 * attributes, modes, and erase or scroll requests become edits of whichever buffer the field
 * screen points at; setAltScreen swaps that pointer. Scroll margins and saved cursor positions
 * exist once per screen, and the accessors pick the pair for the active screen. Row arguments are
 * screen-relative and are turned into buffer rows by adding the buffer's top row. Each edit flags
 * the rows it touches in dirtyLines, and host replies and repaint requests go out through the
 * listener and callback.
 */
package terminal.emulator;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.valmenex.terminal.utils.TerminalMath;
import terminal.engine.core.TerminalListener;
import terminal.engine.core.buffer.Cell;
import terminal.engine.core.buffer.CellAttributes;
import terminal.engine.core.buffer.CellStyle;
import terminal.engine.core.buffer.TerminalBuffer;
import terminal.emulator.core.completion.CursorPosition;
import terminal.engine.core.render.ColorScheme;
import terminal.engine.core.render.ColorSchemes;
import terminal.engine.core.render.GraphicRendition;
import terminal.engine.core.render.RenderSettings;

import java.util.Arrays;
import java.util.Locale;

/**
 * resize, scrollUp and scrollDown synchronize on this instance; the other methods take no lock.
 */
public class TerminalEmulator {

    // Terminal Cursor data
    private int savedCol;  // Saved column position for normal screen
    private int savedRow;  // Saved row position for normal screen
    private int savedColAlt;  // Saved column position for alternate screen
    private int savedRowAlt;  // Saved row position for alternate screen
    /**
     * Set by private mode 5 and cleared by resetState; this class only stores it and exposes it
     * through isReverseVideo.
     */
    private boolean reverseVideo;

    // Terminal listener
    private TerminalListener listener;

    // Terminal Renderer
    private final TerminalRenderer renderer;

    // Scrolling data
    private int scrollTop;  // Top line of the scrolling region for normal screen
    private int scrollBottom;  // Bottom line of the scrolling region for normal screen
    private int altScrollTop;  // Top line of the scrolling region for alternate screen
    private int altScrollBottom;  // Bottom line of the scrolling region for alternate screen

    // Extra Data
    private byte[] rawBytes;
    /**
     * Written only by saveCursorOffset, as the visible cursor row plus the view top, so it is a
     * row index into the whole buffer rather than the screen.
     */
    private int absoluteCursor = 0;
    /**
     * Set together with titleChanged by setTitle; the flag stays true until setTitleChanged(false)
     * is called.
     */
    private String title;
    private boolean titleChanged = false;
    private boolean[] dirtyLines;  // Dirty lines for rerendering cache
    /**
     * Created on the first getSnapshot call and reused after that, with its counts and rows
     * refreshed on each later call.
     */
    private ScreenSnapshot snapshot = null;
    /**
     * Replaced by setRenderSettings, which hands the same object to the renderer; its cell height
     * drives the canvas shift in draw and drawOverlay and the value of getCursorPixelY.
     */
    private RenderSettings renderSettings = new RenderSettings();

    /**
     * True after initScreens; private mode 25 toggles it.
     */
    private boolean cursorVisible;
    /**
     * While true, printChar drops characters and notifyUpdate sends nothing; resize holds it true
     * while it rebuilds rows.
     */
    private boolean suspended;

    // TerminalBuffer screens
    private TerminalBuffer[] screens = new TerminalBuffer[2];
    /**
     * The active buffer, always one of the two entries of screens; every cell read and edit in
     * this class goes through it.
     */
    private TerminalBuffer screen;

    // Mouse data
    private int mouseTrackingMode = -1;
    /**
     * 0 by default; private modes 1005, 1015 and 1006 set 1, 2 and 3, and disabling any of them
     * sets 0.
     */
    private int mouseEncoding = 0;

    // Cursor data
    private CursorPosition cursorPos;

    // Screen state
    private boolean newLineMode;
    /**
     * Set by private mode 1; callers read it through isApplicationCursorKeys.
     */
    private boolean applicationCursorKeys;
    /**
     * Chooses which margin and saved-cursor fields the getters and setters use; it changes only in
     * setAltScreen and resetState.
     */
    private boolean altScreen;
    /**
     * When false, notifyUpdate returns at once; setNotifyEnabled toggles it.
     */
    private boolean notifyEnabled = true;

    // The terminal callback
    private TerminalCallback callback;

    /**
     * Both screens get the same size and the normal one becomes active before the flags are sized.
     * The renderer receives this instance only after the screens and dirty flags exist.
     */
    public TerminalEmulator(int width, int height, byte[] rawBytes) {
        initScreens(width, height);
        savedCol = 0;
        savedRow = 0;
        savedColAlt = 0;
        savedRowAlt = 0;
        this.rawBytes = rawBytes;
        renderer = new TerminalRenderer(this);
    }

    /**
     * 38 and 48 also fall inside the foreground and background ranges checked below, so applySgr
     * reaches its extended-color branch only after one of those checks has accepted the code.
     */
    private static boolean isExtendedColor(int argument) {
        return argument == 38 || argument == 48;
    }

    /**
     * The range includes 48 and 49, so the extended and default background codes pass this test as
     * well as 40-47 and 100-107.
     */
    private static boolean isBackgroundColorCode(int argument) {
        // 40-49, 100-107
        return (40 <= argument && argument <= 49) || (100 <= argument && argument <= 107);
    }

    private static boolean isDefaultBackground(int argument) {
        return argument == 49;
    }

    /**
     * The range includes 38 and 39, so the extended and default foreground codes pass this test as
     * well as 30-37 and 90-97.
     */
    private static boolean isForegroundColorCode(int argument) {
        // 30-39, 90-97
        return (30 <= argument && argument <= 39) || (90 <= argument && argument <= 97);
    }

    private static boolean isDefaultForeground(int argument) {
        return argument == 39;
    }

    /**
     * resize uses this to clamp the saved column of whichever screen is active; the other screen's
     * value is left alone.
     */
    private void setSavedCol(int col) {
        if (!isAltScreen()) {
            savedCol = col;
        } else {
            savedColAlt = col;
        }
    }

    private void setSavedRow(int row) {
        if (!isAltScreen()) {
            savedRow = row;
        } else {
            savedRowAlt = row;
        }
    }

    /**
     * Writes only the active screen's margin; the inactive screen keeps its own value.
     */
    private void setScrollBottom(int newBottom) {
        if (!altScreen) {
            scrollBottom = newBottom;
        } else {
            altScrollBottom = newBottom;
        }
    }

    private void setScrollTop(int newTop) {
        if (!altScreen) {
            scrollTop = newTop;
        } else {
            altScrollTop = newTop;
        }
    }

    /**
     * clearTabs calls this for parameter 3; it writes false into every slot of the buffer's tab
     * stop array.
     */
    private void clearAllTabStops() {
        boolean[] tabStops = screen.getTabStops();
        for (int i = 0; i < tabStops.length; i++) {
            tabStops[i] = false;
        }
    }

    /**
     * Keeps the array and its length; only resetDirtyFlags reallocates it.
     */
    private void clearDirtyFlags() {
        Arrays.fill(dirtyLines, false);
    }

    /**
     * The cursor column can equal the column count while a wrap is pending after the last column
     * (see printChar), so the check skips that case instead of indexing past the columns.
     */
    private void clearTabStopAtCursor() {
        int currentColumn = getCursorCol();
        if (currentColumn < getColumnCount()) {
            screen.getTabStops()[currentColumn] = false;
        }
    }

    /**
     * Reallocates the flags at the current row count, all false. resize calls it after the height
     * changes so that markLineDirty's bounds check matches the new screen.
     */
    private void resetDirtyFlags() {
        dirtyLines = new boolean[getRowCount()];
    }

    private int getSavedCol() {
        if (!isAltScreen()) {
            return savedCol;
        }
        else {
            return savedColAlt;
        }
    }

    private int getSavedRow() {
        if (!isAltScreen()) {
            return savedRow;
        }
        else {
            return savedRowAlt;
        }
    }

    // Adapts the buffer to a new row count, keeping the cursor line visible.
    private void resizeBuffer(int newRows, int newCols, int oldRows, int topRow) {
        // Shrinking the normal screen: if the cursor would fall below the new last row, the window
        // scrolls forward once per excess row to keep the cursor line on screen. Example: cursor
        // on row 30 with a new height of 25 gives 30 - 24 = 6 scrolls.
        if (newRows < oldRows) {
            if (!isAltScreen()) {
                if (getCursorRow() >= newRows) {
                    int cursorRow = getCursorRow();
                    for (int i = 0; i < cursorRow - (newRows - 1); i++) {
                        screen.scrollWindowForward();
                        // After each scroll, the view top is reset to the live top row so the view
                        // follows the window.
                        screen.setViewTop(screen.getTopRow());
                    }
                }
            } else {
                // The alternate screen removes the rows beyond the new height instead of scrolling
                // them away.
                for (int i = newRows; i < oldRows; i++) {
                    screen.removeRow(i + topRow);
                }
            }
        } else if (newRows > oldRows) {
            // Growing the alternate screen allocates a fresh row for each new line below the old
            // bottom.
            if (isAltScreen()) {
                for (int i = oldRows; i < newRows; i++) {
                    screen.setRow(i + topRow, screen.allocateRow(newCols));
                }
            } else if (getCursorRow() < newRows && getCursorRow() == oldRows - 1) {
                for (int i = oldRows; i < newRows; i++) {
                    screen.scrollWindowBack();
                    screen.setViewTop(screen.getTopRow());
                }
            }
        }

        // Every resize resets the active screen's scroll region to the full new height; the
        // inactive screen's margins keep their old values.
        setScrollTop(0);
        setScrollBottom(newRows - 1);

        screen.setRowCount(newRows);
    }

    // Reflows the lines to a new column count, splitting or joining wrapped lines.
    private void resizeRows(int newCols, int newRows, int oldRows, int oldCols, int topRow) {
        // Narrowing the normal screen cuts each line at newCols. The cut tail either becomes a new
        // wrapped line or is put in front of the line that already continues this one.
        if (newCols < oldCols) {
            if (!isAltScreen()) {
                // Walks every buffer line, including those above the live top row, and pairs each
                // with the next. getLineCount is read on each pass because inserting rows
                // lengthens the buffer during the loop.
                for (int i = 0; i < screen.getLineCount() - 1; i++) {
                    Cell[] firstLine = screen.getRow(i);
                    Cell[] secondLine = screen.getRow(i + 1);
                    Cell[] firstLineWanted = screen.allocateRow(newCols);
                    // The next line starts a new logical line, so the tail cannot join it and gets
                    // a row of its own, at least newCols wide. Example: 100 columns cut to 80
                    // leave a 20-cell tail in an 80-wide row; 200 cut to 80 leave a 120-wide row.
                    if (!CellAttributes.isWrapped(secondLine[0])) {
                        Cell[] secondLineWrite = screen.allocateRow(
                                (firstLine.length - newCols) < newCols ?
                                        newCols : firstLine.length - newCols
                        );
                        System.arraycopy(firstLine, 0, firstLineWanted, 0, newCols);
                        System.arraycopy(firstLine, newCols, secondLineWrite, 0, firstLine.length - newCols);
                        screen.setRow(i, firstLineWanted);
                        // A tail made only of BLANK or EMPTY cells is dropped. The first cell
                        // holding anything else causes the tail to be inserted once, flagged as
                        // wrapped.
                        for (Cell cell : secondLineWrite) {
                            if (!cell.equals(CellAttributes.BLANK) && !cell.equals(CellAttributes.EMPTY)) {
                                CellAttributes.setWrapped(secondLineWrite[0], true);
                                screen.insertRow(i + 1, secondLineWrite);
                                // Unless the split line is the cursor's own line, the absolute
                                // cursor row is increased by one to follow the rows the insert
                                // pushed down.
                                if (i != screen.getCursorRowAbsolute()) {
                                    screen.setCursorRowAbsolute(screen.getCursorRowAbsolute() + 1);
                                }
                                // The buffer grew by one line, so the window scrolls forward and
                                // the view top is reset to the new top row.
                                screen.scrollWindowForward();
                                screen.setViewTop(getScrollOffset());
                                break;
                            }
                        }
                    } else {
                        // The next line already continues this one, so the tail is glued in front
                        // of it in one row (tail length plus the old length), which stays flagged
                        // as wrapped. Example: 100 cut to 80 with a 100-wide continuation gives a
                        // 20 + 100 = 120 wide row.
                        CellAttributes.setWrapped(secondLine[0], false);
                        Cell[] secondLineWrite = screen.allocateRow(secondLine.length + firstLine.length - newCols);
                        System.arraycopy(firstLine, 0, firstLineWanted, 0, newCols);
                        System.arraycopy(firstLine, newCols, secondLineWrite, 0, firstLine.length - newCols);
                        System.arraycopy(secondLine, 0, secondLineWrite, firstLine.length - newCols, secondLine.length);
                        CellAttributes.setWrapped(secondLineWrite[0], true);
                        screen.setRow(i, firstLineWanted);
                        screen.setRow(i + 1, secondLineWrite);
                    }
                }

                // The last buffer line has no following line, so it is handled after the loop, and
                // its tail is inserted after it only if some cut cell is not blank.
                Cell[] firstLine = screen.getRow(screen.getLineCount() - 1);
                Cell[] firstLineWanted = screen.allocateRow(newCols);
                Cell[] secondLine = screen.allocateRow(
                        (firstLine.length - newCols) < newCols ?
                                newCols : firstLine.length - newCols
                );
                System.arraycopy(firstLine, 0, firstLineWanted, 0, newCols);
                System.arraycopy(firstLine, newCols, secondLine, 0, firstLine.length - newCols);
                screen.setRow(screen.getLineCount() - 1, firstLineWanted);

                // Scans only the oldCols - newCols cells that came from the cut, not the padding
                // of the wider row.
                for (int i = 0; i < oldCols - newCols; i++) {
                    if (!secondLine[i].equals(CellAttributes.BLANK) && !secondLine[i].equals(CellAttributes.EMPTY)) {
                        CellAttributes.setWrapped(secondLine[0], true);
                        if (screen.getLineCount() - 1 != screen.getCursorRowAbsolute()) {
                            screen.setCursorRowAbsolute(screen.getCursorRowAbsolute() + 1);
                        }
                        screen.insertRow(screen.getLineCount(), secondLine);
                        screen.scrollWindowForward();
                        screen.setViewTop(getScrollOffset());
                        break;
                    }
                }
            } else {
                // The alternate screen just truncates each visible row to newCols, and the cut
                // cells are discarded.
                for (int i = 0; i < oldRows; i++) {
                    Cell[] firstLine = screen.getRow(topRow + i);
                    Cell[] firstLineWanted = screen.allocateRow(newCols);
                    System.arraycopy(firstLine, 0, firstLineWanted, 0, newCols);
                    screen.setRow(topRow + i, firstLineWanted);
                }
            }
        } else if (oldCols < newCols) {
            // Widening the alternate screen copies each visible row into a wider blank row;
            // nothing is reflowed.
            if (isAltScreen()) {
                for (int i = 0; i < oldRows; i++) {
                    Cell[] firstLine = screen.getRow(topRow + i);
                    Cell[] firstLineWanted = screen.allocateRow(newCols);
                    System.arraycopy(
                            firstLine, 0, firstLineWanted, 0,
                            (firstLine.length < newCols) ? firstLine.length : newCols);
                    screen.setRow(topRow + i, firstLineWanted);
                }
            } else {
                // Widening the normal screen pulls wrapped continuations back up onto the line
                // they continue, as far as the new width allows.
                for (int i = 0; i < screen.getLineCount() - 1; i++) {
                    Cell[] firstLine = screen.getRow(i);
                    Cell[] secondLine = screen.getRow(i + 1);
                    if (CellAttributes.isWrapped(secondLine[0])) {
                        int nonWhiteSpace = 0;
                        // Finds the last cell of the continuation that is neither BLANK nor EMPTY.
                        // Index 0 is never tested, so an otherwise blank continuation still counts
                        // as one cell.
                        for (int k = secondLine.length - 1; k > 0; k--) {
                            if (!secondLine[k].equals(CellAttributes.BLANK) &&
                                    !secondLine[k].equals(CellAttributes.EMPTY)) {
                                nonWhiteSpace = k;
                                break;
                            }
                        }
                        Cell[] firstLineWanted = screen.allocateRow(newCols);
                        CellAttributes.setWrapped(secondLine[0], false);
                        // The used part fits: it is appended after the old columns, the
                        // continuation row is removed, and the cursor and window move back one
                        // line. Example: 80 widened to 120 with cells used up to index 29 gives 80
                        // + 30 = 110, which is at most 120.
                        if (oldCols + nonWhiteSpace + 1 <= newCols) {
                            System.arraycopy(firstLine, 0, firstLineWanted, 0, oldCols);
                            System.arraycopy(
                                    secondLine, 0, firstLineWanted, oldCols,
                                    nonWhiteSpace + 1
                            );
                            screen.setRow(i, firstLineWanted);
                            screen.removeRow(i + 1);
                            if (i != screen.getCursorRowAbsolute()) {
                                screen.setCursorRowAbsolute(screen.getCursorRowAbsolute() - 1);
                            }
                            screen.scrollWindowBack();
                            screen.setViewTop(getScrollOffset());
                        } else {
                            // Otherwise the first row is filled up to newCols and the rest starts
                            // a new wrapped row. Example: 80 widened to 100 with cells used up to
                            // index 49 moves 20 cells up and leaves 50 - 20 = 30 on the next row.
                            Cell[] secondLineWanted = screen.allocateRow(newCols);
                            System.arraycopy(firstLine, 0, firstLineWanted, 0, oldCols);
                            System.arraycopy(
                                    secondLine, 0, firstLineWanted, oldCols,
                                    newCols - oldCols
                            );
                            System.arraycopy(
                                    secondLine, newCols - oldCols, secondLineWanted, 0,
                                    nonWhiteSpace + 1 - newCols + oldCols
                            );
                            CellAttributes.setWrapped(secondLineWanted[0], true);
                            screen.setRow(i, firstLineWanted);
                            screen.setRow(i + 1, secondLineWanted);
                        }
                    } else {
                        // Lines not followed by a continuation are copied into a wider row with
                        // their old length kept.
                        Cell[] firstLineWanted = screen.allocateRow(newCols);
                        System.arraycopy(firstLine, 0, firstLineWanted, 0, firstLine.length);
                        screen.setRow(i, firstLineWanted);
                    }
                }
                // The loop stops one line short, so the last line is widened here.
                Cell[] firstLine = screen.getRow(screen.getLineCount() - 1);
                Cell[] firstLineWanted = screen.allocateRow(newCols);
                System.arraycopy(firstLine, 0, firstLineWanted, 0, firstLine.length);
                screen.setRow(screen.getLineCount() - 1, firstLineWanted);
            }
        }
        // The new width is recorded only after every row has been rebuilt.
        screen.setColumnCount(newCols);
    }

    /**
     * Used when the whole visible screen may have changed, such as a full-screen scroll in
     * advanceCursorLine or a return from the alternate screen.
     */
    protected void markAllDirty() {
        for (int i = 0; i < dirtyLines.length; i++) {
            dirtyLines[i] = true;
        }
    }

    /**
     * Resets the margins of both screens to the full height of the active screen; inside
     * initScreens the active screen is the normal one, and both screens have the same size.
     */
    private void resetState() {
        newLineMode = false;
        reverseVideo = false;
        altScreen = false;

        setSuspended(false);
        scrollTop = 0;
        scrollBottom = getRowCount() - 1;
        altScrollTop = 0;
        altScrollBottom = getRowCount() - 1;
    }

    /**
     * Order matters: resetDirtyFlags and resetState read getRowCount, which reads screen, so
     * screen must be assigned first.
     */
    private void initScreens(int width, int height) {
        screens[0] = new TerminalBuffer(width, height);
        screens[1] = new TerminalBuffer(width, height);
        screen = screens[0];
        cursorVisible = true;
        resetDirtyFlags();
        markAllDirty();
        resetState();
    }

    // Asks the listener for an 80 or 132 column screen.
    private void notifyColumnChange(boolean wide) {
        int rows = getRowCount();
        int columns = wide ? 132 : 80;
        if (listener != null) {
            listener.onResizeRequest(rows, columns);
        }
    }

    // Private conversion utilities
    private static int getBackgroundIndex(int parameter) {
        // Maps 40-47 to palette 0-7 and 100-107 to 8-15; 49 and every other code, including 48,
        // give -1. Example: 103 gives 103 - 100 + 8 = 11.
        if (parameter == 49) {
            return -1;
        } else if (40 <= parameter && parameter <= 47) {
            return parameter-40;
        } else if (100 <= parameter && parameter <= 107) {
            return parameter - 100 + 8;
        }
        return -1;
    }

    /**
     * Same mapping for text colors: 30-37 to 0-7 and 90-97 to 8-15, with -1 for everything else.
     * Example: 92 gives 92 - 90 + 8 = 10.
     */
    private static int getForegroundIndex(int parameter) {
        if (parameter == 39) {
            return -1;
        } else if (30 <= parameter && parameter <= 37) {
            return parameter - 30;
        } else if (90 <= parameter && parameter <= 97) {
            return parameter - 90 + 8;
        }
        return -1;
    }

    /**
     * The live top row minus the row where the view starts, that is, how many lines the view sits
     * above the live screen; 0 when showing the live rows.
     */
    public int getScrollbackSize() {
        return screen.getTopRow() - screen.getViewTop();
    }

    public boolean isAltScreen() {
        return altScreen;
    }

    public boolean isApplicationCursorKeys() {
        return applicationCursorKeys;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    public boolean isNewLineMode() {
        return newLineMode;
    }

    /**
     * True when the margins differ from the full screen. Example: on 24 rows, top 0 and bottom 23
     * is inactive, while top 2 and bottom 23 is active.
     */
    protected boolean isScrollRegionActive() {
        return getScrollTop() != 0 || getScrollBottom() != getRowCount() - 1;
    }

    /**
     * Compares the view top with the live top row; when they are equal the view is not scrolled
     * back.
     */
    public boolean isScrollbackEmpty() {
        return screen.getViewTop() == screen.getTopRow();
    }

    public boolean isTitleChanged() {
        return titleChanged;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isReverseVideo() {
        return reverseVideo;
    }

    /**
     * handleControl calls this for BEL (7); without a callback the bell is dropped.
     */
    protected void notifyBell() {
        if (callback != null) {
            callback.onBell();
        }
    }

    /**
     * Both gates must pass: notifications enabled and output not suspended, so no update is sent
     * while resize runs.
     */
    public void notifyUpdate() {
        if (!notifyEnabled) {
            return;
        }
        if (isSuspended()) {
            return;
        }
        if (callback != null) {
            callback.onUpdate();
        }
    }

    /**
     * The column goes to 0 first. On the bottom margin the region scrolls up; otherwise the cursor
     * moves down a row unless it is already on the last screen row, where it stays.
     */
    public void lineFeed() {
        setCursorCol(0);
        int currentRow = getCursorRow();
        if (currentRow == getScrollBottom()) {
            shiftRowsUp(isScrollRegionActive(), getScrollTop(), getScrollBottom());
        } else if (currentRow < getRowCount() - 1) {
            // Both the row left and the row entered are marked dirty.
            markLineDirty(currentRow);
            currentRow++;
            setCursorRow(currentRow);
            markLineDirty(currentRow);
        }
    }

    /**
     * Rebuilds the palette from the built-in scheme with the same id, so colors changed through
     * setColor or setTextSize are lost. If the clone fails, the current scheme stays and only the
     * stack trace is printed.
     */
    public void refreshState() {
        ColorScheme defaultScheme = ColorSchemes.forId(renderer.getColorScheme().getId());

        try {
            renderer.setColorScheme(defaultScheme.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        notifyUpdate();
    }

    /**
     * setCursorCol and setCursorRow clamp, so a saved position beyond a smaller screen lands on
     * the last column or row.
     */
    public void restoreCursor() {
        if (!isAltScreen()) {
            setCursorCol(savedCol);
            setCursorRow(savedRow);
        } else {
            setCursorCol(savedColAlt);
            setCursorRow(savedRowAlt);
        }
    }

    /**
     * Only the active screen's pair is written, so the normal and alternate positions are saved
     * independently.
     */
    public void saveCursor() {
        if (!isAltScreen()) {
            savedCol = getCursorCol();
            savedRow = getCursorRow();
        } else {
            savedColAlt = getCursorCol();
            savedRowAlt = getCursorRow();
        }
    }

    /**
     * Moves down one row unless the cursor is on the bottom margin or on the last row. In those
     * cases an active region scrolls; with no region, on the last row, a line is appended, the row
     * at the cursor is cleared and the whole screen is marked dirty.
     */
    protected void advanceCursorLine() {
        int currentRow = getCursorRow();
        int currentScrollBottom = getScrollBottom();
        int currentScrollTop = getScrollTop();

        // The second test lets the cursor move down when it sits below the bottom margin but above
        // the last screen row.
        if (currentRow < currentScrollBottom || (currentRow < getRowCount() - 1 && currentRow > getScrollBottom())) {
            moveCursorRelative(1);
        } else {
            if (isScrollRegionActive()) {
                shiftRowsUp(isScrollRegionActive(), currentScrollTop, currentScrollBottom);
            } else if (currentRow >= getRowCount() - 1) {
                screen.appendLine();
                // The row to clear is computed from the top row as it stands after appendLine.
                screen.clearRow(screen.getTopRow() + currentRow);

                markAllDirty();
            }
        }
    }

    /**
     * Replaces each visible row with a new empty row instead of clearing it in place; targetIndex
     * is the screen-relative index used for the dirty mark.
     */
    public void resetScreenRows() {
        int startRow = screen.getTopRow();
        int targetIndex = 0;

        for (int row = startRow; row < startRow + getRowCount(); row++) {
            screen.setRow(row, screen.createEmptyRow(getColumnCount()));
            markLineDirty(targetIndex);
            targetIndex++;
        }
    }

    public void setTabStopAtCursor() {
        int currentColumn = getCursorCol();
        screen.getTabStops()[currentColumn] = true;
    }

    /**
     * Adds the view top, not the live top row, so the stored value depends on how far the view is
     * scrolled back.
     */
    public void saveCursorOffset() {
        absoluteCursor = getCursorRow() + getScrollStart();
    }

    /**
     * Clears rows from the live top row through the last visible row and leaves earlier buffer
     * lines alone. No rows are marked dirty here, so callers such as private mode 3 mark them.
     */
    protected void clearVisibleRows() {
        int startRow = screen.getTopRow();
        int rowCursor = startRow;
        while (rowCursor < startRow + getRowCount()) {
            screen.clearRow(rowCursor);
            rowCursor++;
        }
    }

    /**
     * Control characters are applied by handleControl and never stored; other characters are
     * written with putChar after any pending wrap.
     */
    public void printChar(char character) {
        if (isSuspended()) {
            return;
        }

        boolean isControl = handleControl(character);
        if (!isControl) {
            // A pending wrap at the right margin moves to the start of the next line first
            if (screen.cursorColumn == screen.columnCount && screen.isAutoWrap()) {
                // The row being left is marked before the cursor moves, and the row written to is
                // marked at the end.
                markLineDirty(screen.cursorRow - screen.topRow);

                screen.carriageReturn();
                advanceCursorLine();
            }
            screen.putChar(character);
        }

        // This also runs for control characters, so the cursor's row after a line feed or
        // backspace is marked too.
        markLineDirty(screen.cursorRow - screen.topRow);
    }

    /**
     * Out-of-range indexes are ignored, so callers may pass startRow - 1 or endRow + 1 at the
     * screen edges without checking.
     */
    protected void markLineDirty(int lineIndex) {
        if ( lineIndex <0 || lineIndex >= dirtyLines.length) {
            return;
        }
        dirtyLines[lineIndex] = true;
    }

    /**
     * endLine is exclusive; for example, (2, 5) marks rows 2, 3 and 4.
     */
    protected void markLinesDirty(int startLine, int endLine) {
        for (int i = startLine; i < endLine; i++) {
            markLineDirty(i);
        }
    }

    /**
     * Moves the cursor. A non-zero mode keeps the row inside the scrolling region; mode 2 always does.
     */
    public void setCursorPosition(int columnIndex, int rowIndex, int mode) {
        int currentRow = getCursorRow();
        int scrollTop = getScrollTop();
        int scrollBottom = getScrollBottom();
        int newRow = 0;
        // The column is clamped to 0 through columns - 1 before the row is handled.
        if (columnIndex < 0) {
            columnIndex = 0;
        }
        if (columnIndex >= getColumnCount()) {
            columnIndex = getColumnCount() - 1;
        }

        // In mode 1 a margin applies only if the cursor is currently on its inner side. Example:
        // top margin 5, cursor on row 2, target 3 stays 3 in mode 1 but becomes 5 in mode 2.
        if (mode != 0) {
            if (((currentRow >= scrollTop) || (mode == 2)) && rowIndex < scrollTop) {
                rowIndex = scrollTop;
            }
            if (((currentRow <= scrollBottom) || (mode == 2)) && rowIndex > scrollBottom) {
                rowIndex = scrollBottom;
            }
        }
        // A negative row becomes 0, and a row past the screen becomes the last row.
        if (rowIndex >= 0) {
            newRow = rowIndex;
        }
        if (newRow >= getRowCount()) {
            newRow = getRowCount() - 1;
        }

        setCursorCol(columnIndex);
        setCursorRow(newRow);

        markLineDirty(currentRow);
        markLineDirty(newRow);
    }

    /**
     * Type 5 sends TerminalReplies.DEVICE_STATUS_OK. Type 6 sends the 1-based cursor position as
     * ESC [ row ; col R, with '?' after the bracket when newCompat is set, and in origin mode the
     * row counts from the top margin. Example: row 3, column 9, origin mode off gives ESC[4;10R.
     * Other types send nothing.
     */
    public void reportStatus(int type, boolean newCompat) {
        if (type == 5) {
            sendBytes(TerminalReplies.DEVICE_STATUS_OK);
        } else if (type == 6) {
            int col = getCursorCol() +1;
            int row = (screen.isOriginMode() ? getCursorRow() - getScrollTop() : getCursorRow()) + 1;
            String s = newCompat ? String.format(Locale.US, "%c[?%d;%dR", ('\33'), row, col) :
                    String.format(Locale.US, "%c[%d;%dR", ('\33'), row, col);
            sendBytes(s.getBytes());
        }
    }

    /**
     * Shifts the canvas down by one cell height while the renderer draws, then shifts it back so
     * the caller's transform is the same afterwards.
     */
    public void draw(Canvas canvas, int visibleBottom, int visibleHeight) {
        canvas.translate(0,renderSettings.getCellHeight());
        renderer.draw(canvas, renderSettings, visibleBottom, visibleHeight);
        canvas.translate(0,-renderSettings.getCellHeight());
    }

    public void setListener(TerminalListener listener) {
        this.listener = listener;
    }

    /**
     * The stored offset is the cursor's cell index in row-major order, row times columns plus
     * column. Example: row 2, column 5 on 80 columns gives 165; getCursorPoint reverses it.
     */
    public void setCursorPos(CursorPosition pos) {
        this.cursorPos = pos;
        if (pos != null) {
            pos.setOffset(getCursorRow() * getScreen().getColumnCount() + getCursorCol());
        }
    }

    public void setCallback(TerminalCallback callback) {
        this.callback = callback;
    }

    /**
     * Installs a clone of the given scheme; if cloning fails, the renderer keeps its current
     * scheme.
     */
    public void setState(ColorScheme scheme) {
        try {
            renderer.setColorScheme(scheme.clone());
        } catch (CloneNotSupportedException ignored) {

        }
    }

    /**
     * The renderer and this class end up holding the same settings object.
     */
    public void setRenderSettings(RenderSettings settings) {
        renderer.setRenderSettings(settings);
        this.renderSettings = settings;
    }

    public void onWindowTitle(String title) {
    }

    /**
     * Switching also changes which margins and saved cursor the accessors return. If the target
     * screen's size differs from the screen being left, resize brings the target to that size, but
     * only when a listener is set.
     */
    protected final void setAltScreen(boolean useAltScreen) {
        if (altScreen != useAltScreen) {
            altScreen = useAltScreen;
            if (useAltScreen) {
                screen = screens[1];

                if ((screen.getColumnCount() != screens[0].getColumnCount()) ||
                        (screen.getRowCount() != screens[0].getRowCount())) {
                    if (listener != null) {
                        resize(screens[0].getRowCount(), screens[0].getColumnCount());
                    }
                }

                // The alternate screen starts with the normal screen's margins.
                altScrollTop = scrollTop;
                altScrollBottom = scrollBottom;
                // Entering the alternate screen clears the dirty flags; leaving it marks every row
                // dirty.
                clearDirtyFlags();
            } else {
                screen = screens[0];

                if ((screen.getColumnCount() != screens[1].getColumnCount()) ||
                        (screen.getRowCount() != screens[1].getRowCount())) {
                    if (listener != null) {
                        resize(screens[1].getRowCount(), screens[1].getColumnCount());
                    }
                }
                markAllDirty();
            }
        }
    }

    /**
     * Moves rows startRow through endRow - 1 down by one, going bottom up so each row is read
     * before it is overwritten, then puts a cleared row at startRow; the row that was at endRow is
     * dropped. Example: margins 0 and 23 move row 22 to 23 first and row 0 to 1 last.
     */
    protected void shiftRowsDown(boolean useTopRow, int startRow, int endRow) {
        if (startRow < endRow) {
            int baseRow = screen.getTopRow();
            for (int currentRow = endRow - 1; currentRow >= startRow; currentRow--) {
                Cell[] rowCells = screen.getRow(baseRow + currentRow);
                screen.setRow(baseRow + currentRow + 1, rowCells);
            }

            Cell[] freshRow = screen.createClearedRow(getColumnCount());
            screen.setRow(baseRow + startRow, freshRow);
            // Also marks one row above and one below the range; markLineDirty ignores any that
            // fall off the screen.
            markLinesDirty(startRow - 1, endRow + 1);
        }
    }

    /**
     * Replies to the host go through the listener; without one they are dropped.
     */
    public void sendBytes(byte[] data) {
        if (listener != null) {
            listener.onOutput(data);
        }
    }

    /**
     * Applies SGR parameters to the current text attributes: bold, underline, inverse, charset
     * and the foreground and background colors for the codes 30-39, 40-49, 90-97 and 100-107.
     * Extended colors (38/48) are read either as a 256 color index or as RGB values.
     *
     * @param params     The parsed parameters.
     * @param paramLimit The index of the last parameter to read.
     */
    public void applySgr(int[] params, int paramLimit) {
        GraphicRendition graphicsState = screen.getGraphicRendition();
        // An empty parameter list resets all attributes, the same as an explicit 0.
        if (params.length == 0) {
            graphicsState.reset();
            return;
        }
        // paramLimit is inclusive and capped at the array end. Example: a limit of 10 on a
        // 3-element array reads indexes 0 to 2.
        final int lastIndex = Math.min(paramLimit, params.length - 1);
        for (int i = 0; i <= lastIndex; i++) {
            int action = params[i];
            // 0 and -1 both reset all attributes.
            if (action == 0 || action == -1) {
                graphicsState.reset();
                continue;
            }
            switch (action) {
                case 1: {
                    // Bold
                    graphicsState.setBold(true);
                    break;
                }
                case 21:
                case 22: {
                    // Bold OFF
                    graphicsState.setBold(false);
                    break;
                }
                case 4: {
                    // Underline
                    graphicsState.setUnderline(true);
                    break;
                }
                case 24: {
                    // Underline OFF
                    graphicsState.setUnderline(false);
                    break;
                }
                case 5:
                case 6:
                case 25: {
                    // Blink is ignored
                    break;
                }
                case 7: {
                    graphicsState.setInverse(true);
                    break;
                }
                case 27: {
                    graphicsState.setInverse(false);
                    break;
                }
                case 10: {
                    graphicsState.setGraphicsCharset(false);
                    break;
                }
                case 11: {
                    graphicsState.setGraphicsCharset(true);
                    break;
                }
                default: {
                    // Codes outside both color ranges that have no case above, such as 2 or 3, are
                    // skipped.
                    boolean foreground = isForegroundColorCode(action);
                    boolean background = isBackgroundColorCode(action);
                    if (!foreground && !background) {
                        continue;
                    }
                    // 38 and 48 read the following parameters: 5 then a palette index, or 2 then
                    // red, green and blue. Example: 38;5;196 sets foreground index 196, and
                    // 48;2;10;20;30 sets the background to rgb(10, 20, 30). Any other value after
                    // 38 or 48 sets nothing.
                    if (isExtendedColor(action)) {
                        // If the list ends early, no more parameters are consumed and i stays on
                        // the last one read.
                        if (i + 1 > lastIndex) {
                            break;
                        }
                        final int extendedColorParam = params[++i];
                        // Check for 256 color format
                        if (extendedColorParam == 5) {
                            if (i + 1 > lastIndex) {
                                break;
                            }
                            int index = params[++i];
                            if (foreground) {
                                graphicsState.setForegroundIndex(index);
                            } else {
                                graphicsState.setBackgroundIndex(index);
                            }
                        } else if (extendedColorParam == 2) {
                            // With fewer than three values left, i jumps to the last index, so the
                            // partial color values are not read as new attributes. Example:
                            // 38;2;255 with a limit of 2 stops after reading the 2.
                            if (i + 3 > lastIndex) {
                                i = lastIndex;
                                break;
                            }
                            // RGB color
                            int r = params[++i];
                            int g = params[++i];
                            int b = params[++i];
                            if (foreground) {
                                graphicsState.setForegroundColor(Color.rgb(r, g, b));
                            } else {
                                graphicsState.setBackgroundColor(Color.rgb(r, g, b));
                            }
                        }
                    } else {
                        // Plain codes set the palette index, for example 31 sets index 1. 39 and
                        // 49 map to index -1 and also set the direct color to null.
                        if (foreground) {
                            graphicsState.setForegroundIndex(getForegroundIndex(action));
                            if (isDefaultForeground(action)) {
                                graphicsState.setForegroundColor(null);
                            }
                        } else {
                            graphicsState.setBackgroundIndex(getBackgroundIndex(action));
                            if (isDefaultBackground(action)) {
                                graphicsState.setBackgroundColor(null);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Moves the view back to the live top row when it is scrolled back.
     */
    public void scrollToBottom() {
        int start = screen.getViewTop();
        int end = screen.getTopRow();
        if (start != end) {
            screen.setViewTop(end);
        }
    }

    /**
     * Erases part or all of the current cursor line.
     *
     * @param mode 0 from the cursor to the end, 1 from the start to the cursor, 2 the whole line.
     */
    public void eraseLine(int mode) {
        int start = getCursorCol();
        int end = 0;
        int row = getCursorRow();
        switch (mode) {
            case 0: {
                end = getColumnCount();
                break;
            }
            // Mode 1 includes the cursor cell: with the cursor on column 7, cells 0 through 7 (8
            // cells) are cleared.
            case 1: {
                end = start + 1;
                start = 0;
                break;
            }
            case 2: {
                end = getColumnCount();
                start = 0;
                break;
            }
            // Unknown modes leave start and end both at 0, so a zero-width region is cleared.
            default: {
                start = 0;
                break;
            }
        }
        // Width is end minus start, height is one row, at the cursor's row.
        screen.clearRegion(start, row, end - start, 1);
        markLineDirty(row);
    }

    /**
     * Runs under the instance lock with output suspended. Columns are reflowed before rows are
     * adjusted, and an exception from either is swallowed so that the cursor clamping and the
     * dirty-flag reset below still run.
     */
    public void resize(int rows, int columns) {
        synchronized (this) {
            setSuspended(true);
            int oldRows = getRowCount();
            int oldCols = getColumnCount();
            int topRow = screen.getTopRow();
            try {
                resizeRows(columns, rows, oldRows, oldCols, topRow);
                resizeBuffer(rows, columns, oldRows, topRow);
            } catch (Exception ignored) {
            }
            int cursorCol = getCursorCol();
            int cursorRow = getCursorRow();
            // The cursor is clamped to the new size. Example: a cursor on row 30 of a new 24-row
            // screen moves to row 23.
            int newRow = cursorRow >= rows ? rows - 1 : cursorRow;
            setCursorCol(cursorCol >= columns ? columns - 1 : cursorCol);
            setCursorRow(newRow);
            // The new flags start all false; the alternate screen keeps them clear and the normal
            // screen marks every row.
            resetDirtyFlags();
            if (isAltScreen()) {
                clearDirtyFlags();
            } else {
                markAllDirty();
            }
            setSuspended(false);
            // Saved positions beyond the new size are pulled back to the last column or row;
            // restoreCursor clamps again through the setters.
            if (getSavedCol() > columns) {
                setSavedCol(columns - 1);
            }
            if (getSavedRow() > rows) {
                setSavedRow(rows - 1);
            }
        }
    }

    /**
     * Handles the non-private modes 4 (insert) and 20 (new line); other modes are ignored.
     */
    public void setModeFlag(int mode, boolean value) {
        switch (mode) {
            case 4: {
                setInsertMode(value);
                break;
            }
            case 20: {
                newLineMode = value;
                break;
            }
        }
    }

    /**
     * Uses the same one-cell vertical shift as draw and restores it afterwards.
     */
    public void drawOverlay(Canvas canvas, int position, int index) {
        canvas.translate(0, renderSettings.getCellHeight());
        renderer.drawOverlay(canvas, renderSettings, position, index);
        canvas.translate(0, -renderSettings.getCellHeight());
    }

    public void onIconTitle(String title) {
    }

    /**
     * Going back at the top margin scrolls the region down, and going forward at the bottom margin
     * scrolls it up. Elsewhere, mode 0 of setCursorPosition only clamps to the screen, so the
     * cursor can cross a margin it is not on.
     */
    public void stepCursorVertical(final boolean back) {
        int cursorRow = getCursorRow();

        if (back) {
            if (cursorRow == getScrollTop()) {
                shiftRowsDown(isScrollRegionActive(), getScrollTop(), getScrollBottom());
            } else {
                setCursorPosition(getCursorCol(), getCursorRow()-1, 0);
            }
        } else {
            if (cursorRow == getScrollBottom()) {
                shiftRowsUp(isScrollRegionActive(), getScrollTop(), getScrollBottom());
            } else {
                setCursorPosition(getCursorCol(), getCursorRow()+1, 0);
            }
        }
    }

    /**
     * Moves rows startRow + 1 through endRow up by one, going top down so each is read before it
     * is overwritten, and fills endRow with a cleared row; the old startRow row is dropped.
     * Example: margins 5 and 10 move rows 6-10 to 5-9, and rows outside stay put.
     */
    protected void shiftRowsUp(boolean useTopRow, int startRow, int endRow) {
        int baseRow = screen.getTopRow();
        int currentRow = startRow + 1;

        while (currentRow < endRow + 1) {
            Cell[] rowCells = screen.getRow(baseRow + currentRow);
            screen.setRow(baseRow + currentRow - 1, rowCells);
            currentRow++;
        }

        Cell[] freshRow = screen.createClearedRow(getColumnCount());
        screen.setRow(baseRow + endRow, freshRow);

        markLinesDirty(startRow - 1, endRow + 1);
    }

    public int getCellHeight() {
        return renderSettings.getCellHeight();
    }

    /**
     * Erases part of the screen: 0 below the cursor, 1 above the cursor, 2 everything.
     */
    public void eraseDisplay(int mode) {
        int columnCursor = getCursorCol();
        int rowCursor = getCursorRow();
        int top = getScrollTop();
        int bottom = getScrollBottom();

        switch (mode) {
            case 0: {
                try {
                    // Mode 0 clears from the cursor to the end of its row, then every row below.
                    // Example: cursor on row 3 of 24 clears rows 4 through 23, which is 20 rows.
                    screen.clearRegion(columnCursor, rowCursor, getColumnCount() - columnCursor, 1);
                    screen.clearRegion(0, rowCursor + 1, getColumnCount(), getRowCount() - rowCursor - 1);
                    // If clearRegion throws, the exception is swallowed and the dirty marks after
                    // it are skipped as well.
                    markLinesDirty(rowCursor, getRowCount());
                } catch (Exception ignored) {
                }
                break;
            }
            case 1: {
                try {
                    // Mode 1 clears from the start of the row through the cursor cell inclusive,
                    // then all rows above.
                    screen.clearRegion(0, rowCursor, columnCursor + 1, 1);
                    screen.clearRegion(0, 0, getColumnCount(), rowCursor);
                    markLinesDirty(0, rowCursor + 1);
                } catch (Exception ignored) {
                }
                break;
            }
            case 2: {
                try {
                    screen.clearRegion(0, 0, getColumnCount(), getRowCount());
                    markLinesDirty(0, getRowCount());
                } catch (Exception ignored) {
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Edits the renderer's current scheme in place and hands it back, so the change lasts until
     * refreshState or setState installs another scheme.
     */
    public void setColor(int index, int color) {
        ColorScheme scheme = renderer.getColorScheme();
        scheme.setColor(index, color);
        renderer.setColorScheme(scheme);
        notifyUpdate();
    }

    /**
     * mode is a private-mode number; unknown numbers are ignored.
     */
    public void setPrivateMode(int mode, boolean enabled) {
        switch (mode) {
            case 1: {
                applicationCursorKeys = enabled;
                break;
            }
            case 3: {
                // Mode 3 writes the normal-screen margin fields directly, even while the alternate
                // screen is active, then homes the cursor, clears the visible rows and asks the
                // listener for 132 columns when set or 80 when reset.
                scrollTop = 0;
                scrollBottom = getRowCount() - 1;
                setCursorPosition(0, 0, 0);
                clearVisibleRows();
                markLinesDirty(0, getRowCount());
                notifyColumnChange(enabled);
                break;
            }
            case 5: {
                reverseVideo = enabled;
                markLinesDirty(0, getRowCount());
                break;
            }
            case 6: {
                // Origin mode homes the cursor to the top margin when set and to row 0 when reset,
                // always at column 0.
                screen.setOriginMode(enabled);
                if (enabled) {
                    setCursorRow(getScrollTop());
                } else {
                    setCursorRow(0);
                }
                setCursorCol(0);
                break;
            }
            case 7: {
                screen.setAutoWrap(enabled);
                break;
            }
            case 20: {
                newLineMode = enabled;
                break;
            }
            case 25: {
                setCursorVisible(enabled);
                break;
            }
            case 47: {
                setAltScreen(enabled);
                break;
            }
            case 1000: {
                mouseTrackingMode = enabled ? 0 : -1;
                break;
            }
            case 1001: {
                mouseTrackingMode = enabled ? 1 : -1;
                break;
            }
            case 1002: {
                mouseTrackingMode = enabled ? 2 : -1;
                break;
            }
            case 1003: {
                mouseTrackingMode = enabled ? 3 : -1;
                break;
            }
            case 1005: {
                mouseEncoding = enabled ? 1 : 0;
                break;
            }
            case 1006: {
                mouseEncoding = enabled ? 3 : 0;
                break;
            }
            case 1015: {
                mouseEncoding = enabled ? 2 : 0;
                break;
            }
            case 1047: {
                // When leaving, the scroll region is cleared before switching, while screen still
                // points at the alternate buffer.
                if (!enabled && altScreen) {
                    screen.clearRegion(0, getScrollTop(), getColumnCount(), getScrollBottom() - getScrollTop() + 1);
                    markLinesDirty(0, getRowCount());
                }
                setAltScreen(enabled);
                break;
            }
            case 1049: {
                // Order matters: the cursor is saved before switching so it goes into the normal
                // pair, the alternate region is cleared after switching in, and on leaving the
                // cursor is restored after switching back so the normal pair is read.
                if (enabled) {
                    saveCursor();
                }
                setAltScreen(enabled);
                if (enabled) {
                    screen.clearRegion(0, getScrollTop(), getColumnCount(), getScrollBottom() - getScrollTop() + 1);
                }
                if (!enabled) {
                    restoreCursor();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sets titleChanged, which stays true until setTitleChanged(false) is called.
     */
    public void setTitle(String title) {
        this.title = title;
        this.titleChanged = true;
    }

    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }

    public ColorScheme getState() {
        return renderer.getColorScheme();
    }

    /**
     * Shifts cells from the cursor right by the count and fills the gap with blanks that carry the
     * current attributes; cells pushed past the right edge are lost. The count is capped at the
     * columns left. Example: 80 columns, cursor at 75, request 10 gives 5 inserted and copies 80 -
     * 5 - 75 = 0 cells.
     */
    public void insertChars(int params) {
        GraphicRendition graphicsState = screen.getGraphicRendition();
        int columnCursor = getCursorCol();
        int rowCursor = getCursorRow();
        int activeRow = screen.getTopRow();
        int cellsToInsert = Math.min(screen.getColumnCount() - columnCursor, params);
        Cell[] activeCells = screen.getRow(activeRow + rowCursor);

        // A template blank built from the current rendition; each inserted cell gets its own new
        // CellStyle built from the template's style.
        Cell spaceCell = new Cell(CellAttributes.BLANK.getChar(), graphicsState.getStyle());
        CellAttributes.applyAttributes(spaceCell, graphicsState.isBold(),
                graphicsState.isUnderline(),
                graphicsState.isInverse(),
                graphicsState.getForegroundIndex(),
                graphicsState.getForegroundColor(),
                graphicsState.getBackgroundIndex(),
                graphicsState.getBackgroundColor(),
                graphicsState.isGraphicsCharset(),
                screen.getCharset());

        final int spillover = columnCursor + cellsToInsert;
        // System.arraycopy behaves as if through a temporary copy when source and target overlap,
        // so shifting right within the same array keeps every cell.
        System.arraycopy(activeCells, columnCursor,
                activeCells, spillover,
                activeCells.length - cellsToInsert - columnCursor);

        for (int i = columnCursor; i < spillover; i++) {
            activeCells[i] = new Cell(spaceCell.getChar(), new CellStyle(spaceCell.getStyle()));
        }

        markLineDirty(rowCursor);
    }

    /**
     * Takes 0-based margins: a negative top becomes 0 and a negative bottom the last row. Invalid
     * pairs (out of range, or bottom above top) change nothing, not even the cursor. A valid pair
     * homes the cursor, to the top margin in origin mode. Example: 24 rows and (4, -1) set margins
     * 4 to 23.
     */
    public void setScrollRegion(int param1, int param2) {
        final int extentY = getRowCount();

        if (param1 < 0) {
            param1 = 0;
        }

        if (param2 < 0) {
            param2 = extentY - 1;
        }

        if (param1 >= 0 && param1 < extentY &&
                (param2 >= 0 && param2 < extentY) &&
                param2 >= param1) {
            setScrollTop(param1);
            setScrollBottom(param2);
            if (screen.isOriginMode()) {
                setCursorCol(0);
                setCursorRow(getScrollTop());
            } else {
                setCursorCol(0);
                setCursorRow(0);
            }
        }
    }

    public void applyOperatingSystemCommand(final String action) {
    }

    public void setWrapMode(boolean wrapMode) {
        screen.setWrapMode(wrapMode);
    }

    public int getColumnCount() {
        return screen.getColumnCount();
    }

    /**
     * Steps back one tab stop per count through the buffer, then marks the row the cursor ends on.
     */
    public void tabBackward(int count) {
        for (int i = 0; i < count; i++) {
            screen.tabBackward();
        }
        markLineDirty(getCursorRow());
    }

    public void setInsertMode(boolean value) {
        screen.setInsertMode(value);
    }

    public CursorPosition getCursorPos() {
        return cursorPos;
    }

    public void tabForward(int count) {
        for (int i = 0; i < count; i++) {
            screen.tabForward();
        }
        markLineDirty(getCursorRow());
    }

    public void setRendererEnabled(boolean enabled) {
        this.renderer.setEnabled(enabled);
    }

    /**
     * Converts the screen-relative cursor row to pixels with the current cell height.
     */
    public int getCursorPixelY() {
        return TerminalMath.rowToPixels(getCursorRow(), renderSettings.getCellHeight(), 0.0F);
    }

    /**
     * Shifting is left to the buffer's deleteChars, while deleteChars in this class only clears
     * cells in place.
     */
    public void removeChars(int count) {
        screen.deleteChars(getCursorCol(), getCursorRow(), count);
        markLineDirty(getCursorRow());
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public int getCursorCol() {
        return screen.getCursorCol();
    }

    /**
     * Removes rows at the cursor (or at the top margin when the cursor is above it) and adds
     * cleared rows at the bottom margin, so only the rows in between move up. Nothing happens when
     * the cursor is below the bottom margin. Example: margins 0 to 23, cursor 20, offset 10 give
     * min(10, 23 - 20 + 1) = 4 rows.
     */
    public void scrollRegionUp(final int offset) {
        final int oldTopMargin = getScrollTop();
        final int oldBottomMargin = getScrollBottom();
        final int cursorY = getCursorRow();
        final int bufferCursorRow = screen.getTopRow();

        if (cursorY + offset >= oldTopMargin &&
                cursorY <= oldBottomMargin) {
            final int realCursorY = Math.max(cursorY, oldTopMargin);
            final int offsetLines = Math.min(offset, oldBottomMargin - realCursorY + 1);
            for (int i = 0; i < offsetLines; i++) {
                Cell[] freshRow = screen.createClearedRow(getColumnCount());
                screen.removeRow(bufferCursorRow + realCursorY);
                screen.addRow(bufferCursorRow + oldBottomMargin, freshRow);
            }
            markLinesDirty(realCursorY, oldBottomMargin + 1);
        }
    }

    public void setTitleChanged(boolean titleChanged) {
        this.titleChanged = titleChanged;
    }

    /**
     * One ScreenSnapshot object is reused, so a caller holding an earlier result sees it change on
     * the next call.
     */
    ScreenSnapshot getSnapshot() {
        if (snapshot == null) {
            snapshot = new ScreenSnapshot(
                    getRowCount(),
                    getColumnCount(),
                    screen.getScreenRows()
            );
        } else {
            snapshot.setRowCount(getRowCount());
            snapshot.setColumnCount(getColumnCount());
            snapshot.setRows(screen.getScreenRows());
        }
        return snapshot;
    }

    /**
     * Clears up to param cells from the cursor without shifting the rest of the line, with the
     * count capped at the columns left. Example: 80 columns, cursor 78, param 5 clears 2 cells.
     */
    public void deleteChars(int param) {
        int cursorCol = getCursorCol();
        int charsToRemove = Math.min(getColumnCount() - cursorCol, param);
        screen.clearRegion(cursorCol, getCursorRow(), charsToRemove, 1);
        markLineDirty(getCursorRow());
    }

    /**
     * Enables/disables ({@code true}/{@code false}) the {@code notifyUpdate()} method.
     *
     * @param notifyEnabled Set to <code>true</code> to enable UI updates.
     */
    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    /**
     * Mirrors scrollRegionUp: removes the row at the bottom margin and adds a cleared row at the
     * cursor row, pushing the rows between them down.
     */
    public void scrollRegionDown(final int offset) {
        final int oldTopMargin = getScrollTop();
        final int oldBottomMargin = getScrollBottom();
        final int cursorY = getCursorRow();
        final int bufferCursorRow = screen.getTopRow();

        if (cursorY + offset >= oldTopMargin &&
                cursorY <= oldBottomMargin) {
            final int realCursorY = Math.max(cursorY, oldTopMargin);
            final int offsetLines = Math.min(offset, oldBottomMargin - realCursorY + 1);
            for (int i = 0; i < offsetLines; i++) {
                Cell[] freshRow = screen.createClearedRow(getColumnCount());
                screen.removeRow(bufferCursorRow + oldBottomMargin);
                screen.addRow(bufferCursorRow + realCursorY, freshRow);
            }
            markLinesDirty(realCursorY, oldBottomMargin + 1);
        }
    }

    public Cell[][] getCellGrid() {
        return screen.getScreenRows();
    }

    /**
     * One char per cell of the cursor's row, trailing blanks included.
     */
    public String getLineText() {
        Cell[] line = screen.getCurrentRow();
        char[] chars = new char[line.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = line[i].getChar();
        }
        return new String(chars);
    }

    /**
     * Repeats the cell left of the cursor param times through printChar, so wrapping and dirty
     * marking work as for received text. At column 0 there is no such cell and nothing happens.
     */
    public void repeatChar(int param) {
        int currentCol = getCursorCol();
        int currentRow = getCursorRow();
        if (currentCol == 0) {
            return;
        }
        Cell[][] cells = screen.getScreenRows();
        char mightExisting = CellAttributes.getDisplayChar(
                cells[currentRow][currentCol-1]
        );

        for (int i = 0; i < param; i++) {
            printChar(mightExisting);
        }
    }

    /**
     * Each pass shifts the whole scroll region down one row from the top margin through
     * shiftRowsDown.
     */
    public void insertLines(int param) {
        for (int i = 0; i < param; i++) {
            shiftRowsDown(isScrollRegionActive(), getScrollTop(), getScrollBottom());
        }
    }

    public Cell[] getCurrentRow() {
        return screen.getCurrentRow();
    }

    public int getMouseEncoding() {
        return mouseEncoding;
    }

    /**
     * Each pass shifts the whole scroll region up one row through shiftRowsUp, dropping the top
     * margin row.
     */
    public void deleteLines(int param) {
        for (int i = 0; i < param; i++) {
            shiftRowsUp(isScrollRegionActive(), getScrollTop(), getScrollBottom());
        }
    }

    public int getMouseTrackingMode() {
        return mouseTrackingMode;
    }

    /**
     * Restores palette entry action to its value in the built-in scheme with the same id, editing
     * the renderer's scheme in place.
     */
    public void setTextSize(int action) {
        ColorScheme scheme = renderer.getColorScheme();
        scheme.setColor(action, ColorSchemes.forId(scheme.getId()).getColor(action));
        notifyUpdate();
    }

    public int getRowCount() {
        return screen.getRowCount();
    }

    /**
     * 0 clears the stop at the cursor and 3 clears all stops; other values do nothing.
     */
    public void clearTabs(int action) {
        if (action == 0) {
            clearTabStopAtCursor();
        } else if (action == 3) {
            clearAllTabStops();
        }
    }

    public TerminalBuffer getScreen() {
        return screen;
    }

    /**
     * Adds dj to the view top with a floor of 0; no upper limit is applied here.
     */
    public synchronized void scrollUp(int dj) {
        int newOffset = screen.getViewTop() + dj;
        if (newOffset < 0) {
            newOffset = 0;
        }
        screen.setViewTop(newOffset);
    }

    /**
     * Adds dj to the view top, capped at the live top row; no lower limit is applied here.
     */
    public synchronized void scrollDown(int dj) {
        int newOffset = screen.getViewTop() + dj;
        int scrollOffset = screen.getTopRow();
        if (newOffset > scrollOffset) {
            newOffset = scrollOffset;
        }
        screen.setViewTop(newOffset);
    }

    public Cell[][] getAllCells() {
        return screen.getAllRows();
    }

    /**
     * Turns the buffer's absolute cursor row into a screen row. Example: absolute row 120 with a
     * top row of 100 gives row 20.
     */
    public int getCursorRow() {
        return screen.getCursorRowAbsolute() - screen.getTopRow();
    }

    /**
     * Keeps the current row; in origin mode, mode 2 forces it inside the margins.
     */
    public void moveCursorToColumn(int newCol) {
        setCursorPosition(newCol, getCursorRow(), screen.isOriginMode() ? 2 : 0);
        markLineDirty(getCursorRow());
    }

    protected int getScrollBottom() {
        if (!altScreen) {
            return scrollBottom;
        }

        return altScrollBottom;
    }

    /**
     * Clamps to 0 through columns - 1, so this setter never produces the pending-wrap column that
     * printChar tests for.
     */
    public void setCursorCol(int newCol) {
        newCol = Math.max(newCol, 0);
        newCol = (newCol >= getColumnCount()) ? getColumnCount() - 1 : newCol;
        screen.setCursorCol(newCol);
    }

    public int getScrollTop() {
        if (!altScreen) {
            return scrollTop;
        }

        return altScrollTop;
    }

    /**
     * Takes a screen row, clamps it to 0 through rows - 1, and stores the top row plus that value
     * as the absolute row.
     */
    public void setCursorRow(int rowCursor) {
        final int topRow = screen.getTopRow();
        final int rowCount = getRowCount();
        rowCursor = Math.max(rowCursor, 0);
        rowCursor = (rowCursor >= rowCount) ? rowCount - 1 : rowCursor;

        screen.setCursorRowAbsolute(topRow + rowCursor);
    }

    @Override
    public String toString() {
        return TerminalEmulator.class.getName() + "\r\n" + screen.toString();
    }

    public int getScrollStart() {
        return screen.getViewTop();
    }

    public void scrollBuffer(int action) {
        screen.scrollLines(action);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Turns a 1-based row into the 0-based form setCursorRow expects.
     */
    public void setCursorRowOneBased(int value) {
        setCursorRow(value-1);
    }

    public int getScrollOffset() {
        return screen.getTopRow();
    }

    public void moveCursorRelative(int offset) {
        setCursorRow(getCursorRow()+offset);
    }

    /**
     * Splits the stored cell offset back into column and row using the current width, and returns
     * null when no cursor position is set. Example: offset 165 on 80 columns gives (5, 2); a width
     * change after setCursorPos gives a different point.
     */
    public Point getCursorPoint() {
        if (cursorPos != null) {
            int width = getScreen().getColumnCount();

            int index = cursorPos.getOffset();
            return new Point(index % width, index / width);
        } else {
            return null;
        }
    }

    /**
     * Handles a control character. Returns true if the character was a control character.
     */
    public boolean handleControl(int c) {
        // C0 codes 0x00-0x1F, U+FFFD and U+AFAF count as control characters and return true even
        // when no case handles them. U+AFAF calls backspace(false); U+FFFD falls through the
        // switch with no effect.
        if (c >= 0x00 && c <= 0x1F || c == '\uFFFD' || c == '\uAFAF') {
            if (c != '\uAFAF') {
                switch (c) {
                    case 7: {
                        notifyBell();
                        break;
                    }
                    case 8: {
                        screen.backspace(true);
                        markLineDirty(getCursorRow());
                        break;
                    }
                    case 9: {
                        screen.tabForward();
                        markLineDirty(getCursorRow());
                        break;
                    }
                    case 10:
                    case 11:
                    case 12: {
                        // LF, VT and FF all advance the line
                        advanceCursorLine();
                        break;
                    }
                    // Carriage return only moves the column; printChar marks the row afterwards.
                    case 13: {
                        screen.carriageReturn();
                        break;
                    }
                    case 14: {
                        // Switch Graphics Charset to G1
                        screen.getGraphicRendition().setGraphicsCharset(true);
                        break;
                    }
                    case 15: {
                        // Switch Graphics Charset to default G0
                        screen.getGraphicRendition().setGraphicsCharset(false);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else {
                screen.backspace(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the array passed to the constructor.
     */
    public byte[] getRawBytes() {
        return rawBytes;
    }

    public RenderSettings getRenderSettings() {
        return renderSettings;
    }
}

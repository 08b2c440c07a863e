package terminal.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import terminal.engine.core.TerminalListener;
import terminal.engine.core.buffer.Cell;
import terminal.engine.core.buffer.CellStyle;

/** Feeds host output through the parser into TerminalEmulator and reads the screen back. */
@RunWith(RobolectricTestRunner.class)
public class TerminalEmulatorTest {

    private TerminalEmulator emulator;
    private TerminalParser parser;
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private int updates;
    private int bells;

    @Before
    public void setUp() {
        emulator = new TerminalEmulator(10, 5, null);
        parser = new TerminalParser(emulator);
        emulator.setListener(new TerminalListener() {
            @Override
            public void onOutput(byte[] data) {
                replies.write(data, 0, data.length);
            }

            @Override
            public void onResizeRequest(int rows, int columns) {
            }
        });
        emulator.setCallback(new TerminalCallback() {
            @Override
            public void onBell() {
                bells++;
            }

            @Override
            public void onUpdate() {
                updates++;
            }
        });
    }

    private void feed(String output) {
        parser.append(output.getBytes(StandardCharsets.UTF_8));
    }

    private String screen() {
        return emulator.getScreen().toString();
    }

    private void assertCursor(int col, int row) {
        assertEquals("cursor column", col, emulator.getCursorCol());
        assertEquals("cursor row", row, emulator.getCursorRow());
    }

    private CellStyle style(int col, int row) {
        return emulator.getCellGrid()[row][col].getStyle();
    }

    @Test
    public void textCarriageReturnAndLineFeed() {
        feed("hello\r\nworld");

        assertEquals("hello\nworld\n\n\n", screen());
        assertCursor(5, 1);
        assertTrue(updates > 0);

        feed("\rW\tx\bX\u0007");
        assertEquals("hello\nWorld   X\n\n\n", screen());
        assertEquals(1, bells);
    }

    @Test
    public void longLineWrapsAndOutputScrollsIntoScrollback() {
        feed("0123456789AB");
        assertEquals("0123456789\nAB\n\n\n", screen());
        assertCursor(2, 1);

        feed("\r\nl3\r\nl4\r\nl5\r\nl6");
        assertEquals("AB\nl3\nl4\nl5\nl6", screen());
        assertEquals(1, emulator.getScrollOffset());
        emulator.scrollBuffer(-1);
        assertEquals(1, emulator.getScrollbackSize());
        emulator.scrollToBottom();
        assertTrue(emulator.isScrollbackEmpty());
    }

    @Test
    public void cursorMovementSequences() {
        feed("\033[3;4H");
        assertCursor(3, 2);
        feed("\033[2A");
        assertCursor(3, 0);
        feed("\033[5B");
        assertCursor(3, 4);
        feed("\033[2D*");
        assertCursor(2, 4);
        feed("\033[20C");
        assertCursor(9, 4);
        feed("\033[2G\033[1d");
        assertCursor(1, 0);
        feed("\033[H\033[99;99H");
        assertCursor(9, 4);
        feed("\0337\033[H\0338");
        assertCursor(9, 4);
    }

    @Test
    public void eraseInDisplayAndLine() {
        feed("aaaaa\r\nbbbbb\r\nccccc\r\nddddd\r\neeeee");

        feed("\033[3;3H\033[J");
        assertEquals("aaaaa\nbbbbb\ncc\n\n", screen());
        assertCursor(2, 2);

        feed("\033[2;2H\033[1J");
        assertEquals("\n  bbb\ncc\n\n", screen());

        feed("\033[2;4H\033[K");
        assertEquals("\n  b\ncc\n\n", screen());
        feed("\033[3;1H\033[2K");
        assertEquals("\n  b\n\n\n", screen());
        feed("x\033[2J");
        assertEquals("\n\n\n\n", screen());
    }

    @Test
    public void eraseBelowOnLastRowStaysOnScreen() {
        feed("\033[5;1Hlast\033[5;3H\033[J");
        assertEquals("\n\n\n\nla", screen());
    }

    @Test
    public void sgrColoursAndAttributes() {
        feed("\033[1;31mR\033[0m\033[38;5;196mI\033[48;2;10;20;30mB\033[mN");

        assertTrue(style(0, 0).isBold());
        assertEquals(1, style(0, 0).getForegroundIndex());
        assertEquals(196, style(1, 0).getForegroundIndex());
        assertFalse(style(1, 0).isBold());
        assertEquals(Integer.valueOf(Color.rgb(10, 20, 30)), style(2, 0).getBackgroundColor());
        assertEquals(196, style(2, 0).getForegroundIndex());
        assertEquals(-1, style(3, 0).getForegroundIndex());
        assertNull(style(3, 0).getBackgroundColor());

        feed("\033[38;2;1;2;3m\033[32mG\033[44m\033[K");
        assertEquals(2, style(4, 0).getForegroundIndex());
        assertNull(style(4, 0).getForegroundColor());
        // erased cells take the current background
        assertEquals(4, style(9, 0).getBackgroundIndex());
    }

    @Test
    public void unhandledSgrCodesKeepTheCurrentColour() {
        feed("\033[31mA\033[3mB\033[7mC\033[27mD");
        assertEquals(1, style(1, 0).getForegroundIndex());
        assertTrue(style(2, 0).isInverse());
        assertFalse(style(3, 0).isInverse());
        assertEquals(1, style(3, 0).getForegroundIndex());
    }

    @Test
    public void scrollRegionKeepsLinesOutsideIt() {
        feed("top\r\n1\r\n2\r\n3\r\nbottom");
        feed("\033[2;4r");
        assertCursor(0, 0);
        feed("\033[4;1H\nnew");
        assertEquals("top\n2\n3\nnew\nbottom", screen());
        assertEquals(0, emulator.getScrollOffset());

        feed("\033[2;1H\033M");
        assertEquals("top\n\n2\n3\nbottom", screen());
    }

    @Test
    public void insertAndDeleteCharactersAndLines() {
        feed("abcdef\033[1;3H\033[2@");
        assertEquals("ab  cdef\n\n\n\n", screen());
        feed("\033[3P");
        assertEquals("abdef\n\n\n\n", screen());
        feed("\033[2X");
        assertEquals("ab  f\n\n\n\n", screen());

        feed("\033[2;1Hl2\r\nl3\r\nl4\033[2;1H\033[L");
        assertEquals("ab  f\n\nl2\nl3\nl4", screen());
        feed("\033[2M");
        assertEquals("ab  f\nl3\nl4\n\n", screen());
        feed("\033[4h\033[1;1HZ\033[4l");
        assertEquals("Zab  f\nl3\nl4\n\n", screen());

        // deleting and inserting at the last row of the screen blanks that row
        feed("\033[5;1Hend\033[M");
        assertEquals("Zab  f\nl3\nl4\n\n", screen());
        feed("end\033[L");
        assertEquals("Zab  f\nl3\nl4\n\n", screen());
    }

    @Test
    public void alternateScreenRestoresNormalScreenAndCursor() {
        feed("shell$ ");
        feed("\033[?1049h\033[Hfull\033[5;1Hstatus");
        assertEquals("full\n\n\n\nstatus", screen());
        assertTrue(emulator.isAltScreen());

        feed("\033[?1049l");
        assertFalse(emulator.isAltScreen());
        assertEquals("shell$\n\n\n\n", screen());
        assertCursor(7, 0);
    }

    @Test
    public void originModeOnTheAlternateScreenHomesToItsRegion() {
        feed("\033[?1049h\033[?6h\033[3;5r");
        assertCursor(0, 2);
        feed("\033[1;1Hx\033[6n");
        assertEquals("\n\nx\n\n", screen());
        assertEquals("\033[1;2R", new String(replies.toByteArray(), StandardCharsets.US_ASCII));
    }

    @Test
    public void statusReportsReachTheListener() {
        feed("\033[2;3H\033[6n");
        assertEquals("\033[2;3R", new String(replies.toByteArray(), StandardCharsets.US_ASCII));
        replies.reset();
        feed("\033[5n\033[c");
        assertEquals("\033[0n\033[?1;2c", new String(replies.toByteArray(), StandardCharsets.US_ASCII));
    }

    @Test
    public void utf8SplitAcrossChunksTitleAndLineDrawing() {
        byte[] euro = "\u20ac".getBytes(StandardCharsets.UTF_8);
        parser.append(euro, 0, 1);
        parser.append(euro, 1, 2);
        feed("\033]0;user@host: ~\u0007\033(0qx\033(Bq");

        assertEquals("\u20ac\u2500\u2502q\n\n\n\n", screen());
        assertEquals("user@host: ~", emulator.getTitle());
    }

    @Test
    public void resizeRewrapsLongLines() {
        feed("0123456789AB\r\nx");
        emulator.resize(5, 15);
        assertEquals("0123456789AB\nx\n\n\n", screen());

        emulator.resize(5, 10);
        // the screen keeps its bottom line: the extra line pushes the first into the scrollback
        assertEquals("AB\nx\n\n\n", screen());
        assertEquals('0', emulator.getAllCells()[0][0].getChar());
        assertEquals('9', emulator.getAllCells()[0][9].getChar());
        assertCursor(1, 1);

        emulator.resize(3, 10);
        assertEquals(3, emulator.getRowCount());
        Cell[][] grid = emulator.getCellGrid();
        assertEquals(3, grid.length);
        assertEquals('x', grid[emulator.getCursorRow()][0].getChar());
    }

    @Test
    public void narrowingKeepsTheTextOfTheBottomLine() {
        feed("1\r\n2\r\n3\r\n4\r\nabcdefgh");
        emulator.resize(5, 5);
        assertEquals("2\n3\n4\nabcde\nfgh", screen());
    }
}

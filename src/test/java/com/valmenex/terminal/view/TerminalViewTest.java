package com.valmenex.terminal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.server.auditor.ssh.client.ssh.terminal.TerminalCopyPasteHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import core.terminal.engine.transport.api.base.SessionTransport;
import core.terminal.engine.transport.api.base.TransportLogger;
import core.terminal.engine.transport.api.types.OsType;
import core.terminal.engine.transport.api.types.TransportType;
import core.terminal.engine.transport.api.types.TerminalSessionType;
import terminal.emulator.core.completion.AutoCompleter;
import terminal.emulator.core.completion.CompletionItem;
import terminal.emulator.core.completion.CursorPosition;
import terminal.emulator.core.session.TerminalSession;

/** A terminal session shown in a TerminalView: output drawn, typing sent, size, copy and paste. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalViewTest {

    /** The remote end: records what the terminal sends and can push output to it. */
    private static class RecordingTransport extends SessionTransport {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        OutputStream output;
        boolean shellOpen = true;
        int columns;
        int rows;

        RecordingTransport() {
            super(TransportType.SSH);
        }

        void receive(String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            output.write(bytes, 0, bytes.length);
        }

        String takeSent() {
            String text = new String(sent.toByteArray(), StandardCharsets.UTF_8);
            sent.reset();
            return text;
        }

        @Override public void connect() { }
        @Override public void disconnect() { }
        @Override public void dispose() { }
        @Override public TransportLogger getLogger() { return new TransportLogger(); }
        @Override public OsType getOSType() { return OsType.Linux; }
        @Override public List<String> getHistoryCommands() { return Collections.emptyList(); }
        @Override public boolean isConnected() { return true; }
        @Override protected void onTerminalSessionTypeUpdate(TerminalSessionType sessionType) { }

        @Override
        protected boolean resizeImpl(int columns, int rows, int widthPixels, int heightPixels) {
            if (!shellOpen) {
                return false;
            }
            this.columns = columns;
            this.rows = rows;
            return true;
        }

        @Override public void setOutputStream(OutputStream outputStream) { output = outputStream; }
        @Override public void write(byte[] data) { sent.write(data, 0, data.length); }
    }

    private Activity activity;
    private RecordingTransport transport;
    private TerminalSession session;
    private TerminalView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        transport = new RecordingTransport();
        session = new TerminalSession(transport, 80, 24);
        view = new TerminalView(activity);
        activity.setContentView(view);
        view.setTerminalSession(session);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
    }

    private String screen() {
        return session.getTerminal().getScreen().toString();
    }

    private void touch(int action, int column, int row) {
        float x = (column + 0.5f) * view.getRenderSettings().getCellWidth();
        float y = (row + 0.5f) * view.getRenderSettings().getCellHeight();
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void viewSizeSetsTerminalSizeOnBothEnds() {
        int columns = (int) (800 / view.getRenderSettings().getCellWidth());
        int rows = 600 / view.getRenderSettings().getCellHeight();

        assertEquals(columns, session.getTerminal().getColumnCount());
        assertEquals(rows, session.getTerminal().getRowCount());
        assertEquals(columns, transport.columns);
        assertEquals(rows, transport.rows);
    }

    @Test
    public void sizeSetBeforeTheShellOpensReachesItWithTheFirstOutput() throws IOException {
        RecordingTransport later = new RecordingTransport();
        later.shellOpen = false;
        TerminalSession laterSession = new TerminalSession(later, 80, 24);
        view.setTerminalSession(laterSession);
        assertEquals(0, later.columns);

        later.shellOpen = true;
        later.receive("$ ");
        assertEquals(laterSession.getTerminal().getColumnCount(), later.columns);
        assertEquals(laterSession.getTerminal().getRowCount(), later.rows);
    }

    @Test
    public void remoteOutputIsShownAndRepliesGoBack() throws IOException {
        transport.receive("user@host:~$ \033[1;34mdir\033[0m\r\n\033[6n");

        assertTrue(screen().startsWith("user@host:~$ dir\n"));
        assertEquals(4, session.getTerminal().getCellGrid()[0][13].getStyle().getForegroundIndex());
        assertEquals("\033[2;1R", transport.takeSent());

        // the screen draws in the scheme's colours, also scrolled back and with a selection
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(800, 600,
                android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        assertEquals(android.graphics.Color.BLACK, bitmap.getPixel(799, 599));
        for (int i = 0; i < 100; i++) {
            transport.receive("line " + i + "\r\n");
        }
        session.getTerminal().scrollBuffer(-10);
        view.setCopyMode(true);
        view.select(0, 0, 200, 5);
        view.draw(new android.graphics.Canvas(bitmap));
    }

    @Test
    public void snippetExitStatusIsTakenFromTheOutput() throws IOException {
        assertEquals(-1, session.getExitStatus());
        transport.receive("done\r\n\033]SEC;3\007$ ");

        assertEquals(3, session.getExitStatus());
        assertTrue(screen().startsWith("done\n$\n"));
    }

    @Test
    public void typedCommandIsOfferedCompletionsAtTheCursor() throws IOException {
        final List<CursorPosition> shown = new ArrayList<>();
        final int[] cleared = {0};
        session.getAutoCompleter().setProvider(query -> Collections.singletonList(
                new CompletionItem("git status", 7L, false, 0)));
        session.getAutoCompleter().setListener(new AutoCompleter.Listener() {
            @Override
            public void onCompletionCleared() {
                cleared[0]++;
            }

            @Override
            public void onCompletionChanged(CursorPosition position) {
                shown.add(position);
            }
        });
        transport.receive("$ ");

        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        connection.commitText("gix", 1);
        connection.deleteSurroundingText(1, 0);
        CursorPosition last = shown.get(shown.size() - 1);
        assertEquals("gi", last.getQuery());
        assertEquals("git status", last.getItems().get(0).toString());

        transport.receive("gi");
        session.getCompletionRenderer().setCursorPos(last);
        assertEquals(4, last.getOffset());

        connection.commitText("\n", 1);
        assertEquals(1, cleared[0]);
    }

    @Test
    public void typingReachesTheSession() throws IOException {
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        connection.commitText("ls -l\n", 1);
        assertEquals("ls -l\r", transport.takeSent());

        view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view.onKeyDown(KeyEvent.KEYCODE_C, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        assertEquals("\u007f\u0003", transport.takeSent());

        // full-screen programs switch the arrows to application mode
        transport.receive("\033[?1h");
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("\033OA", transport.takeSent());
    }

    @Test
    public void copySelectionAndPasteThroughTheCopyPasteHandler() throws IOException {
        transport.receive("first line\r\nsecond line");
        TerminalCopyPasteHandler handler = new TerminalCopyPasteHandler(activity, view);
        view.setSelectionActionListener(handler);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        view.setCopyMode(true);
        touch(MotionEvent.ACTION_DOWN, 6, 0);
        touch(MotionEvent.ACTION_MOVE, 3, 1);
        touch(MotionEvent.ACTION_UP, 5, 1);
        assertEquals("line\nsecond", view.getSelectedText());

        assertTrue(view.performSelectionAction(1));
        ShadowLooper.idleMainLooper();
        assertEquals("line\nsecond", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(view.isCopyMode());

        clipboard.setPrimaryClip(ClipData.newPlainText(null, "echo pasted"));
        view.setCopyMode(true);
        assertTrue(view.performSelectionAction(2));
        assertEquals("echo pasted", transport.takeSent());
        assertFalse(view.isCopyMode());
    }
}

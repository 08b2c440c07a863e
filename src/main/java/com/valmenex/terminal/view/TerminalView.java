package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.selection.actions.SelectionActionListener;

import terminal.emulator.TerminalCallback;
import terminal.emulator.TerminalEmulator;
import terminal.emulator.core.Key;
import terminal.emulator.core.KeyCodes;
import terminal.emulator.core.session.TerminalSession;
import terminal.engine.core.buffer.Cell;
import terminal.engine.core.buffer.CellAttributes;
import terminal.engine.core.render.RenderSettings;

/**
 * Shows a {@link TerminalSession}'s screen and sends it what the user types. The view's size sets
 * the terminal's rows and columns. A drag scrolls through the scrollback; in copy mode a drag
 * selects text instead, and the selection actions (copy, paste, web search) go to the
 * {@link SelectionActionListener}.
 */
public class TerminalView extends View {

    private static final int MENU_COPY = 1;
    private static final int MENU_PASTE = 2;
    private static final int MENU_GOOGLE = 3;
    private static final int MENU_SERVER_FAULT = 4;

    private TerminalSession terminalSession;
    private RenderSettings renderSettings;
    private boolean copyMode;
    private SelectionActionListener selectionActionListener;
    private Runnable bellListener;
    private ActionMode actionMode;
    private final GestureDetector gestureDetector;
    private final Paint selectionPaint = new Paint();
    private float scrollRemainder;

    // selection ends, as (absolute line, column); -1 when nothing is selected
    private int selectionStartLine = -1;
    private int selectionStartColumn;
    private int selectionEndLine = -1;
    private int selectionEndColumn;

    private final TerminalCallback terminalCallback = new TerminalCallback() {
        @Override
        public void onBell() {
            Runnable listener = bellListener;
            if (listener != null) {
                post(listener);
            }
        }

        @Override
        public void onUpdate() {
            postInvalidate();
        }
    };

    public TerminalView(Context context) {
        this(context, null);
    }

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        selectionPaint.setColor(0x664a90d9);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics());
        renderSettings = new RenderSettings(textSize, Typeface.MONOSPACE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(TerminalView.this, 0);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollByPixels(distanceY);
                return true;
            }
        });
    }

    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    public void setTerminalSession(TerminalSession session) {
        this.terminalSession = session;
        if (session != null) {
            session.setCallback(terminalCallback);
            session.getTerminal().setRenderSettings(renderSettings);
            updateSize(getWidth(), getHeight());
        }
        invalidate();
    }

    public void setSelectionActionListener(SelectionActionListener listener) {
        this.selectionActionListener = listener;
    }

    public void setBellListener(Runnable bellListener) {
        this.bellListener = bellListener;
    }

    public RenderSettings getRenderSettings() {
        return renderSettings;
    }

    public void setTextSize(float textSizePx, Typeface typeface) {
        renderSettings = new RenderSettings(textSizePx, typeface);
        if (terminalSession != null) {
            terminalSession.getTerminal().setRenderSettings(renderSettings);
            updateSize(getWidth(), getHeight());
        }
        invalidate();
    }

    public boolean isCopyMode() {
        return copyMode;
    }

    /** Leaving copy mode drops the selection and its action bar. */
    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
        if (!copyMode) {
            selectionStartLine = -1;
            selectionEndLine = -1;
            if (actionMode != null) {
                ActionMode mode = actionMode;
                actionMode = null;
                mode.finish();
            }
        }
        invalidate();
    }

    /** Sends text as if typed. */
    public void sendText(String text) {
        if (terminalSession != null && text != null && !text.isEmpty()) {
            terminalSession.sendInput(text);
        }
    }

    private void sendKey(Key key) {
        if (terminalSession != null) {
            terminalSession.sendChars(KeyCodes.toChars(key, terminalSession.getTerminal().isApplicationCursorKeys()));
        }
    }

    // ---- size and drawing ----

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize(w, h);
    }

    private void updateSize(int width, int height) {
        if (terminalSession == null || width <= 0 || height <= 0) {
            return;
        }
        int columns = Math.max(1, (int) (width / renderSettings.getCellWidth()));
        int rows = Math.max(1, height / renderSettings.getCellHeight());
        terminalSession.resize(columns, rows, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (terminalSession == null) {
            return;
        }
        TerminalEmulator emulator = terminalSession.getTerminal();
        emulator.draw(canvas, getHeight(), getHeight());
        emulator.drawOverlay(canvas, 0, 0);
        drawSelection(canvas, emulator);
    }

    private void drawSelection(Canvas canvas, TerminalEmulator emulator) {
        if (selectionStartLine < 0) {
            return;
        }
        int[] range = orderedSelection();
        int viewTop = emulator.getScrollStart();
        float cellWidth = renderSettings.getCellWidth();
        int cellHeight = renderSettings.getCellHeight();
        int columns = emulator.getColumnCount();
        for (int line = range[0]; line <= range[2]; line++) {
            int row = line - viewTop;
            if (row < 0 || row >= emulator.getRowCount()) {
                continue;
            }
            int from = line == range[0] ? range[1] : 0;
            int to = line == range[2] ? range[3] : columns - 1;
            canvas.drawRect(from * cellWidth, row * cellHeight, (to + 1) * cellWidth,
                    (row + 1) * cellHeight, selectionPaint);
        }
    }

    // ---- touch: scrolling and selection ----

    private void scrollByPixels(float distanceY) {
        if (terminalSession == null) {
            return;
        }
        scrollRemainder += distanceY;
        int lines = (int) (scrollRemainder / renderSettings.getCellHeight());
        if (lines != 0) {
            scrollRemainder -= lines * renderSettings.getCellHeight();
            terminalSession.getTerminal().scrollBuffer(lines);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!copyMode || terminalSession == null) {
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        }
        TerminalEmulator emulator = terminalSession.getTerminal();
        int column = Math.min(emulator.getColumnCount() - 1,
                Math.max(0, (int) (event.getX() / renderSettings.getCellWidth())));
        int row = Math.min(emulator.getRowCount() - 1,
                Math.max(0, (int) (event.getY() / renderSettings.getCellHeight())));
        int line = emulator.getScrollStart() + row;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectionStartLine = line;
                selectionStartColumn = column;
                selectionEndLine = line;
                selectionEndColumn = column;
                break;
            case MotionEvent.ACTION_MOVE:
                selectionEndLine = line;
                selectionEndColumn = column;
                break;
            case MotionEvent.ACTION_UP:
                selectionEndLine = line;
                selectionEndColumn = column;
                showSelectionActions();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private int[] orderedSelection() {
        boolean forward = selectionStartLine < selectionEndLine
                || (selectionStartLine == selectionEndLine && selectionStartColumn <= selectionEndColumn);
        return forward
                ? new int[]{selectionStartLine, selectionStartColumn, selectionEndLine, selectionEndColumn}
                : new int[]{selectionEndLine, selectionEndColumn, selectionStartLine, selectionStartColumn};
    }

    /** Selects from (startLine, startColumn) to (endLine, endColumn), both ends included; lines count from the oldest scrollback line. */
    public void select(int startLine, int startColumn, int endLine, int endColumn) {
        selectionStartLine = startLine;
        selectionStartColumn = startColumn;
        selectionEndLine = endLine;
        selectionEndColumn = endColumn;
        invalidate();
    }

    /** The selected text; lines end with a line break unless the next one continues them. */
    public String getSelectedText() {
        if (terminalSession == null || selectionStartLine < 0) {
            return "";
        }
        int[] range = orderedSelection();
        Cell[][] lines = terminalSession.getTerminal().getAllCells();
        StringBuilder text = new StringBuilder();
        for (int line = range[0]; line <= range[2] && line < lines.length; line++) {
            Cell[] cells = lines[line];
            int from = line == range[0] ? range[1] : 0;
            int to = line == range[2] ? range[3] : cells.length - 1;
            StringBuilder part = new StringBuilder();
            for (int c = from; c <= to && c < cells.length; c++) {
                part.append(CellAttributes.getDisplayChar(cells[c]));
            }
            boolean continued = line < range[2] && line + 1 < lines.length
                    && CellAttributes.isWrapped(lines[line + 1][0]);
            if (continued) {
                text.append(part);
            } else {
                int end = part.length();
                while (end > 0 && part.charAt(end - 1) == ' ') {
                    end--;
                }
                text.append(part, 0, end);
                if (line < range[2]) {
                    text.append('\n');
                }
            }
        }
        return text.toString();
    }

    private void showSelectionActions() {
        if (actionMode != null) {
            actionMode.invalidate();
            return;
        }
        actionMode = startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, MENU_COPY, 0, android.R.string.copy);
                menu.add(Menu.NONE, MENU_PASTE, 1, android.R.string.paste);
                menu.add(Menu.NONE, MENU_GOOGLE, 2, R.string.terminal_search_google);
                menu.add(Menu.NONE, MENU_SERVER_FAULT, 3, R.string.terminal_search_serverfault);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return performSelectionAction(item.getItemId());
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (actionMode != null) {
                    actionMode = null;
                    setCopyMode(false);
                }
            }
        });
    }

    /** Runs a selection action by its menu id (1 copy, 2 paste, 3 Google, 4 ServerFault). */
    public boolean performSelectionAction(int action) {
        SelectionActionListener listener = selectionActionListener;
        if (listener == null) {
            return false;
        }
        String text = getSelectedText();
        switch (action) {
            case MENU_COPY:
                listener.copySelection(text.length(), text);
                return true;
            case MENU_PASTE:
                listener.pasteFromClipboard();
                return true;
            case MENU_GOOGLE:
                listener.searchGoogle(text.length(), text);
                return true;
            case MENU_SERVER_FAULT:
                listener.searchServerFault(text.length(), text);
                return true;
            default:
                return false;
        }
    }

    // ---- keyboard ----

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                sendText(text.toString().replace('\n', '\r'));
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                for (int i = 0; i < beforeLength; i++) {
                    sendKey(Key.Key_BackSpace);
                }
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (terminalSession == null) {
            return super.onKeyDown(keyCode, event);
        }
        Key key = toKey(keyCode);
        if (key != null) {
            if (event.isAltPressed()) {
                terminalSession.sendChars(new char[]{0x1b});
            }
            sendKey(key);
            return true;
        }
        int unicode = event.getUnicodeChar(event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
        if (unicode == 0 || (unicode & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            return super.onKeyDown(keyCode, event);
        }
        char c = (char) unicode;
        if (event.isCtrlPressed()) {
            if (c >= 'a' && c <= 'z') {
                c = (char) (c - 'a' + 1);
            } else if (c >= '@' && c <= '_') {
                c = (char) (c - '@');
            } else if (c == ' ') {
                c = 0;
            }
        }
        if (event.isAltPressed()) {
            terminalSession.sendChars(new char[]{0x1b, c});
        } else {
            terminalSession.sendChars(new char[]{c});
        }
        return true;
    }

    // text an input method sends as one event (composed text, in a view that is no full editor)
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null) {
            sendText(event.getCharacters());
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    private static Key toKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                return Key.Key_BackSpace;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return Key.Key_Delete;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return Key.Key_Enter;
            case KeyEvent.KEYCODE_TAB:
                return Key.Key_Tab;
            case KeyEvent.KEYCODE_ESCAPE:
                return Key.Key_Escape;
            case KeyEvent.KEYCODE_DPAD_UP:
                return Key.Key_Up;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return Key.Key_Down;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return Key.Key_Left;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return Key.Key_Right;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return Key.Key_Home;
            case KeyEvent.KEYCODE_MOVE_END:
                return Key.Key_End;
            case KeyEvent.KEYCODE_INSERT:
                return Key.Key_Insert;
            case KeyEvent.KEYCODE_PAGE_UP:
                return Key.Key_PageUp;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return Key.Key_PageDown;
            default:
                if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
                    return Key.values()[Key.Key_F1.ordinal() + keyCode - KeyEvent.KEYCODE_F1];
                }
                return null;
        }
    }
}

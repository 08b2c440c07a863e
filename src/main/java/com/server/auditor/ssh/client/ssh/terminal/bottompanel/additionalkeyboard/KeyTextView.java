package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** One key of the extra keys row (and of the shortcut editor): a label or an icon, with a state. */
public class KeyTextView extends AppCompatTextView {

    public enum State {
        /** Not pressed, not chosen. */
        Initial,
        /** Chosen (a modifier held, or a key picked for a shortcut). */
        Selected
    }

    private State state = State.Initial;

    public KeyTextView(Context context) {
        super(context);
    }

    public KeyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        setSelected(state == State.Selected);
        refreshDrawableState();
    }
}

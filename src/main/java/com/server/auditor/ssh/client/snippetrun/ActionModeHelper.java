/*
 * Holds the support action mode started from an activity. The field stays non-null from the start
 * until onActionModeFinished clears it.
 */
package com.server.auditor.ssh.client.snippetrun;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

/**
 * The selection mode of a connections list.
 */
class ActionModeHelper {
    private ActionMode actionMode;

    boolean isActionModeStarted() {
        return actionMode != null;
    }

    void startActionMode(AppCompatActivity activity, ActionMode.Callback callback) {
        actionMode = activity.startSupportActionMode(callback);
    }

    ActionMode getActionMode() {
        return actionMode;
    }

    void finishActionMode() {
        if (actionMode != null) {
            // Only asks the mode to end; the field is cleared later, when the callback calls
            // onActionModeFinished.
            actionMode.finish();
        }
    }

    void onActionModeFinished() {
        actionMode = null;
    }
}

/*
 * Runs the snippets section inside the main screen and goes through one snippet's life: add, edit,
 * delete. Each step acts on an AlertDialog taken from ShadowDialog, runs idle(), and then checks
 * the snippet adapter's database rows that are not deleted, the RecyclerView's item count and the
 * empty-state view. row() forces a layout so that list children exist to read and click.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The snippets section in the main screen: a snippet is added with the floating button, an empty
 * script is refused, a tap edits it and a long press deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SnippetsListFragmentTest {

    /**
     * Robolectric does not lay out the RecyclerView here, so it is measured and laid out at an
     * exact 1000 by 2000 size to make it create child views; index counts the children that layout
     * produced.
     */
    private static TextView row(RecyclerView list, int index, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(index).findViewById(id);
    }

    @Test
    public void addEditAndDeleteSnippet() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen(new SnippetsListFragment())) {
            SshNavigationDrawerActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.snippets_list);
            // With no snippets, the empty-state view is shown.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.snippets_empty).getVisibility());

            // New snippet from the floating button; saving with an empty script is refused.
            FloatingActionButton fab = activity.findViewById(R.id.floating_action_button);
            fab.performClick();
            AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) editor.findViewById(R.id.snippet_title_field)).setText("greet");
            // Saving with a title but no script must be refused: the editor stays open, the script
            // field gets an error, and nothing is written.
            editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(true, editor.isShowing());
            EditText script = editor.findViewById(R.id.snippet_script_field);
            assertNotNull(script.getError());
            assertEquals(0, App.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted().size());

            script.setText("echo hi");
            editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // With a script the same button saves and closes the editor, stores the expression,
            // adds one list item and hides the empty view.
            assertEquals(false, editor.isShowing());
            List<SnippetDBModel> saved = App.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted();
            assertEquals(1, saved.size());
            assertEquals("echo hi", saved.get(0).getExpression());
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("greet", row(list, 0, R.id.snippet_title).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.snippets_empty).getVisibility());

            // A tap edits the snippet in place.
            row(list, 0, R.id.snippet_title);
            list.getChildAt(0).performClick();
            // The tap opens a new editor already filled with the saved script, so the dialog is
            // fetched again.
            editor = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("echo hi", ((EditText) editor.findViewById(R.id.snippet_script_field)).getText().toString());
            ((EditText) editor.findViewById(R.id.snippet_script_field)).setText("echo hello");
            editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            saved = App.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted();
            // Still one row after the edit, so the edit changed the snippet rather than adding
            // one.
            assertEquals(1, saved.size());
            assertEquals("echo hello", saved.get(0).getExpression());
            assertEquals("echo hello", row(list, 0, R.id.snippet_script).getText().toString());

            // A long press asks, then deletes.
            list.getChildAt(0).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // After the delete, the database, the list and the empty view are all back to their
            // starting state.
            assertEquals(0, App.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted().size());
            assertEquals(0, list.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.snippets_empty).getVisibility());
        }
    }
}

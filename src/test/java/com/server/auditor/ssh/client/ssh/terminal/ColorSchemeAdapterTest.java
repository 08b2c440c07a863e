/*
 * Drives the main screen through creating a host. It opens the new-host editor, sets a hostname
 * and opens the colour-scheme picker dialog. It checks that only the row matching the current
 * scheme shows its marker, picks "monokai" and saves. Saving finishes off the main looper, so the
 * test alternates idling the looper and sleeping until a host exists or ten seconds pass. It then
 * reads the scheme from the SSH config that the saved host points to.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The host editor's colour-scheme row lists the schemes; the one picked is saved in the host's SSH config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class ColorSchemeAdapterTest {

    @Test
    public void schemePickedInTheHostEditorIsSavedInItsSshConfig() throws InterruptedException {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            idle();
            activity.findViewById(R.id.fab_new_host).performClick();
            idle();
            ((EditText) activity.findViewById(R.id.hostname_edit_text)).setText("colors.example.org");
            TextView value = activity.findViewById(R.id.ssh_color_scheme_value);
            assertEquals("default", value.getText().toString());

            activity.findViewById(R.id.ssh_color_scheme_layout).performClick();
            idle();
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Stays -1 when no row reads "monokai", so the test fails at or after the click below.
            int monokai = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are built straight from the adapter with no convertView, so each one is
                // inflated fresh and read without laying out the list.
                View row = list.getAdapter().getView(i, null, list);
                String name = ((TextView) row.findViewById(R.id.text)).getText().toString();
                if ("monokai".equals(name)) {
                    monokai = i;
                }
                // The host's current scheme (none yet: the default) is the one marked.
                assertEquals("default".equals(name), row.findViewById(R.id.selected_layout).getVisibility() == View.VISIBLE);
            }
            // The clicked view is null, and both the position and the id are the row index.
            list.performItemClick(null, monokai, monokai);
            idle();
            assertEquals("monokai", value.getText().toString());

            shadowOf(activity).clickMenuItem(R.id.save);
            // The deadline is ten seconds from now, and the loop ends early once any non-deleted
            // host exists.
            long end = System.currentTimeMillis() + 10000;
            while (App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().isEmpty()
                    && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(10);
            }
            List<HostDBModel> saved = App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted();
            // Exactly one host must exist, so a duplicate save or a host left from elsewhere fails
            // here.
            assertEquals(1, saved.size());
            // The host row holds only the local id of its SSH config, and the scheme is read
            // through that id from the SSH config adapter.
            assertEquals("monokai", App.getInstance().getSshConfigDBAdapter()
                    .getItemByLocalId(saved.get(0).getSshConfigId()).getColorScheme());
        }
    }
}

package com.server.auditor.ssh.client.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main screen's add menu opens the host and group editors; Save stores what was typed and the
 * list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class HostEditorFragmentTest {

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static List<String> rows(SshNavigationDrawerActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView recyclerView = activity.findViewById(R.id.hosts_list_view);
        if (recyclerView == null) {
            return rows;
        }
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            rows.add(((TextView) recyclerView.getChildAt(i).findViewById(R.id.header_text)).getText().toString());
        }
        return rows;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void newHostIsSavedInTheOpenGroupAndListed() {
        GroupDBModel prod = new GroupDBModel("Prod", null, null, null);
        new GroupSaveCallback(null, null, App.getInstance().getSyncServiceHelper()).onGroupAdded(prod);

        try (ActivityController<SshNavigationDrawerActivity> controller =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).contains("Prod"));
            rows(activity);
            ((RecyclerView) activity.findViewById(R.id.hosts_list_view)).getChildAt(1)
                    .findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> rows(activity).isEmpty());

            activity.findViewById(R.id.fab_new_host).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();

            // An empty hostname is refused: nothing is stored, the editor stays.
            type(editor, R.id.alias_edit_text, "web");
            shadowOf(activity).clickMenuItem(R.id.save);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().isEmpty());
            assertNotNull(activity.findViewById(R.id.hostname_edit_text));

            type(editor, R.id.hostname_edit_text, "web.example.org");
            View ssh = activity.findViewById(R.id.expandable_ssh);
            type(ssh, R.id.ssh_port_edit_text, "2222");
            type(ssh, R.id.ssh_username_edit_text, "deploy");
            ((TextInputLayout) ssh.findViewById(R.id.text_input_layout_pass)).getEditText().setText("s3cret");
            shadowOf(activity).clickMenuItem(R.id.save);

            waitFor(() -> rows(activity).contains("web"));
            List<HostDBModel> saved = App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted();
            assertEquals(1, saved.size());
            assertEquals(Long.valueOf(prod.getIdInDatabase()), saved.get(0).getGroupId());
            Host host = App.getInstance().getHostDBAdapter().getApplicationModel(saved.get(0).getIdInDatabase());
            assertEquals("web.example.org", host.getHost());
            assertEquals(Integer.valueOf(2222), host.getSshProperties().getPort());
            assertEquals("deploy", host.getSshProperties().getUser());
            assertEquals("s3cret", host.getSshProperties().getPassword());
        }
    }

    @Test
    public void newGroupIsSavedAndListed() {
        try (ActivityController<SshNavigationDrawerActivity> controller =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup()) {
            SshNavigationDrawerActivity activity = controller.get();
            shadowOf(Looper.getMainLooper()).idle();

            activity.findViewById(R.id.fab_new_group).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            type(activity.findViewById(R.id.expandable_ssh).getRootView(), R.id.alias_edit_text, "Staging");
            shadowOf(activity).clickMenuItem(R.id.save);

            waitFor(() -> rows(activity).contains("Staging"));
            List<GroupDBModel> groups = App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
            assertEquals(1, groups.size());
            assertEquals("Staging", groups.get(0).getTitle());
        }
    }
}

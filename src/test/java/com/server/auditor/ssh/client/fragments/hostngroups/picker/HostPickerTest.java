/*
 * Checks HostPicker as a form embeds it. FormFragment builds the picker in onCreate, giving it the
 * content frame to open the chooser in and a callback that stores the chosen host. In onCreateView
 * it attaches the picker's row to its own root view. The test shows the form on the main screen
 * and taps the row. It then opens the group, because the host sits in that group, and taps the
 * host. Finally it checks the callback's host, isHostSelected and the row text.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.row;
import static testsupport.Hosts.saveGroup;
import static testsupport.Hosts.saveHost;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A form's host row (as the port-forwarding rule editor uses it): a tap opens the hosts list as a
 * chooser, groups open in it, and the tapped host comes back to the form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class HostPickerTest {

    /**
     * Fragments must be public static classes with a no-argument constructor, so the fragment
     * manager can recreate them.
     */
    public static class FormFragment extends Fragment {
        HostPicker picker;
        Host picked;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The picker is built here, before onCreateView, which attaches it; the callback
            // writes to picked, which the test reads afterwards.
            picker = new HostPicker(requireActivity(), getParentFragmentManager(), R.id.content_frame,
                    GroupsFragment.Type.PortForwarding, host -> picked = host);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(requireContext());
            // Puts the picker's row into the root, which is how the test finds host_picker_text in
            // the activity.
            picker.attachTo(root);
            return root;
        }
    }

    @Test
    public void theHostTappedInTheChooserComesBackToTheForm() {
        GroupDBModel prod = saveGroup("Prod");
        long webId = saveHost(new Host("web1.test", "web1", new SshProperties(), null, null, prod, false));

        FormFragment form = new FormFragment();
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen(form)) {
            SshNavigationDrawerActivity activity = controller.get();
            TextView hostRow = activity.findViewById(R.id.host_picker_text);
            // Before any pick, the row shows its placeholder and no host counts as selected.
            assertEquals("Select host", hostRow.getText().toString());
            assertFalse(form.picker.isHostSelected());

            hostRow.performClick();
            waitFor(() -> row(activity, "Prod") != null);
            // web1 is in group Prod, so its row only shows once the group is opened in the
            // chooser.
            row(activity, "Prod").findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> row(activity, "web1") != null);
            row(activity, "web1").findViewById(R.id.clickable_layout).performClick();
            // Lets the callback and the row update queued by the tap run.
            idle();

            // The returned host is matched by database id to the saved one.
            assertEquals(webId, form.picked.getId());
            assertTrue(form.picker.isHostSelected());
            assertEquals("web1", ((TextView) activity.findViewById(R.id.host_picker_text)).getText().toString());
        }
    }
}

package com.server.auditor.ssh.client.portforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.row;
import static testsupport.Hosts.saveHost;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The rule editor, opened from the port forwarding section: its help picture opens; a rule
 * without a host, with a port past 65535 or without a destination host is refused; a complete
 * local rule is saved and listed; tapping it opens it again, and changed to a dynamic rule it is
 * stored as one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class PortForwardingRuleFragmentTest {

    /**
     * Sets text on an EditText found by id in the whole activity, so the editor's fields are
     * reached without going through the fragment.
     */
    private static void type(SshNavigationDrawerActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the not-deleted rules straight from the database adapter, so each assertion sees what
     * save stored rather than what the list shows.
     */
    private static List<RuleDBModel> rules() {
        return App.getInstance().getRuleDBAdapter().getItemListWhichNotDeleted();
    }

    @Test
    public void ruleIsValidatedSavedAndEdited() {
        // saveHost returns the new host's id, compared later with the saved rule's host id.
        long hostId = saveHost(new Host("127.0.0.1", "lab", new SshProperties(), null, null, null, false));

        // The main screen opens with the rules fragment in it, and try-with-resources closes the
        // controller at the end.
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen(new PortForwardingRulesFragment())) {
            SshNavigationDrawerActivity activity = controller.get();
            activity.findViewById(R.id.floating_action_button).performClick();
            idle();
            // The local port field being present shows the editor has opened.
            assertNotNull(activity.findViewById(R.id.editForLPort));
            // "About" slides the rule type's help picture open.
            assertEquals(View.GONE, activity.findViewById(R.id.pf_help_image_view).getVisibility());
            activity.findViewById(R.id.pf_rule_type_about).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pf_help_image_view).getVisibility());

            // No host chosen: refused with a toast.
            type(activity, R.id.editForLPort, "8022");
            type(activity, R.id.editForHost, "10.0.0.5");
            type(activity, R.id.editForRPort, "22");
            // Save is an options menu item, clicked through the shadow as a toolbar tap would.
            shadowOf(activity).clickMenuItem(R.id.save);
            assertEquals(activity.getString(R.string.toast_incorrect_chosen_host), ShadowToast.getTextOfLatestToast());
            // The toast comes with no stored rule, so the refusal happened before anything was
            // written.
            assertTrue(rules().isEmpty());

            activity.findViewById(R.id.host_picker_text).performClick();
            // The test waits until row finds the lab header in the host list before clicking that
            // row's clickable layout.
            waitFor(() -> row(activity.findViewById(R.id.hosts_list_view), R.id.header_text, "lab") != null);
            row(activity.findViewById(R.id.hosts_list_view), R.id.header_text, "lab")
                    .findViewById(R.id.clickable_layout).performClick();
            // Once the pick is made the editor is back, and the picker shows the chosen host's
            // label.
            waitFor(() -> activity.findViewById(R.id.editForLPort) != null);
            assertEquals("lab", ((TextView) activity.findViewById(R.id.host_picker_text)).getText().toString());

            // A port past 65535 is refused on its field.
            type(activity, R.id.editForLPort, "70000");
            shadowOf(activity).clickMenuItem(R.id.save);
            assertEquals(activity.getString(R.string.error_incorrect_port),
                    ((EditText) activity.findViewById(R.id.editForLPort)).getError().toString());
            assertTrue(rules().isEmpty());

            // A local rule needs its destination host.
            type(activity, R.id.editForLPort, "8022");
            // With the destination cleared, the host field reports that it is required.
            type(activity, R.id.editForHost, "");
            shadowOf(activity).clickMenuItem(R.id.save);
            assertEquals(activity.getString(R.string.required_field),
                    ((EditText) activity.findViewById(R.id.editForHost)).getError().toString());
            assertTrue(rules().isEmpty());

            type(activity, R.id.editForHost, "10.0.0.5");
            type(activity, R.id.editForLabel, "db");
            shadowOf(activity).clickMenuItem(R.id.save);
            // Saving returns to the list, so waiting for the "db" row also waits for the save to
            // finish.
            waitFor(() -> row(activity.findViewById(R.id.pf_rules_list), R.id.pf_rule_title, "db") != null);
            assertEquals(1, rules().size());
            // The single stored rule carries each typed value plus the picked host's id; ports
            // come back as Integer objects, hence Integer.valueOf in the comparisons.
            RuleDBModel saved = rules().get(0);
            assertEquals("Local Rule", saved.getType());
            assertEquals(Long.valueOf(hostId), saved.getHostId());
            assertEquals(Integer.valueOf(8022), saved.getLocalPort());
            assertEquals("10.0.0.5", saved.getHost());
            assertEquals(Integer.valueOf(22), saved.getRemotePort());
            assertEquals("127.0.0.1", saved.getBoundAddress());

            // Opened again, the rule becomes a dynamic one: no destination asked, stored as dynamic.
            row(activity.findViewById(R.id.pf_rules_list), R.id.pf_rule_title, "db").performClick();
            idle();
            assertEquals("8022", ((EditText) activity.findViewById(R.id.editForLPort)).getText().toString());
            activity.findViewById(R.id.rule_type_layout).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            // The shadow's listener is invoked with the dynamic item to pick it from the popup.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.dynamic_rule_type));
            idle();
            assertEquals("Dynamic Rule", ((TextView) activity.findViewById(R.id.rule_type_value)).getText().toString());
            // A dynamic rule hides the destination host input.
            assertEquals(View.GONE, activity.findViewById(R.id.hostname_input_layout).getVisibility());
            type(activity, R.id.editForLPort, "1080");
            shadowOf(activity).clickMenuItem(R.id.save);
            waitFor(() -> activity.findViewById(R.id.pf_rules_list) != null);
            // Still one rule after the second save, now dynamic on port 1080, so the edit replaced
            // the stored rule instead of adding one.
            assertEquals(1, rules().size());
            assertEquals("Dynamic Rule", rules().get(0).getType());
            assertEquals(Integer.valueOf(1080), rules().get(0).getLocalPort());
            // The editor is gone once saving returns to the list.
            assertNull(activity.findViewById(R.id.editForLPort));
        }
    }
}

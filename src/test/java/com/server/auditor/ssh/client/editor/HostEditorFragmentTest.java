package com.server.auditor.ssh.client.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.layOut;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.saveGroup;
import static testsupport.Hosts.saveHost;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main screen's add menu opens the host and group editors; Save stores what was typed and the
 * list shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class HostEditorFragmentTest {

    private static List<String> rows(SshNavigationDrawerActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = layOut(activity.findViewById(R.id.hosts_list_view));
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.header_text)).getText().toString());
        }
        return rows;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void newHostIsSavedInTheOpenGroupAndListed() {
        GroupDBModel prod = saveGroup("Prod");

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).contains("Prod"));
            rows(activity);
            ((RecyclerView) activity.findViewById(R.id.hosts_list_view)).getChildAt(1)
                    .findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> rows(activity).isEmpty());

            activity.findViewById(R.id.fab_new_host).performClick();
            idle();
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();

            // An empty hostname is refused: nothing is stored, the editor stays.
            type(editor, R.id.alias_edit_text, "web");
            shadowOf(activity).clickMenuItem(R.id.save);
            idle();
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
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_group);
            type(activity.findViewById(R.id.expandable_ssh).getRootView(), R.id.alias_edit_text, "Staging");
            shadowOf(activity).clickMenuItem(R.id.save);

            waitFor(() -> rows(activity).contains("Staging"));
            List<GroupDBModel> groups = App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
            assertEquals(1, groups.size());
            assertEquals("Staging", groups.get(0).getTitle());
        }
    }

    @Test
    public void groupEditorShowsTheSshSectionAndSavesItsPort() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_group);
            assertTrue(activity.findViewById(R.id.ssh_layout).isShown());
            type(activity.findViewById(R.id.expandable_ssh).getRootView(), R.id.alias_edit_text, "Web");
            ((CheckBox) activity.findViewById(R.id.show_hide_ssh)).performClick();
            type(activity.findViewById(R.id.expandable_ssh), R.id.ssh_port_edit_text, "2200");
            shadowOf(activity).clickMenuItem(R.id.save);

            waitFor(() -> rows(activity).contains("Web"));
            GroupDBModel group = App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().get(0);
            assertEquals(Integer.valueOf(2200), App.getInstance().getSshConfigDBAdapter()
                    .getItemByLocalId(group.getSshConfigId()).convertToSshConfig().getPort());
        }
    }

    /** Starts the main screen on its hosts list and opens the new host's or group's editor from the add menu. */
    private static SshNavigationDrawerActivity openEditor(ActivityController<SshNavigationDrawerActivity> controller,
                                                          int fab) {
        SshNavigationDrawerActivity activity = controller.get();
        idle();
        activity.findViewById(fab).performClick();
        idle();
        return activity;
    }

    /** Saves the editor and waits for the one host it stores; returns that host as the app reads it. */
    private static Host saveAndReadHost(SshNavigationDrawerActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.save);
        waitFor(() -> App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().size() == 1
                && activity.findViewById(R.id.hostname_edit_text) == null);
        HostDBModel saved = App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().get(0);
        return App.getInstance().getHostDBAdapter().getApplicationModel(saved.getIdInDatabase());
    }

    private static void setPaidPlan() {
        AppPreferences2.getInstance().setAccountType("Premium");
    }

    @Test
    public void sshUriTypedAsHostnameFillsAndSavesUserPasswordAndPort() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            type(activity.findViewById(R.id.expandable_ssh).getRootView(), R.id.hostname_edit_text,
                    "ssh://deploy:s3cret@web.example.org:2222");
            idle();
            assertEquals("deploy", ((EditText) activity.findViewById(R.id.ssh_username_edit_text)).getText().toString());

            Host host = saveAndReadHost(activity);
            assertEquals("web.example.org", host.getHost());
            assertEquals(Integer.valueOf(2222), host.getSshProperties().getPort());
            assertEquals("deploy", host.getSshProperties().getUser());
            assertEquals("s3cret", host.getSshProperties().getPassword());
        }
    }

    @Test
    public void tagsTypedInTheEditorAreSavedAndLinkedToTheHost() {
        TagDBModel existing = new TagDBModel("prod");
        App.getInstance().getTagDBAdapter().putItem(existing);
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();
            type(editor, R.id.hostname_edit_text, "db.example.org");
            type(editor, R.id.tags_edit_text, "prod, db");

            Host host = saveAndReadHost(activity);

            List<TagDBModel> tags = App.getInstance().getTagDBAdapter().getItemListWhichNotDeleted();
            assertEquals(2, tags.size());
            Set<String> linked = new HashSet<>();
            for (TagHostDBModel link : App.getInstance().getTagHostDBAdapter().getItemListWhichNotDeleted()) {
                assertEquals(Long.valueOf(host.getId()), Long.valueOf(link.getHostId()));
                linked.add(App.getInstance().getTagDBAdapter().getItemByLocalId(link.getTagId()).getTitle());
            }
            assertEquals(new HashSet<>(java.util.Arrays.asList("prod", "db")), linked);
        }
    }

    @Test
    public void badPortIsRefusedAndNothingIsSaved() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();
            type(editor, R.id.hostname_edit_text, "web.example.org");
            EditText port = activity.findViewById(R.id.expandable_ssh).findViewById(R.id.ssh_port_edit_text);
            port.setText("70000");

            shadowOf(activity).clickMenuItem(R.id.save);
            idle();

            assertNotNull(port.getError());
            assertTrue(App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().isEmpty());
            assertNotNull(activity.findViewById(R.id.hostname_edit_text));
        }
    }

    @Test
    public void charsetPickedInTheDialogIsSaved() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();
            type(editor, R.id.hostname_edit_text, "legacy.example.org");
            TextView charsetButton = activity.findViewById(R.id.charset_settings_button);
            assertEquals("UTF-8", charsetButton.getText().toString());

            charsetButton.performClick();
            idle();
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int koi8 = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("KOI8-R".equals(list.getAdapter().getItem(i).toString())) {
                    koi8 = i;
                }
            }
            list.performItemClick(null, koi8, koi8);
            idle();
            assertEquals("KOI8-R", charsetButton.getText().toString());

            assertEquals("KOI8-R", saveAndReadHost(activity).getSshProperties().getCharset());
        }
    }

    @Test
    public void paidPlanTurnsOnAgentForwardingForTheHost() {
        setPaidPlan();
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();
            type(editor, R.id.hostname_edit_text, "agent.example.org");
            CheckBox agentForwarding = activity.findViewById(R.id.checkbox_use_agent_forwarding);
            assertTrue(agentForwarding.isEnabled());
            agentForwarding.performClick();

            assertTrue(saveAndReadHost(activity).getSshProperties().isUseAgentForwarding());
        }
    }

    @Test
    public void freePlanKeepsChainingAgentForwardingAndVariablesClosed() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();
            type(editor, R.id.hostname_edit_text, "free.example.org");

            assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_use_agent_forwarding)).isEnabled());

            activity.findViewById(R.id.ssh_chaining_hosts_button).performClick();
            Intent chaining = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(OnboardingActivity.class.getName(), chaining.getComponent().getClassName());

            activity.findViewById(R.id.add_new_env_variable).performClick();
            idle();
            Intent variables = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(OnboardingActivity.class.getName(), variables.getComponent().getClassName());
            assertNotNull(activity.findViewById(R.id.hostname_edit_text));

            Host host = saveAndReadHost(activity);
            assertFalse(host.getSshProperties().isUseAgentForwarding());
            assertNull(App.getInstance().getChainHostsDBAdapter()
                    .getChainHostAppModelByConfigId(host.getSshProperties().getDbId()));
        }
    }

    @Test
    public void chainingHostPickedOnAPaidPlanIsSavedWithTheHost() {
        setPaidPlan();
        saveHost(new Host("jump.example.org", "jump", new SshProperties(), null, null, null, false));
        long jumpId = App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().get(0).getIdInDatabase();
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();
            type(editor, R.id.alias_edit_text, "inner");
            type(editor, R.id.hostname_edit_text, "inner.example.org");

            activity.findViewById(R.id.ssh_chaining_hosts_button).performClick();
            idle();
            ListView hosts = activity.findViewById(R.id.chaining_hosts_list);
            assertEquals(1, hosts.getAdapter().getCount());
            hosts.performItemClick(null, 0, 0);
            activity.findViewById(R.id.chaining_hosts_done).performClick();
            idle();

            assertEquals("jump", ((TextView) activity.findViewById(R.id.ssh_chaining_hosts_text_view)).getText().toString());
            shadowOf(activity).clickMenuItem(R.id.save);
            waitFor(() -> App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().size() == 2
                    && activity.findViewById(R.id.hostname_edit_text) == null);
            Host inner = null;
            for (HostDBModel model : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
                if (model.getIdInDatabase() != jumpId) {
                    inner = App.getInstance().getHostDBAdapter().getApplicationModel(model.getIdInDatabase());
                }
            }
            ChainingHost chain = App.getInstance().getChainHostsDBAdapter()
                    .getChainHostAppModelByConfigId(inner.getSshProperties().getDbId());
            assertEquals(1, chain.getHostList().size());
            assertEquals(jumpId, chain.getHostList().get(0).getId());
        }
    }

    @Test
    public void chainingPickerRecreatedByTheSystemStillShowsThePickedHost() {
        setPaidPlan();
        saveHost(new Host("jump.example.org", "jump", new SshProperties(), null, null, null, false));
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            type(activity.findViewById(R.id.expandable_ssh).getRootView(), R.id.hostname_edit_text, "inner.example.org");
            activity.findViewById(R.id.ssh_chaining_hosts_button).performClick();
            idle();
            ((ListView) activity.findViewById(R.id.chaining_hosts_list)).performItemClick(null, 0, 0);
            activity.findViewById(R.id.chaining_hosts_done).performClick();
            idle();
            activity.findViewById(R.id.ssh_chaining_hosts_button).performClick();
            idle();

            controller.recreate();
            idle();
            assertEquals("jump", ((TextView) controller.get().findViewById(R.id.chaining_hosts_header)).getText().toString());
        }
    }

    @Test
    public void environmentVariableAddedOnAPaidPlanIsSaved() {
        setPaidPlan();
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            View editor = activity.findViewById(R.id.expandable_ssh).getRootView();
            type(editor, R.id.hostname_edit_text, "env.example.org");

            activity.findViewById(R.id.add_new_env_variable).performClick();
            idle();
            // A variable without a name is refused.
            activity.findViewById(R.id.variable_save_button).performClick();
            idle();
            EditText name = activity.findViewById(R.id.variable_name_edit_text);
            assertNotNull(name.getError());
            name.setText("LANG");
            ((EditText) activity.findViewById(R.id.variable_value_edit_text)).setText("C.UTF-8");
            activity.findViewById(R.id.variable_save_button).performClick();
            idle();

            RecyclerView variables = activity.findViewById(R.id.variables_list);
            variables.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            variables.layout(0, 0, 1080, 1920);
            assertEquals("LANG = C.UTF-8",
                    ((TextView) variables.getChildAt(0).findViewById(R.id.text1)).getText().toString());

            assertEquals("{\"LANG\":\"C.UTF-8\"}", saveAndReadHost(activity).getSshProperties().getEnvironmentVariables());
        }
    }

    @Test
    public void groupIsSavedWithItsTelnetSettingsAndAnEmptyNameIsRefused() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_group);

            shadowOf(activity).clickMenuItem(R.id.save);
            idle();
            EditText name = activity.findViewById(R.id.alias_edit_text);
            assertNotNull(name.getError());
            assertTrue(App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().isEmpty());

            name.setText("Routers");
            ((CheckBox) activity.findViewById(R.id.show_hide_telnet)).performClick();
            View telnet = activity.findViewById(R.id.expandable_telnet);
            type(telnet, R.id.telnet_port_edit_text, "2323");
            type(telnet, R.id.telnet_username_edit_text, "admin");
            shadowOf(activity).clickMenuItem(R.id.save);

            waitFor(() -> rows(activity).contains("Routers"));
            GroupDBModel group = App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().get(0);
            TelnetRemoteConfigDBModel config = App.getInstance().getTelnetConfigDBAdapter()
                    .getItemByLocalId(group.getTelnetConfigId());
            assertEquals(Integer.valueOf(2323), config.convertToTelnetConfig().getPort());
            assertEquals("admin", App.getInstance().getIdentityDBAdapter()
                    .getItemByLocalId(config.getIdentityId()).getUsername());
        }
    }

    @Test
    public void savedKeyPickedInTheSshSectionIsTheHostsIdentityKey() {
        SshKeyDBModel key = new SshKeyDBModel();
        key.setLabel("deploy key");
        key.setPrivateKey("-----BEGIN OPENSSH PRIVATE KEY-----");
        App.getInstance().getSshKeyDBAdapter().putItem(key);
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_host);
            View ssh = activity.findViewById(R.id.expandable_ssh);
            type(ssh.getRootView(), R.id.hostname_edit_text, "keyed.example.org");
            type(ssh, R.id.ssh_username_edit_text, "git");
            Spinner keys = ssh.findViewById(R.id.ssh_key_spinner);
            assertEquals("deploy key", keys.getAdapter().getItem(1));
            keys.setSelection(1);

            Host host = saveAndReadHost(activity);
            assertEquals("git", host.getSshProperties().getIdentity().getUsername());
            assertEquals("deploy key", host.getSshProperties().getIdentity().getSshKey().getLabel());
        }
    }

    @Test
    public void groupNamedLikeASavedOneIsSavedOnlyOnceConfirmed() {
        saveGroup("Prod");
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = openEditor(controller, R.id.fab_new_group);
            type(activity.findViewById(R.id.expandable_ssh).getRootView(), R.id.alias_edit_text, "Prod");
            shadowOf(activity).clickMenuItem(R.id.save);

            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(1, App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().size());
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

            waitFor(() -> App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().size() == 2
                    && activity.findViewById(R.id.alias_edit_text) == null);
        }
    }
}

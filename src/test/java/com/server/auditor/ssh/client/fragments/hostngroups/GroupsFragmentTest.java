/*
 * Robolectric tests that drive the main screen's host list over groups and hosts saved through
 * testsupport.Hosts. Each test saves its data first, then opens the screen with mainScreen()
 * inside try-with-resources, which closes the controller when the test ends. Taps, long presses,
 * dialog buttons and hand-built drag events go straight to views. After each action the test calls
 * waitFor on the expected state instead of asserting at once. The private helpers read results
 * from two places: rows() and breadcrumbs() read the views as laid out, and liveTitles() reads the
 * stored groups and hosts through App's adapters.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.layOut;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.row;
import static testsupport.Hosts.saveGroup;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.DragEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Hosts;

/**
 * The hosts section of the main screen: the saved groups and hosts are listed, a group opens with
 * its breadcrumbs, back goes up, and selected rows are deleted or moved into a group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class GroupsFragmentTest {

    /**
     * The hostname is the alias plus ".test", which is why host rows show footers such as
     * "web1.test, ssh". A null group saves the host at the root. Returns the id that
     * Hosts.saveHost hands back, which later assertions compare with stored ids.
     */
    private static long saveHost(String alias, GroupDBModel group) {
        return Hosts.saveHost(new Host(alias + ".test", alias, new SshProperties(), null, null, group, false));
    }

    /**
     * The list goes through Hosts.layOut before it is returned, because rows() and drag() read its
     * children by index and by screen position.
     */
    private static RecyclerView list(SshNavigationDrawerActivity activity) {
        return layOut(activity.findViewById(R.id.hosts_list_view));
    }

    /** Each row's header, with its footer after " / " where it has one. */
    private static List<String> rows(SshNavigationDrawerActivity activity) {
        // Children are read in the order they are laid out, so the section headers "Groups" and
        // "Hosts" appear as entries of their own. For example, the root list of the first test
        // reads ["Groups", "Prod / 2 hosts", "Hosts", "laptop / laptop.test, ssh"].
        List<String> rows = new ArrayList<>();
        if (activity.findViewById(R.id.hosts_list_view) == null) {
            // An editor or a picker is shown over the list.
            return rows;
        }
        RecyclerView recyclerView = list(activity);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.header_text)).getText().toString();
            TextView footer = row.findViewById(R.id.footer_text);
            // The footer is appended only when it exists, is visible and is non-empty. A row with
            // a hidden or blank footer therefore yields its header alone, as the "Groups" and
            // "Hosts" entries do.
            if (footer != null && footer.getVisibility() == View.VISIBLE && footer.getText().length() > 0) {
                text += " / " + footer.getText();
            }
            rows.add(text);
        }
        return rows;
    }

    /**
     * Returns no entries when the path strip is missing or is not attached two levels up, and the
     * tests read that as being at the root. Otherwise every child counts, separators included, so
     * one level down reads ["All hosts", "❯", "Prod"].
     */
    private static List<String> breadcrumbs(SshNavigationDrawerActivity activity) {
        ViewGroup path = activity.findViewById(R.id.path_items_lin_lay);
        List<String> texts = new ArrayList<>();
        if (path == null || path.getParent() == null || ((View) path.getParent()).getParent() == null) {
            return texts;
        }
        for (int i = 0; i < path.getChildCount(); i++) {
            texts.add(((TextView) path.getChildAt(i).findViewById(R.id.header_text)).getText().toString());
        }
        return texts;
    }

    /**
     * Reads the database, not the screen, so an assertion on it checks what was stored. Groups
     * come before hosts, and each keeps the adapter's order. A null groupId lists the root.
     */
    private static List<String> liveTitles(Long groupId) {
        List<String> titles = new ArrayList<>();
        for (GroupDBModel group : App.getInstance().getGroupDBAdapter().getItemsListByGroupId(groupId)) {
            titles.add(group.getTitle());
        }
        for (HostDBModel host : App.getInstance().getHostDBAdapter().getItemsListByGroupId(groupId)) {
            titles.add(host.getTitle());
        }
        return titles;
    }

    /**
     * The tree is: Prod at the root, holding the group DB and the host web1; db1 inside DB; laptop
     * at the root. So the root shows 4 rows, and Prod's "2 hosts" counts web1 plus db1 from the
     * nested group DB.
     */
    @Test
    public void mainScreenListsGroupsAndHostsAndOpensAGroup() {
        GroupDBModel prod = saveGroup("Prod");
        GroupDBModel db = saveGroup(new GroupDBModel("DB", null, null, prod));
        saveHost("web1", prod);
        saveHost("db1", db);
        saveHost("laptop", null);

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).size() == 4);
            assertEquals(Arrays.asList("Groups", "Prod / 2 hosts", "Hosts", "laptop / laptop.test, ssh"),
                    rows(activity));
            assertEquals(new ArrayList<String>(), breadcrumbs(activity));

            // The tap goes to clickable_layout, the row's click target. Tapping the row view
            // itself would miss it.
            row(activity, "Prod").findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> rows(activity).contains("web1 / web1.test, ssh"));
            assertEquals(Arrays.asList("Groups", "DB / 1 host", "Hosts", "web1 / web1.test, ssh"), rows(activity));
            // The breadcrumb has the root, a separator and the open group, so its size grows by
            // two with each level, as the DB step below shows.
            assertEquals(Arrays.asList("All hosts", "\u276f", "Prod"), breadcrumbs(activity));

            row(activity, "DB").findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> rows(activity).contains("db1 / db1.test, ssh"));
            assertEquals(Arrays.asList("All hosts", "\u276f", "Prod", "\u276f", "DB"), breadcrumbs(activity));

            // Back goes up one group, then the "All hosts" breadcrumb goes to the root.
            activity.onBackPressed();
            waitFor(() -> rows(activity).contains("web1 / web1.test, ssh"));
            assertEquals(Arrays.asList("All hosts", "\u276f", "Prod"), breadcrumbs(activity));
            ((ViewGroup) activity.findViewById(R.id.path_items_lin_lay)).getChildAt(0).performClick();
            waitFor(() -> rows(activity).contains("laptop / laptop.test, ssh"));
            assertTrue(breadcrumbs(activity).isEmpty());
        }
    }

    /**
     * DB stays open while its parent Prod is removed from the database and the data is refreshed.
     * The path then collapses to ["All hosts", "❯", "DB"] instead of losing DB.
     */
    @Test
    public void openGroupWhoseParentIsRemovedKeepsItsBreadcrumb() {
        GroupDBModel prod = saveGroup("Prod");
        saveGroup(new GroupDBModel("DB", null, null, prod));

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> row(activity, "Prod") != null);
            row(activity, "Prod").findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> row(activity, "DB") != null);
            row(activity, "DB").findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> breadcrumbs(activity).contains("DB"));

            // The removal goes around the UI, so refreshData() is what lets the screen notice the
            // change.
            App.getInstance().getGroupDBAdapter().removeItemByLocalId(prod.getIdInDatabase());
            App.getInstance().refreshData();
            waitFor(() -> breadcrumbs(activity).equals(Arrays.asList("All hosts", "\u276f", "DB")));
        }
    }

    /**
     * The root starts with 7 rows: "Groups", Prod, Old, "Hosts", web1, web2 and spare.
     */
    @Test
    public void rowsAreDeletedAfterConfirmOrMovedIntoAPickedGroup() {
        GroupDBModel prod = saveGroup("Prod");
        saveGroup("Old");
        saveHost("web1", null);
        saveHost("web2", null);
        saveHost("spare", null);

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).size() == 7);

            // A long press opens the row's menu; its Delete asks first.
            row(activity, "Old").findViewById(R.id.clickable_layout).performLongClick();
            // Item 2 of the row menu is Delete. Choosing it opens a second dialog, the
            // confirmation, which then becomes the latest dialog.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            // Cancel is pressed first, and liveTitles shows that nothing was removed. The same
            // dialog's positive button then confirms the delete.
            confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertEquals(Arrays.asList("Prod", "Old", "web1", "web2", "spare"), liveTitles(null));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Removing Old leaves 6 rows, the "Groups" section now holding only Prod.
            waitFor(() -> rows(activity).size() == 6);
            assertEquals(Arrays.asList("Prod", "web1", "web2", "spare"), liveTitles(null));

            // The check marks select rows; Delete in the action bar deletes them after the confirm.
            row(activity, "spare").findViewById(R.id.swivel_check).performClick();
            // Once a row is checked, the action bar offers Delete for the selection, and it still
            // asks for confirmation.
            activity.findViewById(R.id.delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> rows(activity).size() == 5);
            assertEquals(Arrays.asList("Prod", "web1", "web2"), liveTitles(null));

            // Move: the picker lists the groups; opening Prod and choosing Select moves the hosts.
            row(activity, "web1").findViewById(R.id.swivel_check).performClick();
            // web2 joins the selection through a plain tap. With a selection active, the tap adds
            // the row instead of opening the host, because the move below takes both hosts.
            row(activity, "web2").findViewById(R.id.clickable_layout).performClick();
            activity.findViewById(R.id.hosts_move).performClick();
            // The picker replaces the list and shows only groups. Prod reads "No hosts" because
            // nothing has moved yet.
            waitFor(() -> rows(activity).equals(Arrays.asList("Groups", "Prod / No hosts")));
            row(activity, "Prod").findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> breadcrumbs(activity).contains("Prod"));
            // In the picker, the menu item R.id.add is the Select that moves the selection into
            // the open group.
            shadowOf(activity).clickMenuItem(R.id.add);
            waitFor(() -> liveTitles(prod.getIdInDatabase()).size() == 2);
            assertEquals(Arrays.asList("web1", "web2"), liveTitles(prod.getIdInDatabase()));
            // Back on the root there is no "Hosts" section left, because both root hosts now sit
            // in Prod.
            waitFor(() -> rows(activity).equals(Arrays.asList("Groups", "Prod / 2 hosts")));
        }
    }

    @Test
    public void editInARowMenuOpensTheEditorWithTheItemAndSavesItInPlace() {
        GroupDBModel prod = saveGroup("Prod");
        long hostId = saveHost("web1", null);

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).size() == 4);

            row(activity, "web1").findViewById(R.id.clickable_layout).performLongClick();
            // Item 3 of the row menu is Edit. It opens the editor over the list, filled from the
            // row's item.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
            idle();
            TextView alias = activity.findViewById(R.id.alias_edit_text);
            assertEquals("web1", alias.getText().toString());
            assertEquals("web1.test", ((TextView) activity.findViewById(R.id.hostname_edit_text)).getText().toString());
            alias.setText("web-main");
            shadowOf(activity).clickMenuItem(R.id.save);
            waitFor(() -> rows(activity).contains("web-main / web1.test, ssh"));
            // Exactly one live host, with the same id as before, shows the editor updated the host
            // in place rather than saving a copy.
            List<HostDBModel> hosts = App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted();
            assertEquals(1, hosts.size());
            assertEquals(hostId, hosts.get(0).getIdInDatabase());

            row(activity, "Prod").findViewById(R.id.clickable_layout).performLongClick();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
            idle();
            TextView title = activity.findViewById(R.id.alias_edit_text);
            assertEquals("Prod", title.getText().toString());
            title.setText("Production");
            shadowOf(activity).clickMenuItem(R.id.save);
            waitFor(() -> rows(activity).contains("Production / No hosts"));
            List<GroupDBModel> groups = App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
            assertEquals(1, groups.size());
            // The same check for the group: one live group, still with Prod's id, now titled
            // Production.
            assertEquals(prod.getIdInDatabase(), groups.get(0).getIdInDatabase());
        }
    }

    @Test
    public void tappingAHostHandsItToTheSessionManagerAndOpensItsTerminal() {
        long hostId = saveHost("laptop", null);
        // A real SessionStorageService is created and its binder is registered with the shadow
        // application. A bindService call from the app for that component therefore receives this
        // binder.
        SessionStorageService service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SessionStorageService.class),
                service.onBind(null));
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).size() == 2);

            row(activity, "laptop").findViewById(R.id.clickable_layout).performClick();
            idle();

            // The tap on a host with no selection active starts a connection for that host. It
            // also starts TerminalActivity, and both are checked here.
            List<ActiveConnection> connections = SessionManager.getInstance().getActiveTerminalConnection();
            assertEquals(1, connections.size());
            assertEquals(Long.valueOf(hostId), connections.get(0).getHostId());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(TerminalActivity.class.getName(), started.getComponent().getClassName());
            // The main screen is told which host the list opened.
            assertEquals(Long.valueOf(hostId), activity.getListenerManager().getSelectedHostId());
        } finally {
            // SessionManager is a singleton, so its sessions and binder are cleared in finally.
            // Otherwise they would carry into other tests even when an assertion fails.
            SessionManager.getInstance().disconnectAllSessions();
            SessionManager.getInstance().clearSessionStorageServiceBinder();
        }
    }

    /** The sort items of the main screen's toolbar menu reorder the list and are kept for the next start. */
    @Test
    public void rowsFollowTheSortChosenInTheMenu() {
        saveHost("beta", null);
        saveHost("Alpha", null);
        saveHost("gamma", null);
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).size() == 4);
            // By name the order is Alpha, beta, gamma.
            assertEquals(Arrays.asList("Hosts", "Alpha / Alpha.test, ssh", "beta / beta.test, ssh",
                    "gamma / gamma.test, ssh"), rows(activity));

            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertEquals("Sort by date", menu.findItem(R.id.hosts_sort_date).getTitle().toString());
            // The hosts were saved as beta, Alpha, gamma. Sorting by date gives gamma, Alpha,
            // beta, with the last saved first.
            menu.performIdentifierAction(R.id.hosts_sort_date, 0);
            waitFor(() -> rows(activity).get(1).startsWith("gamma"));
            assertEquals(Arrays.asList("Hosts", "gamma / gamma.test, ssh", "Alpha / Alpha.test, ssh",
                    "beta / beta.test, ssh"), rows(activity));
        }
        // A second start of the screen still lists gamma first, which shows the date sort was
        // kept. Choosing the name sort puts Alpha back first.
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).size() == 4);
            assertEquals("gamma / gamma.test, ssh", rows(activity).get(1));
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.hosts_sort_name, 0);
            waitFor(() -> rows(activity).get(1).startsWith("Alpha"));
        }
    }

    /** A drag event as the window hands it to the list, at a point of the list. */
    private static boolean drag(View list, int action, View over) {
        // DragEvent offers no public constructor, so the event is built by reflection and its
        // action and coordinates are set as fields.
        DragEvent event = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(event, "mAction", action);
        if (over != null) {
            int[] at = new int[2];
            int[] origin = new int[2];
            over.getLocationOnScreen(at);
            list.getLocationOnScreen(origin);
            // The point is the centre of over, relative to the list. For example, a row at screen
            // y 300 with height 100 inside a list at screen y 100 gives mY = 300 - 100 + 50 = 250.
            ReflectionHelpers.setField(event, "mX", at[0] - origin[0] + over.getWidth() / 2f);
            ReflectionHelpers.setField(event, "mY", at[1] - origin[1] + over.getHeight() / 2f);
        }
        // Returns whether the list handled the event. The tests check this only for
        // ACTION_DRAG_STARTED, where true means the list takes part in the drag.
        return list.dispatchDragEvent(event);
    }

    @Test
    public void selectedHostsDraggedOntoAGroupRowMoveIntoIt() {
        GroupDBModel prod = saveGroup("Prod");
        saveHost("web1", null);
        saveHost("web2", null);
        saveHost("spare", null);

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            // 6 rows: "Groups", Prod, "Hosts", web1, web2, spare.
            waitFor(() -> rows(activity).size() == 6);
            row(activity, "web1").findViewById(R.id.swivel_check).performClick();
            row(activity, "web2").findViewById(R.id.swivel_check).performClick();

            // A long press on a selected row picks the selection up; only the group row takes it.
            row(activity, "web2").findViewById(R.id.clickable_layout).performLongClick();
            RecyclerView list = list(activity);
            assertTrue(drag(list, DragEvent.ACTION_DRAG_STARTED, null));
            drag(list, DragEvent.ACTION_DRAG_LOCATION, row(activity, "Prod"));
            // While the drag is over a group row, that row is dimmed to alpha 0.5 to mark it as
            // the drop target. After the drop it returns to 1, which the last assertion checks.
            assertEquals(0.5f, row(activity, "Prod").getAlpha(), 0f);
            drag(list, DragEvent.ACTION_DROP, row(activity, "Prod"));
            drag(list, DragEvent.ACTION_DRAG_ENDED, null);

            // The drop moves both selected hosts, web1 and web2, into Prod, not just web2, the row
            // that was long pressed. spare stays at the root.
            waitFor(() -> liveTitles(prod.getIdInDatabase()).size() == 2);
            assertEquals(Arrays.asList("web1", "web2"), liveTitles(prod.getIdInDatabase()));
            waitFor(() -> rows(activity).equals(Arrays.asList("Groups", "Prod / 2 hosts", "Hosts",
                    "spare / spare.test, ssh")));
            assertEquals(1f, row(activity, "Prod").getAlpha(), 0f);
        }
    }

    /**
     * Inside Prod, web1 is selected and dragged onto the "All hosts" breadcrumb, which moves it
     * back to the root.
     */
    @Test
    public void aSelectedHostDroppedOnTheRootBreadcrumbLeavesItsGroup() {
        GroupDBModel prod = saveGroup("Prod");
        saveHost("web1", prod);

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> rows(activity).size() == 2);
            row(activity, "Prod").findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> rows(activity).contains("web1 / web1.test, ssh"));
            row(activity, "web1").findViewById(R.id.swivel_check).performClick();
            row(activity, "web1").findViewById(R.id.clickable_layout).performLongClick();

            View path = activity.findViewById(R.id.hosts_path_container);
            // The path container is measured and laid out by hand at a width of 1080. Its
            // breadcrumb children then have real positions for the drag coordinates.
            path.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            path.layout(0, 0, 1080, path.getMeasuredHeight());
            View root = ((ViewGroup) activity.findViewById(R.id.path_items_lin_lay)).getChildAt(0);
            // The drag goes to the path container, not to the list, since the drop target is a
            // breadcrumb.
            assertTrue(drag(path, DragEvent.ACTION_DRAG_STARTED, null));
            drag(path, DragEvent.ACTION_DRAG_LOCATION, root);
            assertEquals(0.5f, root.getAlpha(), 0f);
            drag(path, DragEvent.ACTION_DROP, root);
            drag(path, DragEvent.ACTION_DRAG_ENDED, null);

            // Once web1 is at the root, the root holds Prod and web1, and the breadcrumb's alpha
            // is back to 1.
            waitFor(() -> liveTitles(null).size() == 2);
            assertEquals(Arrays.asList("Prod", "web1"), liveTitles(null));
            assertEquals(1f, root.getAlpha(), 0f);
        }
    }
}

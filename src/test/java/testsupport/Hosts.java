package testsupport;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Hosts and groups saved as their editors save them, and the rows of the hosts list. */
public final class Hosts {
    private Hosts() {
    }

    public static GroupDBModel saveGroup(GroupDBModel group) {
        new GroupSaveCallback(null, null, App.getInstance().getSyncServiceHelper()).onGroupAdded(group);
        return group;
    }

    public static GroupDBModel saveGroup(String title) {
        return saveGroup(new GroupDBModel(title, null, null, null));
    }

    /** Saves the host with no chain and no tags; gives its id. */
    public static long saveHost(Host host) {
        return App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(host, new ChainingHost(), new ArrayList<>());
    }

    /** Saves an SSH host on port 22 named by its address; gives its id. */
    public static long saveHost(String address, GroupDBModel group) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(22);
        return saveHost(new Host(address, address, ssh, null, null, group, false));
    }

    /** The main screen, started as the launcher starts it; it opens on the hosts list. */
    public static ActivityController<SshNavigationDrawerActivity> mainScreen() {
        return Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
    }

    /** The main screen showing the fragment in its content frame, as the drawer's sections show. */
    public static ActivityController<SshNavigationDrawerActivity> mainScreen(Fragment shown) {
        ActivityController<SshNavigationDrawerActivity> controller = mainScreen();
        controller.get().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, shown).commitNow();
        return controller;
    }

    /** The list laid out on a phone-sized screen; null where it is not shown. */
    public static RecyclerView layOut(RecyclerView list) {
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        return list;
    }

    /** The list's row whose text view has the text; null if there is none. */
    public static View row(RecyclerView list, int id, String text) {
        if (layOut(list) == null) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The hosts list's row with the header; null if there is none. */
    public static View row(Activity activity, String header) {
        return row(activity.findViewById(R.id.hosts_list_view), R.id.header_text, header);
    }

    /** Ticks the group's sharing box in its editor, opened from the row's menu (Edit), and saves. */
    public static void shareInEditor(SshNavigationDrawerActivity activity, String title) {
        waitFor(() -> row(activity, title) != null);
        row(activity, title).findViewById(R.id.clickable_layout).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        idle();
        ((CheckBox) activity.findViewById(R.id.show_hide_sharing)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.save);
    }

    /** The groups on this device, each as its title with its hosts' addresses in order, e.g. "Ops[a.example.com]". */
    public static java.util.List<String> groupsWithHosts() {
        java.util.List<String> groups = new ArrayList<>();
        for (GroupDBModel group : App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted()) {
            java.util.List<String> addresses = new ArrayList<>();
            for (com.server.auditor.ssh.client.database.models.HostDBModel host
                    : App.getInstance().getHostDBAdapter().getItemsListByGroupId(group.getIdInDatabase())) {
                addresses.add(host.getAddress());
            }
            java.util.Collections.sort(addresses);
            groups.add(group.getTitle() + addresses);
        }
        return groups;
    }
}

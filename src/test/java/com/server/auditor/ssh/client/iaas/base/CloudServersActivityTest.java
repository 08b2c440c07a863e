/*
 * Runs the AWS import of CloudServersActivity against a fake EC2 service from Ec2ServerRule. The
 * test registers one key pair with instances in two regions and opens the activity with the
 * action_aws intent. It first imports with a wrong secret to see the error. It then picks a saved
 * group, types tags and imports with the right secret. The test checks the activity's result and
 * the hosts, tags and tag links stored through App's database adapters.
 */
package com.server.auditor.ssh.client.iaas.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.saveGroup;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ec2server.Ec2Server;
import ec2server.Ec2ServerRule;

/** The account screen's AWS import: EC2 instances of the keys' account and region become hosts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class CloudServersActivityTest {

    /**
     * Gives the test an EC2 service where accounts and instances are added before the activity
     * queries it.
     */
    @Rule
    public Ec2ServerRule ec2 = new Ec2ServerRule();

    /**
     * Builds an EC2 Instance with the given type, zone, addresses and tags; the architecture is
     * always x86_64.
     */
    private static Instance instance(String type, String zone, String privateIp, String publicDns, Tag... tags) {
        Instance instance = new Instance();
        instance.setInstanceType(type);
        instance.getPlacement().setAvailabilityZone(zone);
        instance.setArchitecture("x86_64");
        instance.setPrivateIpAddress(privateIp);
        instance.setPublicDnsName(publicDns);
        instance.getTags().addAll(Arrays.asList(tags));
        return instance;
    }

    @Test
    public void instancesOfTheRegionBecomeHostsInTheChosenGroupWithTags() {
        Ec2Server server = ec2.server();
        // Only this access key with this secret is accepted, which the wrong-secret attempt relies
        // on.
        server.addAccount("AKIDEXAMPLE", "right-secret");
        server.addInstance("AKIDEXAMPLE", "us-west-2", instance("t3.micro", "us-west-2a", "10.0.0.5",
                "ec2-web.us-west-2.compute.amazonaws.com", new Tag("env", "prod"), new Tag("Name", "web")));
        server.addInstance("AKIDEXAMPLE", "us-west-2", instance("m5.large", "us-west-2b", "10.0.0.6", "",
                new Tag("env", "db-main")));
        // An instance in another region: it must not be listed, which is why only two rows are
        // expected for us-west-2.
        server.addInstance("AKIDEXAMPLE", "eu-west-1", instance("t3.nano", "eu-west-1a", "10.1.0.7", "",
                new Tag("Name", "elsewhere")));
        GroupDBModel servers = saveGroup("Servers");

        Intent intent = new Intent(TermiusApplication.getAppContext(), CloudServersActivity.class).setAction("action_aws");
        try (ActivityController<CloudServersActivity> controller =
                     Robolectric.buildActivity(CloudServersActivity.class, intent).setup()) {
            CloudServersActivity activity = controller.get();
            MaterialEditText access = activity.findViewById(R.id.editForAccessKey);
            MaterialEditText secret = activity.findViewById(R.id.editForSecretKey);
            // us-west-2 is the region shown before any choice, and it decides which instances are
            // listed.
            assertEquals("us-west-2", ((TextView) activity.findViewById(R.id.regionTextView)).getText().toString());

            // a wrong secret key is refused by the server and marks both fields
            access.setText("AKIDEXAMPLE");
            secret.setText("wrong-secret");
            activity.findViewById(R.id.import_button).performClick();
            String wrong = activity.getString(R.string.error_wrong_access_secret);
            // The error arrives after the refused request; the secret field is waited on first,
            // then the access key field must carry the same message.
            waitFor(() -> wrong.contentEquals(String.valueOf(secret.getError())));
            assertEquals(wrong, String.valueOf(access.getError()));

            // the group is chosen among the saved ones, the tags are typed
            activity.findViewById(R.id.import_group_layout).performClick();
            AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 is clicked; the next check confirms it is the saved Servers group.
            shadowOf(groups).clickOnItem(1);
            idle();
            assertEquals("Servers", ((TextView) activity.findViewById(R.id.import_group_value)).getText().toString());
            ((EditText) activity.findViewById(R.id.import_tags_value)).setText("aws, imported");

            // the refused keys stay in the fields: the secret is typed again
            assertEquals("AKIDEXAMPLE", access.getText().toString());
            secret.setText("right-secret");
            activity.findViewById(R.id.import_button).performClick();
            // The list view may not exist until the instances load, so the test waits for both the
            // view and a first child.
            waitFor(() -> activity.findViewById(R.id.import_hosts_list) != null
                    && ((ViewGroup) activity.findViewById(R.id.import_hosts_list)).getChildCount() > 0);
            ViewGroup list = activity.findViewById(R.id.import_hosts_list);
            // Two rows: both us-west-2 instances, none from eu-west-1.
            assertEquals(2, list.getChildCount());
            // The first row is labelled from its Name tag and addressed by its public DNS name.
            assertEquals("web", ((TextView) list.getChildAt(0).findViewById(R.id.cloud_host_label)).getText().toString());
            assertEquals("ec2-web.us-west-2.compute.amazonaws.com",
                    ((TextView) list.getChildAt(0).findViewById(R.id.cloud_host_address)).getText().toString());
            // The second instance has no Name tag and an empty public DNS name, so its row is
            // expected to show the env tag's value and the private IP.
            assertEquals("db-main", ((TextView) list.getChildAt(1).findViewById(R.id.cloud_host_label)).getText().toString());
            assertEquals("10.0.0.6", ((TextView) list.getChildAt(1).findViewById(R.id.cloud_host_address)).getText().toString());

            // Importing finishes the activity with RESULT_OK and a message built from the number
            // of imported hosts, here 2.
            activity.findViewById(R.id.import_hosts_button).performClick();
            waitFor(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(activity.getString(R.string.aws_imported_many_hosts, 2),
                    shadowOf(activity).getResultIntent().getStringExtra("message"));
        }

        List<HostDBModel> hosts = App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted();
        assertEquals(2, hosts.size());
        List<String> addresses = new ArrayList<>();
        for (HostDBModel host : hosts) {
            addresses.add(host.getAddress());
            // Each imported host lands in the chosen Servers group.
            assertEquals(Long.valueOf(servers.getIdInDatabase()), host.getGroupId());
        }
        assertTrue(addresses.containsAll(Arrays.asList("ec2-web.us-west-2.compute.amazonaws.com", "10.0.0.6")));
        List<String> tagTitles = new ArrayList<>();
        for (TagDBModel tag : App.getInstance().getTagDBAdapter().getItemListWhichNotDeleted()) {
            tagTitles.add(tag.getTitle());
        }
        // The typed "aws, imported" becomes two tags in that order, with the space after the comma
        // gone.
        assertEquals(Arrays.asList("aws", "imported"), tagTitles);
        List<TagHostDBModel> links = App.getInstance().getTagHostDBAdapter().getItemListWhichNotDeleted();
        // Four links: each of the two hosts gets both tags, 2 × 2.
        assertEquals(4, links.size());
    }
}

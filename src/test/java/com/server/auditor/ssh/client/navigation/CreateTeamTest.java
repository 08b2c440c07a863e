/*
 * Walks the team promotion flow for a group through Robolectric against a sync server rule. Before
 * each test, signIn sets up Fresco and signs the owner in. The helper current drains the looper
 * and returns the fragment in the sharing container, type fills an edit text, and row lays out the
 * invite list and reads one row's email. createTeam steps through the promo, form, not-sent and
 * sent fragments while checking the server account's team name and invites. The test then runs the
 * sharing screen started next and checks that the group and every stored host are marked shared.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.saveGroup;
import static testsupport.Hosts.saveHost;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import syncserver.SyncServerRule;

/**
 * Creating a team from the promotion (CreateTeamPromotionActivity, started by its launcher for a group): the form
 * (team name and two invites), the request to the server; the invite the server refuses shows on its row of the
 * "not sent" screen, and after removing it the team is created; Done shares the group with its two hosts
 * silently (GroupSharingActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class CreateTeamTest {

    private static final String OWNER = "owner@example.com";

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    @Before
    public void signIn() throws Exception {
        // the promotion pages draw with Fresco; here without its native memory
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Fresco.initialize(context, com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(context)
                .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY).build(), null, false);
        // Signs the owner in with the sync server, so that every request the screens make in the
        // test is made as this account.
        sync.signInHere(OWNER, "70617373");
    }

    /**
     * Idles first so that pending fragment transactions have run before the lookup; the waitFor
     * conditions below call it on each poll.
     */
    private static Fragment current(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.sharing_fragment_container);
    }

    private static void type(FragmentActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at 1000 by 2000 first; a position that still has no holder would throw a
     * NullPointerException.
     */
    private static String row(FragmentActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.entered_members_emails);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.member_email))
                .getText().toString();
    }

    @Test
    public void teamWithTwoInvitesShowsTheRefusedInviteThenIsCreatedAndSharesTheGroup() {
        // One group holding two hosts, both of which the silent sharing step must mark shared.
        GroupDBModel group = saveGroup("Production");
        saveHost("db.example.com", group);
        saveHost("web.example.com", group);
        try (ActivityController<SshNavigationDrawerActivity> main = mainScreen()) {
            // The launcher starts the promotion for the group's local id, and the recorded intent
            // is built into its own controller.
            CreateTeamPromotionActivity.launcher.launch(main.get(), group.getIdInDatabase());
            Intent promotion = shadowOf(main.get()).getNextStartedActivity();
            try (ActivityController<CreateTeamPromotionActivity> controller =
                         Robolectric.buildActivity(CreateTeamPromotionActivity.class, promotion).setup()) {
                createTeam(controller.get());
                Intent sharing = shadowOf(controller.get()).getNextStartedActivity();
                // Team creation ends by starting GroupSharingActivity with this action, so the
                // group is shared without further questions.
                assertEquals("move_group_and_share_silently", sharing.getAction());
                try (ActivityController<GroupSharingActivity> sharingController =
                             Robolectric.buildActivity(GroupSharingActivity.class, sharing).setup()) {
                    GroupSharingActivity screen = sharingController.get();
                    // Done is polled for because the sharing screen shows it only after its
                    // content has loaded.
                    waitFor(() -> screen.findViewById(R.id.done_button) != null);
                    screen.findViewById(R.id.done_button).performClick();
                    idle();
                    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
                }
            }
        }
        // These are read from the database after the screens have closed, so they reflect what the
        // sharing step stored.
        assertTrue(App.getInstance().getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase()).isShared());
        for (HostDBModel host : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            assertTrue(host.getAddress(), host.isShared());
        }
    }

    private void createTeam(FragmentActivity activity) {
        // The flow opens on the promo page; share_group moves on to the form.
        waitFor(() -> current(activity) instanceof CreateTeamPromoFragment);
        activity.findViewById(R.id.share_group).performClick();
        waitFor(() -> current(activity) instanceof CreateTeamFragment);

        // no team name: refused on the form, nothing sent
        type(activity, R.id.new_team_member_field, "bob@example.com");
        // The invite address is only typed, not yet added to the list, when create is pressed with
        // an empty team name.
        activity.findViewById(R.id.create_button).performClick();
        idle();
        // The form shows the required-name error on the team name layout.
        assertEquals(activity.getString(R.string.create_team_team_name_is_required),
                ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(R.id.team_name_input_layout))
                        .getError().toString());
        // No team name on the server account proves that nothing was sent.
        assertNull(sync.server().getAccount(OWNER).teamName());

        type(activity, R.id.team_name_edit_field, "Ops");
        // Adding moves the typed address into the list as row 0.
        activity.findViewById(R.id.add_another_member_button).performClick();
        idle();
        assertEquals("bob@example.com", row(activity, 0));
        type(activity, R.id.new_team_member_field, "carol@nowhere");
        // Create sends the team name along with both addresses: the listed one and the one still
        // typed in the field.
        activity.findViewById(R.id.create_button).performClick();

        // the server refuses the second invite: it shows on its row, no team yet
        waitFor(() -> current(activity) instanceof InvitesNotSentFragment);
        // The not-sent list holds only the refused address, as its single row.
        assertEquals("carol@nowhere", row(activity, 0));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.entered_members_emails)).getAdapter().getItemCount());
        assertNull(sync.server().getAccount(OWNER).teamName());

        // back to the form, the refused invite removed: the team is created with the other one
        activity.findViewById(R.id.edit_emails_button).performClick();
        waitFor(() -> current(activity) instanceof CreateTeamFragment);
        RecyclerView invites = activity.findViewById(R.id.entered_members_emails);
        // Laying out first makes the holder for row 1, the second invite, exist before its remove
        // button is clicked.
        row(activity, 1);
        invites.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.remove_button).performClick();
        idle();
        activity.findViewById(R.id.create_button).performClick();
        // With only the accepted invite left, create succeeds and the sent page appears.
        waitFor(() -> current(activity) instanceof EmailsSentFragment);

        assertEquals("Ops", sync.server().getAccount(OWNER).teamName());
        // The server received exactly one invite.
        assertEquals(java.util.Collections.singletonList("bob@example.com"),
                sync.server().getAccount(OWNER).teamInvites());
        // A user type is now stored locally for the account.
        assertNotNull(AppPreferences2.getInstance().getPreferences().getString("key_account_user_type", null));

        activity.findViewById(R.id.done_button).performClick();
        idle();
        // Done closes the promotion; the sharing intent it started is read afterwards by the test.
        assertTrue(activity.isFinishing());
    }
}

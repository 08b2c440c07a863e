package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServerRule;

/**
 * Creating a team: the promotion, the form (team name and two invites), the request to the server; the invite the
 * server refuses shows on its row of the "not sent" screen, and after removing it the team is created.
 * <p>
 * CreateTeamPromotionActivity waits for GroupSharingActivity (whose screens wait for HostGroupAdapter and the
 * host list's icons.IconType), so HostActivity here shows the flow's screens as that activity does.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamTest {

    private static final String OWNER = "owner@example.com";

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    /** Puts each screen the view model asks for into the container, as CreateTeamPromotionActivity does. */
    public static class HostActivity extends FragmentActivity implements CreateTeamNavigator.GroupActionsListener {
        boolean closed;
        long finishedWithGroup = Long.MIN_VALUE;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.group_sharing_activity_layout);
            new ViewModelProvider(this).get(CreateTeamPromotionViewModel.class).onGroupActionsLoaded(this, 7L);
        }

        private void show(Fragment fragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.sharing_fragment_container, fragment).commit();
        }

        @Override public void onEditHost() { show(new CreateTeamPromoFragment()); }
        @Override public void onHostsRefreshed() { show(new CreateTeamFragment()); }
        @Override public void onDeleteHost() { show(new SendingInvitesFragment()); }
        @Override public void onCopyHost() { show(new EmailsSentFragment()); }
        @Override public void onSelectHost() { show(new InvitesNotSentFragment()); }
        @Override public void onHostsChanged() { show(new CreateTeamOfflineErrorFragment()); }
        @Override public void onHostSelectionCleared() { show(new CreateTeamOopsErrorFragment()); }
        @Override public void onHostsLoaded() { closed = true; }
        @Override public void onHostClicked(long id) { finishedWithGroup = id; }
    }

    @Before
    public void signIn() throws Exception {
        // the promotion pages draw with Fresco; here without its native memory
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Fresco.initialize(context, com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(context)
                .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY).build(), null, false);
        sync.signInHere(OWNER, "70617373");
    }

    private static Fragment current(HostActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.sharing_fragment_container);
    }

    private static void type(HostActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String row(HostActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.entered_members_emails);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.member_email))
                .getText().toString();
    }

    @Test
    public void teamWithTwoInvitesShowsTheRefusedInviteThenIsCreated() {
        try (ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup()) {
            HostActivity activity = controller.get();
            waitFor(() -> current(activity) instanceof CreateTeamPromoFragment);
            activity.findViewById(R.id.share_group).performClick();
            waitFor(() -> current(activity) instanceof CreateTeamFragment);

            // no team name: refused on the form, nothing sent
            type(activity, R.id.new_team_member_field, "bob@example.com");
            activity.findViewById(R.id.create_button).performClick();
            idle();
            assertEquals(activity.getString(R.string.create_team_team_name_is_required),
                    ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(R.id.team_name_input_layout))
                            .getError().toString());
            assertNull(sync.server().getAccount(OWNER).teamName());

            type(activity, R.id.team_name_edit_field, "Ops");
            activity.findViewById(R.id.add_another_member_button).performClick();
            idle();
            assertEquals("bob@example.com", row(activity, 0));
            type(activity, R.id.new_team_member_field, "carol@nowhere");
            activity.findViewById(R.id.create_button).performClick();

            // the server refuses the second invite: it shows on its row, no team yet
            waitFor(() -> current(activity) instanceof InvitesNotSentFragment);
            assertEquals("carol@nowhere", row(activity, 0));
            assertEquals(1, ((RecyclerView) activity.findViewById(R.id.entered_members_emails)).getAdapter().getItemCount());
            assertNull(sync.server().getAccount(OWNER).teamName());

            // back to the form, the refused invite removed: the team is created with the other one
            activity.findViewById(R.id.edit_emails_button).performClick();
            waitFor(() -> current(activity) instanceof CreateTeamFragment);
            RecyclerView invites = activity.findViewById(R.id.entered_members_emails);
            row(activity, 1);
            invites.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.remove_button).performClick();
            idle();
            activity.findViewById(R.id.create_button).performClick();
            waitFor(() -> current(activity) instanceof EmailsSentFragment);

            assertEquals("Ops", sync.server().getAccount(OWNER).teamName());
            assertEquals(java.util.Collections.singletonList("bob@example.com"),
                    sync.server().getAccount(OWNER).teamInvites());
            assertNotNull(AppPreferences2.getInstance().getPreferences().getString("key_account_user_type", null));

            activity.findViewById(R.id.done_button).performClick();
            idle();
            assertEquals(7L, activity.finishedWithGroup);
        }
    }
}

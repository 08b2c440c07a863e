/*
 * Runs one of four group or host sharing flows inside a single fragment container, chosen by the
 * launch intent's action. The Launcher builds each intent with matching extra keys and a request
 * code. onCreate reads those extras and starts the matching view model initializer, and the view
 * model then calls the GroupSharingListener methods to swap fragments, show dialogs or finish. The
 * activity reports cancelled unless onDone sets success.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;

import kotlin.collections.ArraysKt;

public final class GroupSharingActivity extends TransparentStatusBarActivity
    implements GroupSharingListener {

    private GroupSharingViewModel presenter5;
    /**
     * Single shared Launcher with a private constructor.
     */
    public static final Launcher launcher = new Launcher();

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is set first, so closing by back or by the system reports cancellation unless
        // onDone later replaces it.
        setResult(RESULT_CANCELED);
        GroupSharingViewModel presenter =
                new ViewModelProvider(this).get(GroupSharingViewModel.class);
        this.presenter5 = presenter;
        setContentView(R.layout.group_sharing_activity_layout);
        // The group id is -1 when the extra is missing; the arrays and the host may be null, and
        // which of them must be present depends on the action.
        final long groupId = getIntent().getLongExtra("group_id", -1L);
        final long[] hostsIdListToMove = getIntent().getLongArrayExtra("hosts_to_move_id_array");
        final long[] hostsWithChainsIdList = getIntent().getLongArrayExtra("host_with_chain_id_array");
        final Host creatingHost = getIntent().getParcelableExtra("creating_host_model");
        final String launchAction = getIntent().getAction();

        // A null action, or one that no case matches, runs no initializer, so the view model is
        // never told about this activity.
        if (launchAction != null) {
            switch (launchAction) {
                // Sent by startForGroup; only the hosts-to-move array is required, and a missing
                // one throws before the view model is touched.
                case "move_chain_hosts_not_share":
                    if (hostsIdListToMove == null)
                        throw new IllegalArgumentException("Host id list cannot be null");

                    presenter5.initWithHosts(
                            this,
                            groupId,
                            ArraysKt.toList(hostsIdListToMove)
                    );
                    break;
                // Sent by startForNewHost and startForHost; both arrays are required, the chain
                // list is passed before the host list, and creatingHost may be null.
                case "move_chain_hosts_and_update_shared_from_group":
                    if (hostsIdListToMove == null || hostsWithChainsIdList == null)
                        throw new IllegalArgumentException("Hosts id list cannot be null");

                    presenter5.initWithMoves(
                            this,
                            groupId,
                            ArraysKt.toList(hostsWithChainsIdList),
                            ArraysKt.toList(hostsIdListToMove),
                            creatingHost
                    );
                    break;
                case "move_group_and_share":
                    presenter5.init(this, groupId);
                    break;
                // Sent by CreateTeamPromotionActivity.onHostClicked; launchMoveGroupAndShare sends
                // the plain "move_group_and_share" variant.
                case "move_group_and_share_silently":
                    presenter5.initForFallback(this, groupId);
                    break;
            }
        }
    }

    @Override
    public void onDone() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void openLearnMore(String link) {
        // The Uri comes from the string resource. resolveActivity returns null when no installed
        // app handles ACTION_VIEW for it, and then the address is shown in a dialog instead of
        // starting an activity that cannot be found.
        Uri usageLink =
                Uri.parse(getResources().getString(R.string.chain_sharing_learn_more_link));
        Intent intent = new Intent(Intent.ACTION_VIEW, usageLink);

        if(intent.resolveActivity(getPackageManager()) == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.message_could_not_open_browser)
                    .setMessage(usageLink.toString())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void showError(String message) {
        // Only the OK button runs onCancel; dismissing the dialog any other way leaves the
        // activity open.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(R.string.sharing_failed_dialog_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onCancel())
                .show();
    }

    @Override
    public void showSuccess() {
        // Each show method replaces the container's fragment with a fade and adds nothing to the
        // back stack.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new GroupSharingSuccessFragment());

        transaction.commit();
    }

    @Override
    public void showGroupSelection() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new GroupSharingSimpleFragment());

        transaction.commit();
    }

    @Override
    public void showMoveChains() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new MoveHostChainsForSharingFragment());

        transaction.commit();
    }

    @Override
    public void showMoveHosts() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new GroupSharingMoveHostsFragment());
        transaction.commit();
    }

    @Override
    public void showSharingFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_fade_enter, R.anim.fragment_fade_exit);
        transaction.replace(
            R.id.sharing_fragment_container,
            new MoveChainHostsSuccessFragment());

        transaction.commit();
    }

    public static final class Launcher {
        private Launcher() {
        }

        /**
         * When bit value 8 is set in n, creatingHost is replaced by null before the call is passed
         * to startForNewHost. Example: startForHost passes 8, and 8 & 8 = 8, so the host extra is
         * always null on that path.
         */
        public static void launch(
            Launcher launcher,
            Fragment fragment,
            GroupDBModel groupDBModel,
            Long[] hostsListWithChainToMove,
            Long[] hostsListToMove,
            Host creatingHost,
            int n,
            Object object) {
            if ((n & 8) != 0) {
                creatingHost = null;
            }
            launcher
                .startForNewHost(
                    fragment,
                    groupDBModel,
                    hostsListWithChainToMove,
                    hostsListToMove,
                    creatingHost
                );
        }

        /**
         * Same flow as startForNewHost, without a host being created.
         */
        public final void startForHost(
            Fragment fragment,
            GroupDBModel groupDBModel,
            Long[] hostsListWithChainToMove,
            Long[] hostsListToMove) {
            launch(
                this,
                fragment,
                groupDBModel,
                hostsListWithChainToMove,
                hostsListToMove,
                null,
                8,
                null
            );
        }

        public final void startForNewHost(
            Fragment fragment,
            GroupDBModel groupDBModel,
            Long[] hostsListWithChainToMove,
            Long[] hostsListToMove,
            Host creatingHost) {
            // Boxed Long arrays are unboxed to long[] so they match the getLongArrayExtra reads in
            // onCreate.
            Intent intent = new Intent(fragment.requireContext(), GroupSharingActivity.class);
            intent.setAction("move_chain_hosts_and_update_shared_from_group");
            intent.putExtra("host_with_chain_id_array", ArraysKt.toLongArray(hostsListWithChainToMove));
            intent.putExtra("hosts_to_move_id_array", ArraysKt.toLongArray(hostsListToMove));
            intent.putExtra("group_id", groupDBModel.getIdInDatabase());
            intent.putExtra("creating_host_model", creatingHost);
            // Started from the fragment, so the result with request code 778 goes to that
            // fragment's onActivityResult.
            fragment.startActivityForResult(intent, 778);
        }

        public final void launchMoveGroupAndShare(
            FragmentActivity activity,
            GroupDBModel groupModel) {
            Intent intent = new Intent(activity, GroupSharingActivity.class);
            intent.putExtra("group_id", groupModel.getIdInDatabase());
            intent.setAction("move_group_and_share");
            // Started from an activity with request code 777; only the group id is sent, which is
            // all the "move_group_and_share" branch reads.
            activity.startActivityForResult(intent, 777);
        }

        public final void startForGroup(
            Fragment fragment,
            GroupDBModel groupDBModel,
            Long[] hostsListToMove) {
            Intent intent = new Intent(fragment.requireContext(), GroupSharingActivity.class);
            intent.putExtra("group_id", groupDBModel.getIdInDatabase());
            intent.putExtra("hosts_to_move_id_array", ArraysKt.toLongArray(hostsListToMove));
            intent.setAction("move_chain_hosts_not_share");
            // Request code 779; no chain array is sent, because the "move_chain_hosts_not_share"
            // branch needs only the hosts array.
            fragment.startActivityForResult(intent, 779);
        }
    }
}

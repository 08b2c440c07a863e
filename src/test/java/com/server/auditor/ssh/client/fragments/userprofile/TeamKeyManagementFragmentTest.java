package com.server.auditor.ssh.client.fragments.userprofile;

import static org.junit.Assert.assertEquals;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.retrofit.CreateTeamTrialRequest;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet;
import com.server.auditor.ssh.client.synchronization.retrofit.NewEncryptedEncryptionKey;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import syncserver.SyncServerRule;

/**
 * From the account screen: the own public key with its fingerprint, and the team public-key list with
 * the members' keys from the server and each one's status; coming back to it reloads them.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamKeyManagementFragmentTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @Test
    public void listsMemberKeysAndResumeShowsApproval() throws Exception {
        ApiKey apiKey = rule.signInHere("owner@example.com", "70617373");
        SyncRestInterface api = RetrofitHelper.getAuthSyncRestInterface(apiKey);
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                api.postCreateTeamForTrial(new CreateTeamTrialRequest("Ops", Collections.emptyList()), continuation));
        api.postPersonalKeySet(new EncryptedPersonalKeySet(null, "cHJpdg==", "cGVycw==", "cHVi", null)).execute();

        byte[] ownKey = {1, 2, 3, 4};
        AppPreferences2.cryptoConfig.withHash(ownKey);

        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class);
        UserProfileActivity activity = controller.setup().get();
        activity.findViewById(R.id.buttonOwnPublicKey).performClick();
        idle();
        assertEquals("AQIDBA==", ((TextView) activity.findViewById(R.id.public_key_text_view)).getText().toString());
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(ownKey)),
                ((TextView) activity.findViewById(R.id.fingerprint_text_view)).getText().toString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        activity.findViewById(R.id.buttonTeamKeys).performClick();
        idle();

        RecyclerView list = activity.findViewById(R.id.keys_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("owner@example.com", ((TextView) list.getChildAt(0).findViewById(R.id.member_email)).getText().toString());
        assertEquals("Confirm public key", ((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText().toString());

        api.postTeamEncryptionKey(new NewEncryptedEncryptionKey("owner@example.com", "a2V5")).execute();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.keys_swipe_refresh_layout);
        controller.pause().resume();
        waitFor(() -> !refresh.isRefreshing() && list.getChildCount() == 1
                && "Approved".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText()));
    }
}

/*
 * Signs in as a team owner before each test and calls the team endpoints, some of which are Kotlin
 * suspend functions called from Java through BuildersKt.runBlocking with the continuation passed
 * last. createTeam builds a trial request named Ops with one invite for each address given. The
 * first test checks invite errors by position, then the created team, the account's plan and the
 * member list; the second stores a personal key set and a team key and reads the key back.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import java.util.Arrays;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import retrofit2.Response;
import syncserver.SyncServerRule;

/**
 * Team trial creation (400 invite errors, then 201 without any paid plan), the member list, and the team key
 * (404 until the owner stores one).
 */
public class TeamTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();
    private SyncRestInterface rest;

    @Before
    public void setUp() throws Exception {
        // Every request in these tests goes through this owner's authenticated interface.
        rest = RetrofitHelper.getAuthSyncRestInterface(rule.signIn("owner@example.com", "70617373"));
    }

    /**
     * With no arguments it sends an empty invite list.
     */
    private Response<BulkAccountResponse> createTeam(String... invites) throws Exception {
        TeamMemberInvite[] members = new TeamMemberInvite[invites.length];
        for (int i = 0; i < invites.length; i++) {
            members[i] = new TeamMemberInvite(invites[i]);
        }
        CreateTeamTrialRequest request = new CreateTeamTrialRequest("Ops", Arrays.asList(members));
        // runBlocking keeps the test thread waiting until the suspend call returns its Response.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> rest.postCreateTeamForTrial(request, continuation));
    }

    @Test
    public void badInviteIsReportedByIndexThenTheTeamIsCreated() throws Exception {
        Response<BulkAccountResponse> rejected = createTeam("dev@example.com", "not-an-email");

        assertEquals(400, rejected.code());
        CreateTeamErrorResponse errors =
                new Gson().fromJson(rejected.errorBody().string(), CreateTeamErrorResponse.class);
        // Errors line up with the invites by index: entry 0, a valid address, has no email error,
        // and entry 1 carries the message.
        assertNull(errors.getInvites().get(0).getEmail());
        assertEquals("Enter a valid email address.", errors.getInvites().get(1).getEmail().get(0));

        Response<BulkAccountResponse> created = createTeam("dev@example.com");
        assertEquals(201, created.code());
        assertTrue(created.body().getTeam().isOwner());
        assertEquals("Ops", created.body().getTeam().getName());
        // creating a team grants no plan
        assertEquals("Free", created.body().getAccount().getPlanType());
        assertFalse(created.body().getAccount().getProMode());

        TeamMemberPageResponse members = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> rest.requestTeamMembersAndInvites(100, 0, continuation));
        // Two entries, the second being the pending invite for the address sent.
        assertEquals(2, members.getCount());
        assertEquals("invite", members.getResults().get(1).getType());
        assertEquals("dev@example.com", members.getResults().get(1).getEmail());
    }

    @Test
    public void teamKeyIsMissingUntilTheOwnerStoresIt() throws Exception {
        createTeam();
        assertEquals(404, rest.getTeamEncryptionKey().execute().code());

        // The first post stores the key set and its reply is not checked; the identical second
        // post is refused with 400.
        rest.postPersonalKeySet(new EncryptedPersonalKeySet(null, "cHJpdg==", "cGVycw==", "cHVi", null)).execute();
        assertEquals(400, rest.postPersonalKeySet(
                new EncryptedPersonalKeySet(null, "cHJpdg==", "cGVycw==", "cHVi", null)).execute().code());
        // The team key is posted for the owner's address once the personal key set exists.
        assertEquals(201, rest.postTeamEncryptionKey(
                new NewEncryptedEncryptionKey("owner@example.com", "a2V5")).execute().code());

        EncryptedEncryptionKey key = rest.getTeamEncryptionKey().execute().body();
        assertEquals("a2V5", key.getEncryptedKey());
        // encryptedWith carries the public key from the key set posted above, tying the team key
        // to it.
        assertEquals("cHVi", key.getEncryptedWith().getPublicKey());
    }
}

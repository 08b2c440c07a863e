/*
 * Calls the repository's suspend method requestInAppMessages through runBlocking against the
 * server from SyncServerRule. A key the server issued gets a Success holding that account's one
 * message. A key it never issued gets a Failed result.
 */
package com.server.auditor.ssh.client.app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.Rule;
import org.junit.Test;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import syncserver.SyncServerRule;

/** In-app messages come from the server for the signed-in account. */
public class InAppNotificationsApiRepositoryTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    private InAppNotificationsApiRepository.Result<InAppNotificationsApiRepository.InAppMessageResponse> request(
            InAppNotificationsApiRepository repository) throws Exception {
        // Java calls the suspend function by handing it the continuation that runBlocking passes
        // to the block, and runBlocking returns whatever that call produces.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> repository.requestInAppMessages(continuation));
    }

    @Test
    public void messagesOfTheAccountArrive() throws Exception {
        ApiKey apiKey = rule.signIn("user@example.com", "70617373");
        // The notification is stored for the same e-mail the key was issued to, so it is the only
        // one the request can return.
        rule.server().addNotification("user@example.com", "Welcome", "Your hosts sync now.");

        InAppNotificationsApiRepository.Result<InAppNotificationsApiRepository.InAppMessageResponse> result =
                request(new InAppNotificationsApiRepository(new SyncRestProvider(() -> apiKey)));

        assertTrue(result instanceof InAppNotificationsApiRepository.Result.Success);
        InAppNotificationsApiRepository.InAppMessageResponse response =
                ((InAppNotificationsApiRepository.Result.Success<InAppNotificationsApiRepository.InAppMessageResponse>) result).getResult();
        assertEquals(1, response.getMeta().getTotalCount());
        assertEquals("Welcome", response.getObjects().get(0).getTitle());
    }

    @Test
    public void aKeyTheServerDoesNotKnowFails() throws Exception {
        // The server never issued this key, so the request is refused and the result is Failed.
        ApiKey stale = new ApiKey("user@example.com", "stale", "", "", null);

        InAppNotificationsApiRepository.Result<InAppNotificationsApiRepository.InAppMessageResponse> result =
                request(new InAppNotificationsApiRepository(new SyncRestProvider(() -> stale)));

        assertTrue(result instanceof InAppNotificationsApiRepository.Result.Failed);
    }
}

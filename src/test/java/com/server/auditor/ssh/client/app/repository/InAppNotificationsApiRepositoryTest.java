package com.server.auditor.ssh.client.app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import syncserver.SyncServer;

/** In-app messages come from the server for the signed-in account. */
public class InAppNotificationsApiRepositoryTest {

    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        server = new SyncServer(0, "1.0");
        server.start();
        System.setProperty(RetrofitHelper.SYNC_SERVER_URL_SETTING, server.getBaseUrl());
        server.addAccount("user@example.com", "70617373");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(RetrofitHelper.SYNC_SERVER_URL_SETTING);
    }

    private InAppNotificationsApiRepository.Result<InAppNotificationsApiRepository.InAppMessageResponse> request(
            InAppNotificationsApiRepository repository) throws Exception {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> repository.requestInAppMessages(continuation));
    }

    @Test
    public void messagesOfTheAccountArrive() throws Exception {
        server.addNotification("user@example.com", "Welcome", "Your hosts sync now.");
        ApiKey apiKey = RetrofitHelper.getSyncRestInterface()
                .login(new UserAuthModel("user@example.com", "70617373")).execute().body();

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
        ApiKey stale = new ApiKey("user@example.com", "stale", "", "", null);

        InAppNotificationsApiRepository.Result<InAppNotificationsApiRepository.InAppMessageResponse> result =
                request(new InAppNotificationsApiRepository(new SyncRestProvider(() -> stale)));

        assertTrue(result instanceof InAppNotificationsApiRepository.Result.Failed);
    }
}

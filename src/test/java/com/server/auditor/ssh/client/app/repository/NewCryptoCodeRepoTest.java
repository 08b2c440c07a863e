/*
 * Asks for a new-crypto verification code through the repository's suspend method requestCode, run
 * by runBlocking against the rule's server. setUp signs in before each test. The first request
 * succeeds with a next-retry time. An immediate second request comes back RateLimited. A provider
 * with no key gives a Failure.
 */
package com.server.auditor.ssh.client.app.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import syncserver.SyncServerRule;

/** Asking for a new-crypto verification code: sent once, then 429 until the retry time. */
public class NewCryptoCodeRepoTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();
    private ApiKey apiKey;

    @Before
    public void setUp() throws Exception {
        apiKey = rule.signIn("user@example.com", "70617373");
    }

    private NewCryptoCodeRepo.VerificationCodeResult requestCode(NewCryptoCodeRepo repo) throws Exception {
        // The same runBlocking bridge as in the in-app notifications test: the continuation from
        // the block is passed to the suspend method.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> repo.requestCode(continuation));
    }

    @Test
    public void codeIsSentThenRateLimited() throws Exception {
        NewCryptoCodeRepo repo = new NewCryptoCodeRepo(new SyncRestProvider(() -> apiKey));

        NewCryptoCodeRepo.VerificationCodeResult first = requestCode(repo);
        assertTrue(first instanceof NewCryptoCodeRepo.VerificationCodeResult.Success);
        // The first answer must carry the time after which another code may be asked for.
        assertNotNull(((NewCryptoCodeRepo.VerificationCodeResult.Success) first).getData().getNextRetryAvailableAt());

        NewCryptoCodeRepo.VerificationCodeResult second = requestCode(repo);
        assertTrue(second instanceof NewCryptoCodeRepo.VerificationCodeResult.RateLimited);
        // The rate-limit message is only required to contain a whole number followed by "seconds".
        assertTrue(((NewCryptoCodeRepo.VerificationCodeResult.RateLimited) second).getMessage().matches(".*\\d+ seconds.*"));
    }

    @Test
    public void withoutAKeyNothingIsSent() throws Exception {
        // The supplier returns null, so no key is available and the result is a Failure.
        NewCryptoCodeRepo repo = new NewCryptoCodeRepo(new SyncRestProvider(() -> null));

        NewCryptoCodeRepo.VerificationCodeResult result = requestCode(repo);
        assertTrue(result instanceof NewCryptoCodeRepo.VerificationCodeResult.Failure);
        // The detail text is matched exactly.
        assertEquals("Cannot initialize request",
                ((NewCryptoCodeRepo.VerificationCodeResult.Failure) result).getError().getDetail());
    }
}

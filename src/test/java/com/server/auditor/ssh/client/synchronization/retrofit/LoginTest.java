/*
 * Calls the login endpoint through RetrofitHelper's interface without an API key, against
 * SyncServerRule's server with one account added before each test. Each test reads either the
 * ApiKey body on 200 or the error body parsed with Gson into the model for that status: 401 for a
 * wrong password, 487 for a missing or wrong second-factor code, and 490 when the server's minimum
 * version is above the app's. The success test also passes the key to getAuthSyncRestInterface to
 * show it opens the authenticated calls.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import retrofit2.Response;
import syncserver.SyncServerRule;

/** Login against the replacement server: 200 with the account key, 487 two-factor, 490 app too old. */
public class LoginTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @Before
    public void setUp() {
        // Adds the account straight on the server, so no registration request is needed.
        rule.server().addAccount("user@example.com", "70617373");
    }

    @Test
    public void rightPasswordGivesTheApiKey() throws Exception {
        Response<ApiKey> response = RetrofitHelper.getSyncRestInterface()
                .login(new UserAuthModel("user@example.com", "70617373")).execute();

        assertEquals(200, response.code());
        ApiKey key = response.body();
        assertEquals("user@example.com", key.getUsername());
        assertNotNull(key.getAuthorization());
        // The authorization string and both salts must all be present in the returned key.
        assertNotNull(key.getBase64Salt());
        assertNotNull(key.getBase64HMacSalt());
        // the key opens the authenticated calls
        assertEquals(200, RetrofitHelper.getAuthSyncRestInterface(key).getBulkAccount().execute().code());
    }

    @Test
    public void wrongPasswordGivesDetail() throws Exception {
        Response<ApiKey> response = RetrofitHelper.getSyncRestInterface()
                .login(new UserAuthModel("user@example.com", "00")).execute();

        // On a failed response the detail comes from errorBody, not body.
        UserLoginErrorModel error = new Gson().fromJson(response.errorBody().string(), UserLoginErrorModel.class);
        assertEquals(401, response.code());
        assertEquals("Wrong username or password.", error.getDetail());
    }

    @Test
    public void twoFactorCodeIsAskedForThenAccepted() throws Exception {
        rule.server().getAccount("user@example.com").twoFactorCode = "123456";
        UserAuthModel user = new UserAuthModel("user@example.com", "70617373");

        Response<ApiKey> first = RetrofitHelper.getSyncRestInterface().login(user).execute();
        assertEquals(487, first.code());
        // First attempt sends no token, and the error model reports that a code is required.
        assertTrue(new Gson().fromJson(first.errorBody().string(), UserLoginErrorModel.class).isAuthiCodeRequired());

        // A wrong token still gives 487, this time with isAuthyCode set, which marks the code as
        // wrong rather than missing.
        user.setAuthyToken("654321");
        Response<ApiKey> wrong = RetrofitHelper.getSyncRestInterface().login(user).execute();
        UserLoginErrorModel wrongCode = new Gson().fromJson(wrong.errorBody().string(), UserLoginErrorModel.class);
        assertEquals(487, wrong.code());
        assertTrue(wrongCode.isAuthyCode());

        user.setAuthyToken("123456");
        Response<ApiKey> second = RetrofitHelper.getSyncRestInterface().login(user).execute();
        assertEquals(200, second.code());
        assertEquals("user@example.com", second.body().getUsername());
    }

    @Test
    public void tooOldAppGets490WithTheRequiredVersion() throws Exception {
        // A minimum version above the app's makes the server refuse the login before checking
        // anything else in this test.
        rule.server().setMinVersion("99.0");
        Response<ApiKey> response = RetrofitHelper.getSyncRestInterface()
                .login(new UserAuthModel("user@example.com", "70617373")).execute();

        assertEquals(490, response.code());
        MinimalVersionErrorModel error =
                new Gson().fromJson(response.errorBody().string(), MinimalVersionErrorModel.class);
        // The error model's toString ends with the version the server requires.
        assertTrue(error.toString().endsWith("Required version: 99.0"));
    }
}

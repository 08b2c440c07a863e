/*
 * Registers accounts on SyncServerRule's server through the interface without an API key, checking
 * the username check before and after registration, the 400 for an email registered twice, login
 * with the new account, and the field error for a blank username.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.CheckUsernameBadRequest;

import org.junit.Rule;
import org.junit.Test;

import okhttp3.ResponseBody;
import retrofit2.Response;
import syncserver.SyncServerRule;

/** Username check, registration (201, then 400 for a taken email) and login with the new account. */
public class RegistrationTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    /**
     * Builds a registration whose password and confirmation match.
     */
    private static User user(String email) {
        return new User(email, "70617373", "70617373", "google_play", "", "monthly", "", "com.example");
    }

    @Test
    public void newUserRegistersAndSignsIn() throws Exception {
        SyncRestInterface rest = RetrofitHelper.getSyncRestInterface();
        CheckUsernameResponse free = rest.checkUsername(new CheckUsernameModel("new@example.com")).execute().body();
        assertTrue(free.getResult());

        assertEquals(201, rest.register(user("new@example.com")).execute().code());

        // After registering, the same name is reported as taken.
        assertFalse(rest.checkUsername(new CheckUsernameModel("new@example.com")).execute().body().getResult());
        Response<ResponseBody> again = rest.register(user("new@example.com")).execute();
        assertEquals(400, again.code());
        // The second registration with the same email gets 400 with already exists in its body,
        // and the first account can still sign in.
        assertTrue(again.errorBody().string().contains("already exists"));
        assertEquals(200, rest.login(new UserAuthModel("new@example.com", "70617373")).execute().code());
    }

    @Test
    public void blankUsernameIsAFieldError() throws Exception {
        Response<CheckUsernameResponse> response =
                RetrofitHelper.getSyncRestInterface().checkUsername(new CheckUsernameModel("")).execute();

        assertEquals(400, response.code());
        // The 400 body maps to CheckUsernameBadRequest, whose getUsernameError gives the field's
        // message.
        CheckUsernameBadRequest error = new Gson().fromJson(response.errorBody().string(), CheckUsernameBadRequest.class);
        assertEquals("This field may not be blank.", error.getUsernameError());
    }
}

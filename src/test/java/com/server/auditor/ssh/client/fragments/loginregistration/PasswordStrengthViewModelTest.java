/*
 * Checks the breach lookup of PasswordStrengthViewModel against a range endpoint served by the
 * test sync server. The endpoint is set through a system property before each test and cleared
 * after it. check() blocks on the main looper until the callback delivers a rating.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static testsupport.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;

import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import syncserver.SyncServerRule;

/** The registration form's breach check: the hash prefix goes to the range service, the suffix is found in its answer. */
@RunWith(RobolectricTestRunner.class)
public class PasswordStrengthViewModelTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @Before
    public void pointAtRangeService() {
        // A system property, so it is cleared in clear() to keep it from reaching later tests in
        // the same JVM.
        System.setProperty(RetrofitHelper.PWNED_PASSWORDS_URL_SETTING, rule.server().getBaseUrl() + "pwned/");
    }

    @After
    public void clear() {
        System.clearProperty(RetrofitHelper.PWNED_PASSWORDS_URL_SETTING);
    }

    private int check(String password) {
        // Integer.MIN_VALUE marks "no answer yet"; it differs from every rating the tests expect,
        // which are 1, 0 and -1.
        AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        new PasswordStrengthViewModel().startPasswordBreachChecking(password, rating -> {
            result.set(rating);
            return kotlin.Unit.INSTANCE;
        });
        waitFor(() -> result.get() != Integer.MIN_VALUE);
        return result.get();
    }

    @Test
    public void leakedPasswordIsFoundAndOtherIsNot() {
        // 1 means the password was found in the range answer, 0 that it was not.
        assertEquals(1, check("password"));
        assertEquals(0, check("a long passphrase nobody has used"));
    }

    @Test
    public void anErrorAnswerOfTheRangeServiceIsAFailedCheck() {
        // The "gone/" path makes the server answer with an error, which the check reports as -1.
        System.setProperty(RetrofitHelper.PWNED_PASSWORDS_URL_SETTING, rule.server().getBaseUrl() + "gone/");
        assertEquals(-1, check("a long passphrase nobody has used"));
    }
}

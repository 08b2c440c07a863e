/*
 * Checks the asynchronous online check against Robolectric's connectivity shadow. Each call
 * collects the callback's answers in a list, waits with MainLooper.waitFor until one arrives, and
 * requires exactly one. The test then swaps the shadowed active network from the default to a
 * disconnected Wi-Fi network and then to none, expecting online, offline and offline.
 */
package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

/** The online check answers on the main thread: online with a connected network, offline without one. */
@RunWith(RobolectricTestRunner.class)
public class AsyncOnlineCheckerTest {

    private static Boolean check() throws InterruptedException {
        // The callback may add from another thread than the one polling in waitFor, so a
        // copy-on-write list keeps the adds and reads consistent.
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        AsyncOnlineCheckerKt.asyncOnlineChecker(isOnline -> {
            answers.add(isOnline);
            return Unit.INSTANCE;
        });
        waitFor(() -> !answers.isEmpty());
        // waitFor returns on the first answer, so this only catches a second answer that arrived
        // before that point.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void onlineOnlyWithConnectedNetwork() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The test has set no network yet, so the shadow's default active network is used and must
        // count as online.
        assertEquals(true, check());

        // The network is marked available (the boolean argument) but disconnected, so being
        // available is not enough to count as online.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertEquals(false, check());

        // With no active network at all, the answer is also offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals(false, check());
    }
}

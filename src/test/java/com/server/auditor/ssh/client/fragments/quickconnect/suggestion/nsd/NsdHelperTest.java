package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Quick-connect discovery: a service that the test registers is found, and after the timeout
 * that follows the last found service, discovery stops, the service is resolved and handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class NsdHelperTest {

    private static final String SSH_TYPE = "_ssh._tcp.";

    @Test
    public void registeredServiceIsResolvedAfterTimeout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NsdManager nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager shadowNsd = shadowOf(nsdManager);

        NsdServiceInfo registered = new NsdServiceInfo();
        registered.setServiceName("build box");
        registered.setServiceType(SSH_TYPE);
        registered.setPort(2222);
        List<String> events = new CopyOnWriteArrayList<>();
        nsdManager.registerService(registered, NsdManager.PROTOCOL_DNS_SD, new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                events.add("registered " + serviceInfo.getServiceName());
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            }
        });

        new NsdHelper(context).startSearch(new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                events.add("start failed");
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                events.add("stop failed");
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                events.add("started " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                events.add("stopped");
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                events.add("found " + serviceInfo.getServiceName() + " " + serviceInfo.getHost().getHostAddress()
                        + ":" + serviceInfo.getPort());
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        }, Collections.singletonList(SSH_TYPE));
        idle();

        // The shadow does not announce registered services: the test plays the network and
        // reports the registered service to the discovery that is running for its type.
        List<NsdManager.DiscoveryListener> discoveries = shadowNsd.getDiscoveryListeners(SSH_TYPE);
        assertEquals(1, discoveries.size());
        discoveries.get(0).onServiceFound(registered);

        // After the short timeout the discovery stops and the found service is resolved.
        long end = System.currentTimeMillis() + 15000;
        List<NsdManager.ResolveListener> resolves = shadowNsd.getResolveListeners(registered);
        while ((resolves == null || resolves.isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            resolves = shadowNsd.getResolveListeners(registered);
        }
        assertEquals(1, resolves.size());
        List<NsdManager.DiscoveryListener> left = shadowNsd.getDiscoveryListeners(SSH_TYPE);
        assertTrue(left == null || left.isEmpty());

        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(registered.getServiceName());
        resolved.setServiceType(SSH_TYPE);
        resolved.setPort(registered.getPort());
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolves.get(0).onServiceResolved(resolved);

        while (!events.contains("stopped") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(List.of("registered build box", "started " + SSH_TYPE, "found build box 127.0.0.1:2222", "stopped"),
                events);
    }
}

package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

/**
 * Opens and closes host chains: the jump hosts a connection goes through before its target. The
 * request that asked for the chain carries the target and hears back the local port of the
 * forwarded path.
 */
public final class HostChainSessionHelper {

    private int mNextChainId = 1;

    /** Opens the chain of jump hosts in front of the request's connection. */
    public void createHostChainSession(List<Host> jumpHosts,
                                       final LibTermiusInfoActivityController.InfoActivityRequest request) {
        final SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        Connection target = request.getConnection();
        if (storage == null || jumpHosts == null || jumpHosts.isEmpty() || target == null) {
            return;
        }
        final int chainId = mNextChainId++;
        final HostChainSession session = new HostChainSession(chainId, jumpHosts, target.getHost(),
                target.getSafeSshProperties().getPortOrDefaultValue(), storage.getInfoActivityController());
        storage.saveHostChainSession(chainId, session);
        session.connect(new HostChainSession.OnHostChainStateListener() {
            @Override
            public void onChainConnected(int localPort) {
                if (request.getResultListener() != null) {
                    request.getResultListener().onChainConnected(chainId, localPort);
                }
            }

            @Override
            public void onChainFailed(Exception e) {
                storage.mHostChainSessions.remove(chainId);
                storage.getInfoActivityController().post(new LibTermiusInfoActivityController.InfoActivityRequest(
                        request.getId(), LibTermiusInfoActivityController.InfoActivityRequest.Type.FAILED,
                        e.getMessage(), request.getResultListener()));
            }
        });
    }

    public void closeHostChainSession(int id) {
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage == null) {
            return;
        }
        HostChainSession session = storage.getHostChainSession(id);
        if (session != null) {
            session.close();
            storage.mHostChainSessions.remove(id);
        }
    }
}

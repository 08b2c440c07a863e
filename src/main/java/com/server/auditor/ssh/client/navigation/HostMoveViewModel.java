package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.e0;
import androidx.lifecycle.n0;

import com.server.auditor.ssh.client.features.hosts.move.actions.HostMoveAction;
import com.server.auditor.ssh.client.models.Host;

public class HostMoveViewModel extends n0 {
    private e0<Host> host = new e0<>();
    private e0<HostMoveAction> action = new e0<>();
    private e0<Boolean> moveInProgress = new e0<>();

    /**
     * Only the progress flag gets a value at construction. Host and action stay unset until their
     * setters run.
     */
    public HostMoveViewModel() {
        moveInProgress.b(false);
    }

    public void setAction(HostMoveAction action) {
        this.action.b(action);
    }

    public void setHost(Host host) {
        this.host.b(host);
    }

    public void setMoveInProgress(boolean isInProgress) {
        moveInProgress.b(isInProgress);
    }

    /**
     * clearHost and clearAction store null, so the getters may return null.
     */
    public void clearHost() {
        host.b(null);
    }

    public void clearAction() {
        action.b(null);
    }

    public void resetMoveInProgress() {
        moveInProgress.b(false);
    }

    public Host getHost() {
        return host.a();
    }

    public HostMoveAction getAction() {
        return action.a();
    }

    public Boolean isMoveInProgress() {
        return moveInProgress.a();
    }
}

/*
 * Holds the state of a host move in a ViewModel: the host being moved, the chosen move action and
 * whether a move is running, each in its own LiveData. Host and action start empty and the
 * progress flag starts false. Every setter uses setValue, so it must be called on the main thread.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.features.hosts.move.actions.HostMoveAction;
import com.server.auditor.ssh.client.models.Host;

public class HostMoveViewModel extends ViewModel {
    private MutableLiveData<Host> host = new MutableLiveData<>();
    private MutableLiveData<HostMoveAction> action = new MutableLiveData<>();
    private MutableLiveData<Boolean> moveInProgress = new MutableLiveData<>();

    public HostMoveViewModel() {
        moveInProgress.setValue(false);
    }

    public void setAction(HostMoveAction action) {
        this.action.setValue(action);
    }

    public void setHost(Host host) {
        this.host.setValue(host);
    }

    public void setMoveInProgress(boolean isInProgress) {
        moveInProgress.setValue(isInProgress);
    }

    public void clearHost() {
        host.setValue(null);
    }

    public void clearAction() {
        action.setValue(null);
    }

    public void resetMoveInProgress() {
        moveInProgress.setValue(false);
    }

    public Host getHost() {
        return host.getValue();
    }

    public HostMoveAction getAction() {
        return action.getValue();
    }

    /**
     * Returns a Boolean, which is never null here because the constructor, reset and the setter
     * always store a value.
     */
    public Boolean isMoveInProgress() {
        return moveInProgress.getValue();
    }
}

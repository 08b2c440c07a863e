package com.server.auditor.ssh.client.fragments.userprofile;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.synchronization.retrofit.TeamMemberPublicKeyCollection;

/**
 * Keeps the last list of team members' public keys across configuration changes.
 */
public class TeamKeyManagementViewModel extends ViewModel {
    private final MutableLiveData<TeamMemberPublicKeyCollection> publicKeys = new MutableLiveData<>();

    public MutableLiveData<TeamMemberPublicKeyCollection> getPublicKeys() {
        return publicKeys;
    }
}

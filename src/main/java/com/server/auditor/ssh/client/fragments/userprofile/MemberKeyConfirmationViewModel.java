package com.server.auditor.ssh.client.fragments.userprofile;

import androidx.lifecycle.ViewModel;

/**
 * The view model of the own public-key confirmation screen; the screen keeps no state across
 * configuration changes beyond what it reads from the preferences.
 */
public class MemberKeyConfirmationViewModel extends ViewModel {
}

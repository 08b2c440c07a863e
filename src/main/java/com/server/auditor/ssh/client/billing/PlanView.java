package com.server.auditor.ssh.client.billing;

/**
 * The plan screen that BillingHelper serves: it can be closed once the store has answered.
 */
public interface PlanView {
    void onCloseClicked();
}

package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.e0;

import com.server.auditor.ssh.client.billing.BillingHelper;

public class SharedSelectionViewModel extends ViewModel {
    private e0<BillingHelper> selection = new e0<>();

    /**
     * Every new instance passes null to b on its selection holder through clearSelection.
     */
    public SharedSelectionViewModel() {
        clearSelection();
    }

    private void clearSelection() {
        this.selection.b(null);
    }

    /**
     * Returns the same holder every time, so all observers share one selection.
     */
    public e0<BillingHelper> getSelection() {
        return this.selection;
    }
}

package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.server.auditor.ssh.client.billing.BillingHelper;

public class SharedSelectionViewModel extends ViewModel {
    private MutableLiveData<BillingHelper> selection = new MutableLiveData<>();

    /**
     * Every new instance passes null to setValue on its selection holder through clearSelection.
     */
    public SharedSelectionViewModel() {
        clearSelection();
    }

    private void clearSelection() {
        this.selection.setValue(null);
    }

    /**
     * Returns the same holder every time, so all observers share one selection.
     */
    public MutableLiveData<BillingHelper> getSelection() {
        return this.selection;
    }
}

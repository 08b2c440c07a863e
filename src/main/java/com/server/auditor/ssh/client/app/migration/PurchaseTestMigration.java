/*
 * Sets the purchase-flow variant to "a_type" when the purchase test init flag is true. A false or
 * missing flag writes nothing.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public class PurchaseTestMigration implements PreferenceMigration {

    @Override
    public void migrate(SharedPreferences preferences) {
        boolean shouldInitPurchaseTest = preferences.getBoolean("key_should_init_purchase_test", false);
        if (shouldInitPurchaseTest) {
            preferences.edit()
                    .putString("key_purchase_flow_a_b_type", "a_type")
                    .apply();
        }
    }
}

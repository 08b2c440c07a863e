/*
 * Deletes the master_password_hash entry with no check; removing an absent key leaves the
 * preferences unchanged.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public final class MasterPasswordMigration
  implements PreferenceMigration
{
  @Override
  public void migrate(SharedPreferences preferences)
  {
    preferences.edit().remove("master_password_hash").apply();
  }
}

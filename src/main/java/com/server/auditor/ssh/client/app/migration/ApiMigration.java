/*
 * Marks the preferences as already migrated to the API when no SA_KEY string is stored. A
 * non-empty key leaves the flag untouched.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;
import android.text.TextUtils;

public final class ApiMigration
  implements PreferenceMigration
{
  private final String saKeyPreference = "SA_KEY";
  private final String migratedKey = "sharedPreferencesIsAPIMigrated";
  
  @Override
  public void migrate(SharedPreferences preferences)
  {
    if (TextUtils.isEmpty(preferences.getString(saKeyPreference, ""))) {
      preferences.edit().putBoolean(migratedKey, true).apply();
    }
  }
}

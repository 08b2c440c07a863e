/*
 * Removes both choose-plan experiment preferences, the init flag and the group, in one editor
 * batch applied asynchronously.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public final class ChoosePlanExperimentMigration
  implements PreferenceMigration
{
  @Override
  public void migrate(SharedPreferences preferences)
  {
    preferences.edit().remove("should_init_choose_plan_experiment").remove("choose_plan_experiment_group").apply();
  }
}

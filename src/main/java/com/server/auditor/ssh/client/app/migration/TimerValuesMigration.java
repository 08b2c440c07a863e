/*
 * Rewrites two timer preferences from stored ints into strings, the swipe timer first and then the
 * PIN code time.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public final class TimerValuesMigration
  implements PreferenceMigration
{
  private final void migrateSwipeTimer(SharedPreferences preferences)
  {
    // The stored int is an index into this table. For example, 3 becomes "10". The index must be
    // within 0 to 4, or the array access throws.
    String[] values = { "500", "250", "100", "10", "1" };
    if (preferences.contains("swipe_timer_serverauditor"))
    {
      int index = preferences.getInt("swipe_timer_serverauditor", 2);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("swipe_timer_serverauditor", values[index]);
      editor.apply();
    }
  }

  private final void migratePinCodeTime(SharedPreferences preferences)
  {
    if (preferences.contains("pin_code_time"))
    {
      // Unlike the swipe timer, this int is kept as the number itself; for example, 5 becomes "5".
      int value =  preferences.getInt("pin_code_time", 5);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("pin_code_time", String.valueOf(value));
      editor.apply();
    }
  }

  @Override
  public void migrate(SharedPreferences preferences)
  {
    migrateSwipeTimer(preferences);
    migratePinCodeTime(preferences);
  }
}

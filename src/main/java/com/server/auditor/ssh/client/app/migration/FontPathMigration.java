/*
 * Replaces a stored Operator Mono font path with the Source Code Pro path and leaves any other
 * font choice alone.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class FontPathMigration
  implements PreferenceMigration
{
  private final String sourceCodeFontPath = "fonts/SourceCodePro-Medium.ttf";
  private final String operatorFontPath = "fonts/OperatorMono-Medium.ttf";
  private final String fontPreferenceKey = "fontTerminal";
  
  @Override
  public void migrate(SharedPreferences preferences)
  {
    try
    {
      // contains is checked first so a missing key is never compared. The catch swallows errors
      // such as a non-string value under the key, and the migration then does nothing.
      if ((preferences.contains(fontPreferenceKey)) && 
        (Intrinsics.areEqual(preferences.getString(fontPreferenceKey, ""), operatorFontPath)))
      {
        preferences.edit().putString(fontPreferenceKey, sourceCodeFontPath).apply();
      }
    }
    catch (Exception ignored) {}
  }
}

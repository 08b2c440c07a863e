/*
 * Reports whether the bell is enabled from the show_bell preference, which defaults to false when
 * unset.
 */
package com.server.auditor.ssh.client.app.repository;

import com.server.auditor.ssh.client.app.AppPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BellSettings {
   /**
    * The preference is read on each call, so a changed show_bell value takes effect without
    * rebuilding this object.
    */
   private final AppPreferences preferences;

   static {
      new BellSettings.Companion(null);
   }

   public BellSettings(AppPreferences preferences) {
      this.preferences = preferences;
   }

   public final boolean isBellEnabled() {
      return this.preferences.getBoolean("show_bell", false);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructor_marker) {
         this();
      }
   }
}

/*
 * Helpers for stored boolean flags whose value is a key string with "true" or "false" appended;
 * appendFlag builds such a value and parseFlagSuffix reads it back.
 */
package com.server.auditor.ssh.client.pincode;

import kotlin.jvm.internal.Intrinsics;

public final class PinCodeHelper {
  public static final String appendFlag(boolean enabled, String n) {
    return n + String.valueOf(enabled);
  }

  /**
   * Returns defaultValue when name is shorter than prefix plus four characters or does not start
   * with prefix. Otherwise Boolean.parseBoolean reads the remainder, so prefix+"true" gives true
   * and prefix+"false" or any other tail gives false.
   */
  public static final boolean parseFlagSuffix(String name, String prefix, boolean defaultValue) {
    // too short to hold the prefix followed by a boolean
    if (name.length() < prefix.length() + 4) return defaultValue;

    if (Intrinsics.areEqual((Object) name.subSequence(0, prefix.length()), (Object) prefix)) {
      String endPart = name.subSequence(prefix.length(), name.length()).toString();
      return Boolean.parseBoolean(endPart);
    }

    return defaultValue;
  }
}

/*
 * Caches the in-app message response as JSON in one preference string and reads it back as a
 * three-way result. saveCache serializes with Gson and removes the entry if that fails. loadCache
 * returns Empty for a missing or empty string, Success with the parsed response otherwise, and
 * Failure wrapping any exception. clearCache also drops the forced action ids key.
 */
package com.server.auditor.ssh.client.app.repository;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.repository.InAppNotificationsApiRepository.InAppMessageResponse;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationsCache {
    private final AppPreferences preferences;
    /**
     * One Gson instance serves both saving and loading, so both use the same default
     * serialization.
     */
    private final Gson gson;

    public NotificationsCache(AppPreferences preferences) {
        this.preferences = preferences;
        this.gson = new Gson();
    }

    /**
     * Also removes key_notifications_forced_action_ids, which this class never writes, so both
     * entries are gone after one apply.
     */
    public final void clearCache() {
        preferences.edit()
                .remove("key_notifications_cache")
                .remove("key_notifications_forced_action_ids")
                .apply();
    }

    public final void saveCache(InAppMessageResponse response) {
        try {
            String string = gson.toJson(response);
            preferences.edit()
                    .putString("key_notifications_cache", string)
                    .apply();
        } catch (Exception e) {
            // Removing the entry on failure means a later loadCache reports Empty instead of
            // parsing an older response.
            preferences.edit()
                    .remove("key_notifications_cache")
                    .apply();
        }
    }

    public final CacheResult<InAppMessageResponse> loadCache() {
        CacheResult result;
        try {
            String string = preferences.getString("key_notifications_cache", "");
            boolean isEmpty;
            // The default "" covers a missing key. Both a missing key and a stored empty string
            // give Empty, never a parse Failure.
            if (string == null || string.length() == 0) {
                isEmpty = true;
            } else {
                isEmpty = false;
            }

            if (isEmpty) {
                result = CacheResult.Empty.INSTANCE;
            } else {
                // Malformed JSON makes fromJson throw, and the catch below reports that as
                // Failure.
                result = new CacheResult.Success<>(gson.fromJson(string, InAppMessageResponse.class));
            }
        } catch (Exception e) {
            result = new CacheResult.Failure(e);
        }

        return result;
    }

    /**
     * Result of loadCache: one of Success, Empty or Failure, which callers tell apart with
     * instanceof.
     */
    public abstract static class CacheResult<T> {
        private CacheResult() {}

        public CacheResult(DefaultConstructorMarker constructor_marker) {
            this();
        }

        public static final class Success<T> extends CacheResult<T> {
            private final T result;

            public Success(T result) {
                super(null);
                this.result = result;
            }

            public final T getResult() {
                return result;
            }

            /**
             * Equal when the other object is a Success whose result compares equal null-safely, so
             * two Successes holding null are equal.
             */
            @Override
            public boolean equals(Object other) {
                if (this != other) {
                    if (!(other instanceof Success) || !Intrinsics.areEqual(result, ((Success) other).result)) {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public int hashCode() {
                Object value = this.result;
                return value != null ? value.hashCode() : 0;
            }

            @Override
            public String toString() {
                return "Success(result=" + this.result + ")";
            }
        }

        public static final class Empty extends CacheResult {
            /**
             * A single shared instance, so Empty results can be compared by identity.
             */
            public static final Empty INSTANCE = new Empty();

            private Empty() {
                super(null);
            }
        }

        public static final class Failure extends CacheResult {
            private final Exception exception;

            public Failure(Exception exception) {
                super(null);
                this.exception = exception;
            }

            @Override
            public boolean equals(Object other) {
                if (this != other) {
                    // Exceptions are compared with their own equals, which is identity unless
                    // overridden, so two separate Failures are usually unequal.
                    if (!(other instanceof Failure) || !Intrinsics.areEqual(exception, ((Failure) other).exception)) {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public int hashCode() {
                Object value = this.exception;
                return value != null ? value.hashCode() : 0;
            }

            @Override
            public String toString() {
                return "Error(exception=" + this.exception + ")";
            }
        }
    }
}

/*
 * Holds the values the flow collects: the entered password and code, whether the password was
 * judged strong enough, and a resend cooldown timestamp. equals, hashCode and toString are
 * value-based over all four fields. The no-argument constructor starts from empty strings, false
 * and 0.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import kotlin.jvm.internal.Intrinsics;

public final class StateData {
    private String password;
    private String code;
    private boolean passwordIsStrengthEnough;
    /**
     * Set only through the four-argument constructor; equals, hashCode and toString include it.
     */
    private long resendCoolDownUntil;


    public final boolean isPasswordStrengthEnough() {
        return this.passwordIsStrengthEnough;
    }


    public final void setPasswordStrengthEnough(boolean passwordIsStrengthEnough) {
        this.passwordIsStrengthEnough = passwordIsStrengthEnough;
    }


    public final String getCode() {
        return this.code;
    }


    public final void setCode(String code) {
        this.code = code;
    }


    public final String getPassword() {
        return this.password;
    }


    public final void setPassword(String password) {
        this.password = password;
    }


    public StateData() {
        this("", "", false, 0L);
    }


    public StateData(String password, String code, boolean passwordIsStrengthEnough, long resendCoolDownUntil) {
        this.password = password;
        this.code = code;
        this.passwordIsStrengthEnough = passwordIsStrengthEnough;
        this.resendCoolDownUntil = resendCoolDownUntil;
    }


    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof StateData) {
                StateData data = (StateData)other;
                // Intrinsics.areEqual is null-safe, so two null passwords or two null codes
                // compare equal.
                if (Intrinsics.areEqual(this.password, data.password) && Intrinsics.areEqual(this.code, data.code)
                        && this.passwordIsStrengthEnough == data.passwordIsStrengthEnough
                        && this.resendCoolDownUntil == data.resendCoolDownUntil) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        // Folds each field with factor 31 in declaration order, with null counting as 0:
        // ((h(password)*31 + h(code))*31 + flag)*31 + Long.hashCode(time). A default instance
        // hashes to 0, since the empty string's hash, false and 0L all give 0.
        int result = (this.password != null ? this.password.hashCode() : 0) * 31;
        result = (result + (this.code != null ? this.code.hashCode() : 0)) * 31;
        int strongEnough = this.passwordIsStrengthEnough ? 1 : 0;
        return (result + strongEnough) * 31 + Long.hashCode(this.resendCoolDownUntil);
    }


    @Override
    public String toString() {
        return "StateData(password=" + this.password + ", code=" + this.code + ", passwordIsStrengthEnough="
                + this.passwordIsStrengthEnough + ", resendCoolDownUntil=" + this.resendCoolDownUntil + ")";
    }

}

/*
 * Maps the "password_strength" split treatment, requested with a platform attribute of android,
 * either to an experiment group or to a string value. The single INSTANCE serves both lookups.
 * Each call asks the split client again and caches nothing. getPasswordStrengthValue checks a
 * resource flag first and falls back to "baseline" when the flag is off, the client is missing or
 * the treatment is not one of the three known names.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SplitClientManager;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker.ExperimentGroupA;

import io.split.android.client.SplitClient;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordStrengthExperiment {
    public static final PasswordStrengthExperiment INSTANCE = new PasswordStrengthExperiment();

    private PasswordStrengthExperiment() {
    }

    /**
     * Builds a fresh map on each call, passed as the attributes of the treatment request.
     */
    private final Map<String, Object> getPlatformParams() {
        HashMap hashMap = new HashMap();
        hashMap.put("platform", "android");
        return hashMap;
    }

    public final ExperimentGroupA getPasswordStrengthExperiment() {
        String a;
        SplitClient client = SplitClientManager.INSTANCE.getClient();
        // A null client or a null treatment skips straight to returning null. Each branch below
        // checks the hash first and then confirms with equals, so only an exact match of one of
        // the three names yields a group.
        if (client != null && (a = client.getTreatment("password_strength", getPlatformParams())) != null) {
            int hashCode = a.hashCode();
            if (hashCode != -1720785339) {
                if (hashCode != -1558007573) {
                    if (hashCode == 1440826930 && a.equals("unrestricted-registration")) {
                        return ExperimentGroupA.EXP_1_UNRESTRICTEDREGISTRATION;
                    }
                } else if (a.equals("restricted-registration")) {
                    return ExperimentGroupA.EXP_1_RESTRICTEDREGISTRATION;
                }
            } else if (a.equals("baseline")) {
                return ExperimentGroupA.EXP_1_BASELINE;
            }
        }
        return null;
    }

    public final String getPasswordStrengthValue() {
        if (isPasswordStrengthEnabled()) {
            SplitClient client = SplitClientManager.INSTANCE.getClient();
            String a = client != null ? client.getTreatment("password_strength", INSTANCE.getPlatformParams()) : null;
            return (!Intrinsics.areEqual((Object) a, (Object) "baseline") && !Intrinsics.areEqual((Object) a, (Object) "restricted-registration") && !Intrinsics.areEqual((Object) a, (Object) "unrestricted-registration")) ? "baseline" : a;
        }
        return "baseline";
    }

    public final boolean isPasswordStrengthEnabled() {
        return TermiusApplication.getAppContext().getResources().getBoolean(R.bool.ft_password_strength_enabled);
    }
}

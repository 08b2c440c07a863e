/*
 * Picks the social-login variant for the current user from a Split treatment, gated by a boolean
 * resource flag. Callers receive one of four known variant names, and "disabled" is the fallback.
 */
package com.server.auditor.ssh.client.onboarding;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SplitClientManager;
import com.server.auditor.ssh.client.app.TermiusApplication;

public final class SocialLoginExperiment {
    public static final SocialLoginExperiment INSTANCE = new SocialLoginExperiment();

    private SocialLoginExperiment() {
    }

    public final String getSocialLoginVariant() {
        if (!isExperimentEnabled()) {
            return "disabled";
        }
        io.split.android.client.SplitClient client = SplitClientManager.INSTANCE.getClient();
        String string = client != null ? client.getTreatment("social_login_android") : null;
        // A missing client gives a null treatment, which matches none of the names and so becomes
        // "disabled". Any other unrecognised treatment, such as "control", also maps to
        // "disabled".
        return (kotlin.jvm.internal.Intrinsics.areEqual((Object) string, (Object) "disabled") || kotlin.jvm.internal.Intrinsics.areEqual((Object) string, (Object) "baseline") || kotlin.jvm.internal.Intrinsics.areEqual((Object) string, (Object) "newWelcome") || kotlin.jvm.internal.Intrinsics.areEqual((Object) string, (Object) "newWelcomeWithGoogle")) ? string : "disabled";
    }

    public final boolean isExperimentEnabled() {
        return TermiusApplication.getInstance().getResources().getBoolean(R.bool.ft_google_sso_experiment_enabled);
    }
}

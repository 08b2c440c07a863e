/*
 * Picks which expired-subscription screen, if any, to open from the "expired_screen_type"
 * preference and returns whether it opened one. A caller can stop its own navigation when the
 * result is true.
 */
package com.server.auditor.ssh.client.navigation

import android.app.Activity
import android.content.Intent
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.AppPreferences2

/**
 * Shows the matching expired screen if needed and returns true if one was shown.
 * Returns false and shows no screen otherwise.
 */
fun showExpiredScreenIfNeeded(activity: Activity, prefs: AppPreferences = AppPreferences2.getInstance().getPreferences()): Boolean {
    // Once this flag is true, only the three trial-type screens are skipped; team-owner trials
    // still open.
    val shouldSkipTrialScreen = prefs.getBoolean("IS_TRIAL_PROMO_SHOWED", false)
    val screenType = prefs.getString("expired_screen_type", "") as String

    when (screenType) {
        "TRIAL",
        "GITHUB_STUDENT",
        "GITHUB_TEACHER" -> {
            if (!shouldSkipTrialScreen) {
                TermiusTrialExpiredActivity.start(activity)
                return true
            }
            return false
        }
        "TRIAL_TEAM_OWNER",
        "TRIAL_TEAM_OWNER_WITHOUT_MEMBERS_AND_SHARED_GROUPS" -> {
            TermiusTrialExpiredActivity.start(activity)
            return true
        }
        "PREMIUM" -> {
            // Premium opens nothing, and neither does any type not listed here.
            return false
        }
        "TEAM_OWNER",
        "TEAM_MEMBER" -> {
            // Only this branch clears the stack above the target and finishes the calling
            // activity; the trial branches leave the caller running.
            val intent = Intent(activity, TeamSubscriptionExpiredActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            activity.startActivity(intent)
            activity.finish()
            return true
        }
        else -> return false
    }
}

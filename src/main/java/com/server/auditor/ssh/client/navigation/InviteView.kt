package com.server.auditor.ssh.client.navigation

/**
 * The screen that asks the server to mail the team-creation instructions to the team's manager
 * (TeamCreationActivity for TeamManagerEmailFragment).
 */
interface InviteView {
    fun sendInvite(email: String)
}

package com.server.auditor.ssh.client.fragments.loginregistration

/**
 * Posted when registration finds the email already used: LoginActivity switches to the login form
 * with it.
 */
data class ExistingAccountEvent(val email: String)

package com.server.auditor.ssh.client.navigation

import com.server.auditor.ssh.client.fragments.hostngroups.GroupFormState

/**
 * What the downgrade asks of a group form state once the team's groups are the account's own
 * again: a new form state holds no edited group or sharing choice, so there is nothing of it to
 * drop; the groups are read again from the database by the next form.
 */
internal fun GroupFormState.reset() = Unit

package com.server.auditor.ssh.client.features.hosts.move.actions

/**
 * The move a host is under (HostMoveViewModel keeps it while the move runs). No code of the app
 * names a kind of move yet, so it is only the type the view model holds.
 */
interface HostMoveAction

package com.server.auditor.ssh.client.knocking

/**
 * One step of a knock sequence
 *
 * @param type knock protocol or [KnockType.Pause]
 * @param delay the port for TCP and UDP knocks, the pause length in milliseconds for a pause
 */
data class KnockTarget(val type: KnockType, val delay: Int)

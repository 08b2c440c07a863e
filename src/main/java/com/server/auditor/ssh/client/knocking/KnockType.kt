package com.server.auditor.ssh.client.knocking

/**
 * Kind of one step of a knock sequence: a TCP connect, a UDP datagram, or a pause
 */
enum class KnockType {
    TCP,
    UDP,
    Pause
}

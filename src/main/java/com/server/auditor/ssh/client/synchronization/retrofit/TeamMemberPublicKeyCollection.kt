/*
 * A nullable list of member public keys, paired with nullable PagingMeta paging data.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

data class TeamMemberPublicKeyCollection(
        val objects: List<TeamMemberPublicKey>?,
        val meta: PagingMeta?
)

/*
 * Shared helpers for session wrappers that prepare a Connection before a session starts and report
 * connection changes. getClonedConnection and updateConnectionByType adjust a connection's
 * identity and its ssh or telnet properties. validateLibTermiusConnection checks the host,
 * username and key passphrase and answers through SshOptions callbacks. notifyConnectionsChanged
 * tells the rest of the app about changes, both on the main thread and by broadcast.
 */
package com.valmenex.termius.libtermius.wrappers

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.valmenex.termius.libtermius.Keygen
import com.valmenex.termius.libtermius.wrappers.options.SshOptions
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.models.Identity
import com.server.auditor.ssh.client.models.connections.Connection
import com.server.auditor.ssh.client.models.connections.ConnectionType
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties
import com.server.auditor.ssh.client.models.properties.SshProperties
import com.server.auditor.ssh.client.models.properties.TelnetProperties

abstract class SessionHelper<T> {

    /**
     * A visible identity is attached to the clone as it is; otherwise the clone keeps or gains its
     * own Identity and takes only the username, so no other field of a hidden identity is copied.
     */
    protected fun getClonedConnection(identity: Identity, connection: Connection): Connection {
        val resultConnection = connection.cloneConnection()

        if (identity.isVisible) {
            resultConnection.getOrCreateSshPropertiesIfNotExist().identity = identity
        } else {
            if (resultConnection.getOrCreateSshPropertiesIfNotExist().identity == null) {
                resultConnection.getOrCreateSshPropertiesIfNotExist().identity = Identity()
            }
            resultConnection.getOrCreateSshPropertiesIfNotExist().identity.username =
                identity.username
        }
        return resultConnection
    }

    /**
     * Synchronized on this helper; the notify task runs later on the main looper, while the
     * broadcast is sent at once from the calling thread.
     */
    @Synchronized
    fun notifyConnectionsChanged() {
        Handler(Looper.getMainLooper()).post { NotifyConnectionsChangedTask.notifyConnectionsChanged() }
        val intent = Intent("action_send_connections")
        TermiusApplication.getAppContext().sendBroadcast(intent)
    }

    /**
     * Switching type clears the other protocol's config. New properties get port 22 for ssh or 23
     * for telnet. Existing ssh properties get only the mosh flag updated, and existing telnet
     * properties are left unchanged. Any other type throws IllegalArgumentException after
     * connection.type has already been set.
     */
    protected fun updateConnectionByType(
        connection: Connection,
        connectionType: ConnectionType,
        useMosh: Boolean
    ) {
        connection.type = connectionType
        when (connectionType) {
            ConnectionType.ssh -> {
                connection.setConfig(ConnectionType.telnet, null)
                if (connection.sshProperties == null) {
                    val sshProperties = SshProperties().apply {
                        port = 22
                        setUseMosh(useMosh)
                    }
                    connection.setConfig(ConnectionType.ssh, sshProperties)
                } else {
                    connection.sshProperties?.setUseMosh(useMosh)
                }
            }
            ConnectionType.telnet -> {
                connection.setConfig(ConnectionType.ssh, null)
                if (connection.telnetProperties == null) {
                    val telnetProperties: ConnectionRemoteProperties = TelnetProperties().apply {
                        port = 23
                    }
                    connection.setConfig(ConnectionType.telnet, telnetProperties)
                }
            }
            else -> throw IllegalArgumentException("Unexpected connection type: It must be ssh or telnet only, but it is: ${connectionType.name}")
        }
    }

    /**
     * Checks run in order and stop at the first failure, so each call fires at most one callback:
     * a host that trims to empty, such as "  ", calls onFailed; an empty user calls
     * onPromptUsername; an encrypted private key with a null or empty passphrase calls
     * onPromptPassphrase.
     */
    protected fun validateLibTermiusConnection(connection: Connection, options: SshOptions): Boolean {
        var uri: String = connection.host?.trim() ?: ""

        if (uri.isEmpty()) {
            options.onFailed(TermiusApplication.getAppContext().getString(R.string.invalid_uri_format))
            return false
        }

        val user = connection.getSafeSshProperties().user
        if (TextUtils.isEmpty(user)) {
            options.onPromptUsername()
            return false
        }

        val sshKey = connection.getSafeSshProperties().sshKey
        // A missing key or empty private key text skips the passphrase check, so such connections
        // pass once host and user are present.
        if (sshKey != null && !TextUtils.isEmpty(sshKey.privateKey)) {
            val key: String = connection.getSafeSshProperties().sshKey.privateKey
            val pwd: CharSequence? =
                connection.getSafeSshProperties().sshKey.passphrase
            val keyself = Keygen.checkPrivateKeyEncrypted(key)
            if (keyself && (pwd == null || pwd.isEmpty())) {
                options.onPromptPassphrase("Passphrase:")
                return false
            }
        }
        return true
    }
}

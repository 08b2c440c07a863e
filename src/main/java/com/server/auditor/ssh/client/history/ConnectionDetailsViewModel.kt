/*
 * Turns a history entry into display strings held in LiveData for the details screen.
 * loadHostDetails sets the alias, clears the error, and formats the connect time both as a full
 * date and as a span relative to now. It then looks up a live connection under the entry's id. If
 * one exists for the same host, loadActiveConnectionDetails overwrites the alias and status from
 * it; otherwise the status reads disconnected.
 */
package com.server.auditor.ssh.client.history

import android.content.Context
import android.text.format.DateUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.models.ActiveConnection
import com.server.auditor.ssh.client.models.UsedHost
import com.server.auditor.ssh.client.models.connections.Connection
import com.valmenex.termius.libtermius.wrappers.SessionManager
import java.text.DateFormat
import java.util.Date

/**
 * What the connection details screen shows of a past connection: its name, its state (the live
 * session's while the session it was opened under is still open), when it connected, and an error.
 */
class ConnectionDetailsViewModel : ViewModel() {

    private val environmentVariables = MutableLiveData<String>()
    private val alias = MutableLiveData<CharSequence>()
    private val errorMessage = MutableLiveData<String>()
    private val status = MutableLiveData<String>()
    private val connectionTime = MutableLiveData<String>()
    private val relativeDate = MutableLiveData<String>()

    /**
     * Unlike the other getters, this one returns the mutable holder so the screen can set it.
     * Nothing in this class writes to it.
     */
    fun getEnvironmentVariables(): MutableLiveData<String> = environmentVariables

    fun getAlias(): LiveData<CharSequence> = alias

    fun getErrorMessage(): LiveData<String> = errorMessage

    fun getStatus(): LiveData<String> = status

    fun getConnectionTime(): LiveData<String> = connectionTime

    fun getRelativeDate(): LiveData<String> = relativeDate

    fun loadHostDetails(context: Context, usedHost: UsedHost) {
        alias.value = aliasOf(usedHost)
        errorMessage.value = null
        connectionTime.value = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(Date(usedHost.connectedAt))
        // The span is rounded to whole minutes. For example, a connection made 125 seconds ago
        // reads "2 minutes ago" in English.
        relativeDate.value = DateUtils.getRelativeTimeSpanString(usedHost.connectedAt,
            System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        val active = SessionManager.getInstance().getActiveConnection(usedHost.id.toInt())
        // An active connection with the same id but a different host id is treated as unrelated,
        // so the entry shows disconnected.
        if (active != null && active.hostId == usedHost.hostId) {
            loadActiveConnectionDetails(context, active)
        } else {
            status.value = statusText(context, ConnectionStatus.disconnected)
        }
    }

    fun loadActiveConnectionDetails(context: Context, activeConnection: ActiveConnection?) {
        // A null connection leaves every value as it was.
        if (activeConnection == null) {
            return
        }
        alias.value = aliasOf(activeConnection)
        status.value = statusText(context, activeConnection.connectionStatus)
    }

    /**
     * Uses the host when the alias is null or empty.
     */
    private fun aliasOf(connection: Connection): CharSequence? =
        if (connection.alias.isNullOrEmpty()) connection.host else connection.alias

    private fun statusText(context: Context, connectionStatus: ConnectionStatus): String =
        context.getString(when (connectionStatus) {
            ConnectionStatus.connecting -> R.string.history_status_connecting
            ConnectionStatus.connected -> R.string.history_status_connected
            ConnectionStatus.disconnected -> R.string.history_status_disconnected
        })
}

/*
 * Checks network connectivity on the IO dispatcher and hands the result to the callback on the
 * main thread.
 */
package com.server.auditor.ssh.client.utils

import android.content.Context
import android.net.ConnectivityManager
import com.server.auditor.ssh.client.app.TermiusApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun asyncOnlineChecker(callback: (Boolean) -> Unit) {
    val context = TermiusApplication.getAppContext()
    CoroutineScope(Dispatchers.IO).launch {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // The result is true only when an active network exists and reports itself connected; with
        // no active network it is false.
        val isConnected = activeNetwork != null &&
                activeNetwork.isConnected
        withContext(Dispatchers.Main) {
            callback.invoke(isConnected)
        }
    }
}

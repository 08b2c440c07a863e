/*
 * Hosts a two-step flow for requesting team-creation instructions: an email fragment first, then a
 * sent-confirmation fragment. The activity acts as the InviteView, so sendInvite receives the
 * entered email. It checks connectivity, runs the blocking request on a single background thread
 * and swaps in the confirmation fragment on success. A failed request closes the activity with
 * RESULT_CANCELED, while being offline only shows a message and keeps the form open.
 */
package com.server.auditor.ssh.client.navigation

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.Toast
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.crypto.credentials.ApiKeyStorage
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import com.server.auditor.ssh.client.utils.mergeissue.ProgressDialogHelper
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeamCreationActivity : TransparentStatusBarActivity(), InviteView {

    /**
     * One-thread dispatcher for the blocking network call; closing it in onDestroy shuts down its
     * thread.
     */
    private val ioExecutor = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    private fun configureOrientation() {
        // Phones are locked to portrait. This runs before super.onCreate, so the request is in
        // place before the layout is built.
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        configureOrientation()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.team_creation_activity_layout)

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.container, TeamManagerEmailFragment())
        fragmentTransaction.commit()
    }

    override fun getThemeId(): Int {
        return 1
    }

    override fun onDestroy() {
        super.onDestroy()
        ioExecutor.close()
    }

    override fun sendInvite(email: String) {
        val progressDialogHelper = ProgressDialogHelper("Sending invite")
        val supervisorJob = SupervisorJob()
        val coroutineScope = CoroutineScope(Dispatchers.Main + supervisorJob)
        asyncOnlineChecker { isOnline ->
            coroutineScope.launch {
                if (isOnline) {
                    progressDialogHelper.show(this@TeamCreationActivity)
                    // execute() blocks, so the call runs on ioExecutor and resumes on the main
                    // thread with a Boolean that the when branches on.
                    when (withContext(ioExecutor) {
                        try {
                            RetrofitHelper.getAuthSyncRestInterface(
                                AppPreferences2.getInstance().getApiKey()
                            ).requestTeamCreationInstructions(email).execute().isSuccessful
                        } catch (e: Exception) {
                            // Any thrown exception, such as a network error, counts the same as an
                            // unsuccessful HTTP response.
                            false
                        }
                    }) {
                        true -> {
                            // The progress dialog is dismissed in both branches before the UI
                            // changes.
                            progressDialogHelper.dismiss()
                            val fragmentManager = supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.replace(R.id.container, TeamInvitationSentFragment())
                            fragmentTransaction.commit()
                        }
                        false -> {
                            progressDialogHelper.dismiss()
                            Toast.makeText(
                                this@TeamCreationActivity,
                                "Bad request",
                                Toast.LENGTH_SHORT
                            ).show()
                            // RESULT_CANCELED tells a caller that started this activity for a
                            // result that the request did not succeed.
                            setResult(RESULT_CANCELED)
                            finish()
                        }
                    }
                } else {
                    // When offline, no progress dialog is shown and the activity stays open, so
                    // the user can try again.
                    Toast.makeText(
                        this@TeamCreationActivity,
                        "Network is unreachable! Try later.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

}

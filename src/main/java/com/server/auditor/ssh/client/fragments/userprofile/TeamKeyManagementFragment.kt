/*
 * Lists team members' public keys and lets the owner confirm one, which shares the team key with
 * that member. Keys are fetched by TeamKeysClient on an IO coroutine and posted into the view
 * model's LiveData. An observer tied to the view lifecycle then replaces the adapter's list and
 * stops the refresh spinner. Fetches start on every resume and on swipe-to-refresh. Confirming
 * calls EncryptionHelper.shareTeamKey off the main thread and then either refetches or shows a
 * toast. Background work checks view for null before touching the UI, because the view may be gone
 * by the time it finishes.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.TeamKeysClient
import com.server.auditor.ssh.client.synchronization.retrofit.TeamMemberPublicKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.security.MessageDigest

class TeamKeyManagementFragment : Fragment() {
    /**
     * Assigned in onViewCreated; requestMemberPublicKeys reads it from onResume, which runs later
     * in the lifecycle.
     */
    private lateinit var viewModel: TeamKeyManagementViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.team_key_management_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProvider(this).get(TeamKeyManagementViewModel::class.java)

        setupToolbar()

        val adapter = PublicKeyAdapter()
        // The adapter passes back the tapped row's member, which goes through the confirmation
        // dialog.
        adapter.setConfirmListener { member -> confirmPublicKey(member) }
        requireView().findViewById<RecyclerView>(ViewIds.keys_recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(ViewIds.keys_recycler).layoutManager = LinearLayoutManager(activity)

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.keys_swipe_refresh_layout).setOnRefreshListener {
            requestMemberPublicKeys()
        }

        // Each result replaces the whole list, and a null objects field clears it.
        // notifyDataSetChanged then rebinds every row.
        viewModel.getPublicKeys().observe(viewLifecycleOwner) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.keys_swipe_refresh_layout).isRefreshing = false
            adapter.members.clear()
            adapter.members.addAll(it.objects.orEmpty())
            adapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetching on each resume means that returning from another screen shows the keys as the
        // server has them now.
        requestMemberPublicKeys()
    }

    /**
     * The owner compares the member's key fingerprint with the one the member's own key screen
     * shows; confirming sends the member the team key, and the list is fetched again.
     */
    private fun confirmPublicKey(member: TeamMemberPublicKey) {
        // A member without a public key gets no dialog; the tap does nothing.
        val publicKey = member.publicKey ?: return
        // The stored key is Base64 text, so it is decoded to bytes before hashing; the 32-byte
        // SHA-256 digest becomes a 44-character string.
        val fingerprint = android.util.Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(EncryptionHelper.decodeBase64(publicKey)),
            android.util.Base64.NO_WRAP
        )
        AlertDialog.Builder(requireContext())
            .setTitle("Confirm public key")
            .setMessage("${member.user}\n$fingerprint")
            .setPositiveButton("Confirm") { _, _ ->
                CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                    // Runs on the IO dispatcher so the main thread is free while sharing; a null
                    // user name is passed as an empty string.
                    val sent = EncryptionHelper().shareTeamKey(member.user.orEmpty(), publicKey)
                    withContext(Dispatchers.Main) {
                        // The dialog's work can finish after the user has left the screen. Without
                        // this check, requestMemberPublicKeys would call requireView with no view
                        // and throw.
                        if (view == null) return@withContext
                        if (sent) {
                            // On success the list is fetched again so it reflects the server after
                            // sharing.
                            requestMemberPublicKeys()
                        } else {
                            Toast.makeText(context, "The team key could not be sent to ${member.user}.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(ViewIds.toolbar).title = "Team public keys"
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.arrow_left_float_light)

        // The cast throws if the host activity is not an AppCompatActivity.
        val activity = activity as AppCompatActivity

        activity.setSupportActionBar(requireView().findViewById<Toolbar>(ViewIds.toolbar))
    }

    private fun requestMemberPublicKeys() {
        // The spinner is set before the coroutine starts; every exit path below turns it off
        // again.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.keys_swipe_refresh_layout).isRefreshing = true
        // The request runs on a background thread, off the main thread.
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // Without an API key no request is made, and the list stays as it is.
            val apiKey = AppPreferences2.getInstance().getApiKey()

            if (apiKey == null) {
                withContext(Dispatchers.Main) {
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.keys_swipe_refresh_layout)?.isRefreshing = false
                }
                return@launch
            }

            // A new client is created for each fetch and is given the key before the request.
            val client = TeamKeysClient()

            client.setApiKey(apiKey)

            try {
                // postValue is used because this runs on an IO thread; the observer then receives
                // the result on the main thread.
                viewModel.getPublicKeys().postValue(client.requestMemberPublicKeys())
            } catch (e: Exception) {
                // a failed request keeps the current list
            } finally {
                // finally runs after both success and failure, so the spinner stops either way.
                // view?. covers a fragment whose view has already been destroyed.
                withContext(Dispatchers.Main) {
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.keys_swipe_refresh_layout)?.isRefreshing = false
                }
            }
        }
    }

}

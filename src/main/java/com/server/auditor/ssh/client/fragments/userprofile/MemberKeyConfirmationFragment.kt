/*
 * Shows the current user's stored public key and a SHA-256 fingerprint of that key under a
 * toolbar. onViewCreated reads the key bytes from AppPreferences2 and writes them as Base64
 * without line breaks into one text view. It then hashes the same bytes and writes the Base64
 * digest into a second view. A single-thread dispatcher, created with the fragment, backs
 * coroutines started once the QR image view has been posted to, and it is closed in onDestroy.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.AppPreferences2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.util.concurrent.Executors

class MemberKeyConfirmationFragment : Fragment() {
    /**
     * One worker thread acts as this fragment's coroutine dispatcher; onDestroy closes it, so work
     * launched here has to finish before then.
     */
    private val scope = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.member_key_confirmation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val viewModel = ViewModelProvider(this).get(MemberKeyConfirmationViewModel::class.java)

        setupToolbar()

        val publicKey = AppPreferences2.getInstance().getPublicKey()

        // With no stored key the whole block is skipped, and the key and fingerprint views keep
        // whatever the layout gives them.
        if(publicKey != null) {
            requireView().findViewById<AppCompatTextView>(ViewIds.public_key_text_view).text =
                android.util.Base64.encodeToString(publicKey, android.util.Base64.NO_WRAP)

            // The digest is 32 bytes, so its Base64 form is 44 characters: 11 groups of four, with
            // one padding "=".
            val messageDigest = MessageDigest.getInstance("SHA-256")
            if (messageDigest != null) {
                val finger = messageDigest.digest(publicKey)
                requireView().findViewById<AppCompatTextView>(ViewIds.fingerprint_text_view).text =
                    android.util.Base64.encodeToString(finger, android.util.Base64.NO_WRAP)

                val publicSha256 = android.util.Base64.encodeToString(finger, android.util.Base64.NO_WRAP)

                requireView().findViewById<AppCompatTextView>(ViewIds.link_text_view).text = ""

                // post queues the block on the main thread, so it runs after onViewCreated has
                // returned.
                requireView().findViewById<ImageView>(ViewIds.qr_code_image_view).post {
                    CoroutineScope(scope + SupervisorJob()).launch {
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This sits in onDestroy rather than onDestroyView because the dispatcher field lives as
        // long as the fragment instance, across view re-creation.
        scope.close()
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(ViewIds.toolbar).title = "Team public keys"
        requireView().findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.arrow_left_float_light)

        // The cast throws if the host activity is not an AppCompatActivity.
        val activity = activity as AppCompatActivity

        activity.setSupportActionBar(requireView().findViewById<Toolbar>(ViewIds.toolbar))
    }
}

/*
 * Saves an SSH key entered on the key manager screen, then closes that screen. updateKey shows a
 * progress dialog that cannot be cancelled. On an IO thread it builds the key model and fills in a
 * missing key type through detectKeyType. It then passes the model to saveModel and broadcasts a
 * refresh. Back on the main thread it returns RESULT_OK, finishes the activity and notifies the
 * app.
 */
package com.server.auditor.ssh.client.keymanager

import android.app.Activity
import android.app.ProgressDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valmenex.terminal.transport.ssh.keys.SshKeyType
import com.valmenex.termius.libtermius.Keygen
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.database.models.SshKeyDBModel
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SshKeyUpdateHelper {
    /**
     * Keygen returns a numeric type: 0 to 3 map to RSA, DSA, ECDSA and ED25519, and any other code
     * gives NONE. An encrypted key is read only when the passphrase fits; otherwise the type is
     * guessed from the key text.
     */
    private fun detectKeyType(privateKey: String, passphrase: String?): SshKeyType {
        if (!Keygen.checkPrivateKeyEncrypted(privateKey)) {
            return when (Keygen.resetPrivateKeyPassword(privateKey, null, null).type) {
                0 -> SshKeyType.RSA
                1 -> SshKeyType.DSA
                2 -> SshKeyType.ECDSA
                3 -> SshKeyType.ED25519
                else -> SshKeyType.NONE
            }
        } else if (Keygen.checkPrivateKeyEncryptedWithPassword(privateKey, passphrase)) {
            return when (Keygen.resetPrivateKeyPassword(privateKey, passphrase, null).type) {
                0 -> SshKeyType.RSA
                1 -> SshKeyType.DSA
                2 -> SshKeyType.ECDSA
                3 -> SshKeyType.ED25519
                else -> SshKeyType.NONE
            }
        } else {
            // The key cannot be decrypted, so guess its type from the key text
            if (privateKey.contains("begin rsa", true) ||
                privateKey.contains("putty", true) && privateKey.contains("ssh-rsa", true)
            ) {
                // Because && binds tighter than ||, text counts as RSA if it has "begin rsa", or
                // has both "putty" and "ssh-rsa", ignoring case.
                return SshKeyType.RSA
            } else if (privateKey.contains("begin ec", true) ||
                privateKey.contains("ecdsa", true)
                ) {
                return SshKeyType.ECDSA
            } else if (privateKey.contains("begin openssh", true) ||
                privateKey.contains("ssh-ed25519", true)
                ) {
                return SshKeyType.ED25519
            }
            // The checks run in order and the first match wins; text that matches none of them is
            // taken as DSA.
            return SshKeyType.DSA
        }
    }

    /**
     * "new", "import" and ACTION_VIEW send the model through postItem. "edit" copies the stored
     * record's local id, server id and update time so that putItem replaces that record. Any other
     * action saves nothing.
     */
    private fun saveModel(action: String,
                          id: Long,
                          model: SshKeyDBModel,
                          dateTime: String) {
        when (action) {
            "new", "import", Intent.ACTION_VIEW -> {
                App.getInstance().getSshKeyApiAdapter().postItem(model)
            }
            "edit" -> {
                val adapter = App.getInstance().getSshKeyApiAdapter()
                val sshKey:SshKeyDBModel = App.getInstance().getSshKeyDBAdapter().getItemByLocalId(id) as SshKeyDBModel
                model.idInDatabase = id
                model.idOnServer = sshKey.idOnServer
                // The edit gets the new save time, while updatedAtTime keeps the stored value.
                model.dateTime = dateTime
                model.updatedAtTime = sshKey.updatedAtTime
                adapter.putItem(model)
            }
        }
    }

    fun updateKey(activity: SshKeyManagerChangeActivity,
                  action: String,
                  id: Long,
                  label: String,
                  comment: String,
                  passphrase: String,
                  privateKey: String) {
        val pDialog = ProgressDialog(activity)
        pDialog.setTitle(activity.resources.getString(R.string.title_progressdialog_key_updating))
        pDialog.setMessage(activity.resources.getString(R.string.progressdialog_key_updating))
        pDialog.setCancelable(false)
        pDialog.setCanceledOnTouchOutside(false)
        pDialog.show()
        // Dialog and activity calls stay on Main; only the saving work moves to IO.
        val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(activity)
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val model = SshKeyDBModel(label, privateKey, passphrase, comment)
                    // Locale.ENGLISH keeps the 24-hour timestamp in ASCII digits whatever the
                    // device locale.
                    val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
                    model.dateTime = dateTime
                    // A type set on the model is kept; detection runs only when the type is null
                    // or NONE.
                    if (model.keyType == null || model.keyType == SshKeyType.NONE.name) {
                        model.keyType = detectKeyType(model.privateKey, model.passphrase).name
                    }
                    saveModel(action, id, model, dateTime)
                    val updateIntent = Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS")
                    localBroadcastManager.sendBroadcast(updateIntent)
                    // The saved model goes back to the caller under "extra_key" through the intent
                    // that setResult returns.
                    activity.intent.putExtra("extra_key", model)
                }
            } finally {
                // The dialog closes even if saving throws; the exception then skips setResult and
                // finish.
                pDialog.dismiss()
            }
            activity.setResult(Activity.RESULT_OK, activity.intent)
            activity.finish()
            App.getInstance().onSshKeysUpdated()
        }
    }
}

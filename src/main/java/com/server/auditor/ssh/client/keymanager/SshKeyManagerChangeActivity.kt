package com.server.auditor.ssh.client.keymanager

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.App

/**
 * Creates, imports or edits one SSH key: its label, private key, passphrase and comment. The
 * intent's action is "new", "import", "edit" (with the key's local id in EXTRA_KEY_ID) or VIEW (a
 * key file opened from elsewhere, its text in EXTRA_TEXT); Save stores the key through
 * SshKeyUpdateHelper and returns it in "extra_key".
 */
class SshKeyManagerChangeActivity : AppCompatActivity() {

    private lateinit var labelField: EditText
    private lateinit var privateKeyField: EditText
    private lateinit var passphraseField: EditText
    private lateinit var commentField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ssh_key_change_activity)
        labelField = findViewById(R.id.ssh_key_label)
        privateKeyField = findViewById(R.id.ssh_key_private)
        passphraseField = findViewById(R.id.ssh_key_passphrase)
        commentField = findViewById(R.id.ssh_key_comment)
        val id = intent.getLongExtra(EXTRA_KEY_ID, 0L)
        if (savedInstanceState == null) {
            if (intent.action == "edit") {
                App.getInstance().getSshKeyDBAdapter().getItemByLocalId(id)?.let {
                    labelField.setText(it.label)
                    privateKeyField.setText(it.privateKey)
                    passphraseField.setText(it.passphrase)
                    commentField.setText(it.comment)
                }
            } else {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { privateKeyField.setText(it) }
            }
        }
        setTitle(if (intent.action == "edit") R.string.ssh_key_edit else R.string.ssh_key_new)
        findViewById<android.view.View>(R.id.ssh_key_save).setOnClickListener {
            SshKeyUpdateHelper().updateKey(this, intent.action ?: "new", id,
                labelField.text.toString(), commentField.text.toString(),
                passphraseField.text.toString(), privateKeyField.text.toString())
        }
    }

    companion object {
        const val EXTRA_KEY_ID = "ssh_key_id"
    }
}

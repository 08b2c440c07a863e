/*
 * Collects the email of the person who will manage a team and hands it to the host activity so an
 * invitation can be sent. The text field is seeded from and kept in sync with `viewModel.email`,
 * which is scoped to the activity. The keyboard action, the send button and the "responsible"
 * button all end by calling `sendInvite` on the host with that email. View lookups go through a
 * per-id cache that is emptied when the view hierarchy is destroyed.
 */
package com.server.auditor.ssh.client.navigation

import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.utils.SimpleTextWatcher
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.server.auditor.ssh.client.utils.analytics.AvoTracker

class TeamManagerEmailFragment : Fragment() {
    /**
     * The host activity, assigned in `onCreateView`, which receives every `sendInvite` call.
     */
    private var creationListener: InviteView? = null

    /**
     * Assigned only when an activity is attached. It is obtained from the activity's provider, so
     * the email is shared with anything else using that activity's provider.
     */
    private lateinit var viewModel: TeamInvitationViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.let {
            viewModel = ViewModelProvider(it).get(TeamInvitationViewModel::class.java)
        }

        // The check runs before inflating, so a host that lacks `InviteView` fails when the
        // fragment is created, not on the first click.
        if (activity !is InviteView) {
            throw IllegalStateException("Incorrect using of fragment, activity has no implemented the TeamCreationInterface")
        }
        creationListener = activity as? InviteView
                ?: throw TypeCastException("null cannot be cast to non-null type com.server.auditor.ssh.client.navigation.TeamCreationInterface")

        return inflater.inflate(R.layout.create_new_team_fragment_layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val editText: EditText = findCachedView(ViewIds.managers_email_field) as TextInputEditText
        // The text is set before the watcher is attached, so seeding the field does not pass
        // through the watcher.
        editText.setText(viewModel.email)

        (findCachedView(ViewIds.managers_email_field) as TextInputEditText).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                super.afterTextChanged(editable)
                // The view model is written only when the text differs from it. A null editable
                // stores an empty string.
                if (editable == null || editable.toString() != viewModel.email) {
                    viewModel.email = editable?.toString() ?: ""
                }
            }

        })

        (findCachedView(ViewIds.managers_email_field) as TextInputEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Hardware keys deliver both down and up events. Only the down event is handled,
                // so one press sends once; soft-keyboard actions arrive with a null event.
                if (keyEvent != null && keyEvent.action != KeyEvent.ACTION_DOWN) {
                    return false
                }

                // An action id sharing any bit with `0x6`, or an id of zero, is consumed with
                // `true`, whether or not anything is sent.
                if (actionId and 0x6 != 0 || actionId == 0) {
                    view.clearFocus()
                    // With an empty field, focus is cleared and nothing is sent.
                    if ((findCachedView(ViewIds.managers_email_field) as TextInputEditText).text.isNullOrEmpty()) {
                    } else {
                        creationListener?.sendInvite(viewModel.email)
                    }
                    return true
                }

                return false
            }
        })

        (findCachedView(ViewIds.send_invite_button) as MaterialButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // Analytics records NO only when an invite actually goes out. The keyboard path
                // sends without tracking.
                if ((findCachedView(ViewIds.managers_email_field) as TextInputEditText).text.isNullOrEmpty()) {
                } else {
                    Analytics.getInstance().trackIsResponsibleForTeam(AvoTracker.YesNo.NO)
                    creationListener?.sendInvite(viewModel.email)
                }
            }
        })

        (findCachedView(ViewIds.i_am_responsible_button) as AppCompatTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                Analytics.getInstance().trackIsResponsibleForTeam(AvoTracker.YesNo.YES)
                // The current account becomes the team manager
                viewModel.email = AppPreferences2.getInstance().getApiKey()?.username ?: ""
                creationListener?.sendInvite(viewModel.email)
            }
        })

        (findCachedView(ViewIds.back_button) as ImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // Back closes the whole host activity, not just this fragment.
                activity?.finish()
            }
        })
    }

    /**
     * Created lazily on the first lookup. Entries are keyed by view id.
     */
    private var cachedViews: HashMap<Int, View?>? = null

    public fun findCachedView(resId: Int): View? {
        if (cachedViews == null) {
            cachedViews = HashMap()
        }

        val cachedView = cachedViews?.get(resId)
        if (cachedView != null) {
            return cachedView
        } else {
            val view = view
            val resView = view?.findViewById<View>(resId)
            // A result is stored only while the fragment has a view. Null results are stored too,
            // but because `get` returns null for them, they are looked up again on each call.
            if (view != null) {
                cachedViews?.put(resId, resView)
            }

            return resView
        }
    }

    /**
     * Called from `onDestroyView` so references to a destroyed hierarchy are not returned after
     * the view is recreated.
     */
    fun clearCachedViews() {
        cachedViews?.clear()
    }
}

/*
 * Drives the create-team screen as a passive view. It inflates the layout, obtains the
 * activity-scoped view model and registers itself as that model's TeamInviteListener. From then on
 * the model calls back into it to wire up views, show or clear field errors and refresh the
 * invited-member list. User input flows the other way: button clicks and text changes in the two
 * input fields are forwarded to the view model. Because the adapter is created inside
 * onInviteAccepted, that callback has to arrive before onInvitesAdded.
 */
package com.server.auditor.ssh.client.navigation

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.fragments.hostngroups.SpacingItemDecoration

class CreateTeamFragment : Fragment(), CreateTeamNavigator.TeamInviteListener {
    /**
     * Typed as the navigator interface but filled in onViewCreated with a
     * CreateTeamPromotionViewModel scoped to the activity, so any fragment asking for that class
     * from the same activity gets this instance; touching it before onViewCreated throws.
     */
    private lateinit var viewModel: CreateTeamNavigator
    /**
     * Created only in onInviteAccepted; onInvitesAdded writes to it, so an invites callback
     * arriving first fails with an uninitialized-property error.
     */
    private lateinit var adapter: InviteMembersAdapter

    override fun onInviteStarted() {
        // The team-name error is cleared only when one is showing; otherwise the layout is left
        // untouched.
        if (requireView().findViewById<TextInputLayout>(ViewIds.team_name_input_layout).error.isNullOrEmpty().not()) {
            requireView().findViewById<TextInputLayout>(ViewIds.team_name_input_layout).error = ""
        }
    }

    override fun onInviteFailed() {
        // The message stays until another callback overwrites the error on this layout.
        requireView().findViewById<TextInputLayout>(ViewIds.new_team_member_input_layout).error =
            getString(R.string.create_team_at_least_one_email_required)
    }

    override fun onInviteRetried() {
        // Emptying the field fires its TextWatcher, so the view model also receives an empty
        // string through onInviteEmailRemoved.
        requireView().findViewById<MaterialEditText>(ViewIds.new_team_member_field).setText("")
        requireView().findViewById<TextInputLayout>(ViewIds.new_team_member_input_layout).error = ""

    }

    override fun onInviteAccepted() {
        // Read here and applied as vertical spacing between member rows; horizontal spacing is 0.
        val verticalSpacing =
            resources.getDimensionPixelSize(R.dimen.team_entities_vertical_spacing)

        // Row callbacks from the adapter are passed straight to viewModel.onTabSelected.
        adapter = InviteMembersAdapter {
            viewModel.onTabSelected(it)
        }
        requireView().findViewById<RecyclerView>(ViewIds.entered_members_emails).adapter = adapter
        requireView().findViewById<RecyclerView>(ViewIds.entered_members_emails).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(ViewIds.entered_members_emails).addItemDecoration(
            SpacingItemDecoration(0, verticalSpacing)
        )
        requireView().findViewById<RecyclerView>(ViewIds.entered_members_emails).layoutManager =
            LinearLayoutManager(requireContext())

        requireView().findViewById<MaterialButton>(ViewIds.create_button)
            .setOnClickListener { viewModel.onTeamInfoLoaded() }

        requireView().findViewById<AppCompatImageView>(ViewIds.back_button)
            .setOnClickListener { viewModel.onBackClicked() }

        requireView().findViewById<MaterialEditText>(ViewIds.team_name_edit_field)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Every edit of the team-name field, including text set by onInviteRemoved, is
                    // reported here; a null Editable becomes an empty string.
                    viewModel.onEmailEntered(s?.toString() ?: "")
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // Not implemented
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Not implemented
                }
            })
        requireView().findViewById<AppCompatTextView>(ViewIds.add_another_member_button)
            .setOnClickListener {
                viewModel.onAddInviteClicked()
            }

        requireView().findViewById<MaterialEditText>(ViewIds.new_team_member_field)
            .addTextChangedListener(object : TextWatcher {

                override fun afterTextChanged(p0: Editable?) {
                    // Every edit of the new-member field goes to onInviteEmailRemoved, again with
                    // null mapped to an empty string.
                    viewModel.onInviteEmailRemoved(p0?.toString() ?: "")
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // Not implemented
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Not implemented
                }
            })
    }

    override fun onInvitesAdded(invites: List<MemberItem>) {
        // Replaces the list wholesale instead of diffing: clear, then addAll, then
        // notifyDataSetChanged rebinds every row, so rows follow the order of the given list.
        adapter.members.clear()
        adapter.members.addAll(invites)
        adapter.notifyDataSetChanged()
    }

    override fun onInviteRemoved(invite: String) {
        // setText also triggers the team-name TextWatcher, so this value is echoed back to
        // viewModel.onEmailEntered.
        requireView().findViewById<MaterialEditText>(ViewIds.team_name_edit_field).setText(invite)

        // Only an empty value moves focus and asks for the keyboard; focus is requested first
        // because the soft input attaches to the focused view, and SHOW_IMPLICIT marks the request
        // as not user-initiated, so the system may not show it.
        if (invite.isEmpty()) {
            requireView().findViewById<MaterialEditText>(ViewIds.team_name_edit_field)
                .requestFocus()
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(
                requireView().findViewById(ViewIds.team_name_edit_field),
                InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    override fun onInvitesCleared() {
        // Same guard as onInviteStarted, applied to the new-member field.
        if (requireView().findViewById<TextInputLayout>(ViewIds.new_team_member_input_layout).error.isNullOrEmpty()
                .not()
        ) {
            requireView().findViewById<TextInputLayout>(ViewIds.new_team_member_input_layout).error =
                ""
        }
    }

    override fun onInvitesSent() {
        requireView().findViewById<TextInputLayout>(ViewIds.new_team_member_input_layout).error =
            getString(R.string.create_team_new_member_email_not_empty_required)
    }

    override fun onInvitesValidated() {
        // Marks the team name as required; onInviteStarted clears this error again.
        requireView().findViewById<TextInputLayout>(ViewIds.team_name_input_layout).error =
            getString(R.string.create_team_team_name_is_required)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.create_a_team_fragment_layout, container, false)

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The provider is keyed on the activity, so the model survives recreation of this
        // fragment's view and keeps its state across it.
        viewModel = ViewModelProvider(requireActivity()).get(CreateTeamPromotionViewModel::class.java)
        // Registers this fragment as the listener; every callback above calls requireView(), so
        // each relies on the view still existing when the model invokes it.
        viewModel.onTeamStateChanged(this)
    }
}

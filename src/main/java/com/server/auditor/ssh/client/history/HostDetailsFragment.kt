/*
 * Shows the stored details of one connection-history entry and lets the user reconnect to it, hand
 * it back to the caller, or delete it. The entry and a ResultReceiver travel in the fragment
 * arguments. onCreateView reads the host and its id, and onViewCreated fills the fixed rows
 * directly while binding the rest to ConnectionDetailsViewModel LiveData. A reconnect tap spins an
 * icon, disables the add and delete menu items and starts a terminal session. EventBus events,
 * received only between onStart and onStop, re-enable those actions and refresh the details, and a
 * matching session-connected event closes the screen.
 */
package com.server.auditor.ssh.client.history

import android.os.Bundle
import android.os.ResultReceiver
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.valmenex.termius.libtermius.wrappers.SessionManager
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.fragments.ConnectionProgressEvent
import com.server.auditor.ssh.client.fragments.base.BaseFragment
import com.server.auditor.ssh.client.contracts.TitledScreen
import com.server.auditor.ssh.client.session.events.SessionConnectedEvent
import com.server.auditor.ssh.client.models.UsedHost
import com.server.auditor.ssh.client.models.connections.ConnectionType
import com.server.auditor.ssh.client.models.properties.ConnectionProperties
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties
import com.server.auditor.ssh.client.listeners.SessionConnectListener
import com.server.auditor.ssh.client.utils.EventBus
import com.server.auditor.ssh.client.utils.PasswordMasker
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout

import org.greenrobot.eventbus.Subscribe

/**
 * Argument keys shared by putArguments, which writes them, and by the fragment, which reads the
 * host in onCreateView and the receiver in sendResultReceiver.
 */
private const val CONNECTION_BUNDLE_KEY = "connection_bundle"
private const val RESULT_RECEIVER_BUNDLE_KEY = "result_receiver_bundle"

class HostDetailsFragment : BaseFragment(), TitledScreen {

    companion object {
        /**
         * Builds the fragment with both arguments set. host is lateinit, so a fragment created
         * without the host argument would throw in onViewCreated when host is first read.
         */
        fun newInstance(usedHost: UsedHost, resultReceiver: ResultReceiver): Fragment {
            return HostDetailsFragment()
                .putArguments(usedHost, resultReceiver)
        }

        /**
         * Private to the companion; it replaces any existing arguments with a new Bundle and
         * returns the same fragment so newInstance can chain it.
         */
        private fun Fragment.putArguments(usedHost: UsedHost, resultReceiver: ResultReceiver): Fragment {
            val bundle = Bundle()
            bundle.putParcelable(CONNECTION_BUNDLE_KEY, usedHost)
            bundle.putParcelable(RESULT_RECEIVER_BUNDLE_KEY, resultReceiver)
            this.arguments = bundle
            return this
        }
    }

    /**
     * Set from the arguments in onCreateView; onViewCreated, startSession and deleteConnection all
     * assume that has already happened.
     */
    private lateinit var host: UsedHost
    /**
     * Id used to match session events and to look up the live connection. It starts as the history
     * entry's id and is replaced by the id reported in onConnected after a reconnect. It stays 0
     * when there is no argument, and onSessionConnected ignores all events while it is not
     * positive.
     */
    private var connectionId: Long = 0
    /**
     * Assigned in onCreate only when the fragment is attached to an activity.
     */
    private lateinit var viewModel: ConnectionDetailsViewModel

    /**
     * Captured in setupMenu, so these stay null until the options menu is created; every use goes
     * through a safe call.
     */
    private var addToHostItem: MenuItem? = null
    private var deleteItem: MenuItem? = null
    private var reconnectImageView: ImageView? = null
    /**
     * Loaded with infinite repeat, so the icon keeps spinning until clearAnimation runs in
     * enableActions or onStop.
     */
    private lateinit var reconnectAnimation: Animation

    /**
     * Serves as the add-to-host menu action: it notifies the caller's receiver with result code 0
     * and no data. It returns true to mark the item handled even when no receiver was passed.
     */
    private fun sendResultReceiver(): Boolean {
        val resultReceiver: ResultReceiver? = requireArguments().getParcelable(RESULT_RECEIVER_BUNDLE_KEY)
        resultReceiver?.send(0, null)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model and the animation are set up only while attached; otherwise both lateinit
        // fields stay unset and their later use throws.
        activity?.let {
            viewModel = ViewModelProvider(this).get(ConnectionDetailsViewModel::class.java)
            reconnectAnimation = AnimationUtils.loadAnimation(it, R.anim.rotate_reconnect)
            reconnectAnimation.repeatCount = Animation.INFINITE
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun getTitleResId(): Int = R.string.connect_to

    @Suppress("DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.connection_editor_menu, menu)
        // Runs after inflation because it looks up the reconnect, add_to_host and delete items in
        // the inflated menu.
        setupMenu(menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // If the argument is missing, host stays uninitialized and connectionId stays 0.
        arguments?.getParcelable<UsedHost>(CONNECTION_BUNDLE_KEY)?.let {
            host = it
            connectionId = it.id
        }
        val view = inflater.inflate(R.layout.history_details_fragment, container, false)
        // Paired with the post in onDestroyView: false is sent when this view is created and true
        // once it is destroyed.
        EventBus.getInstance().post(ConnectionProgressEvent(false))
        return setupView(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getInstance().post(ConnectionProgressEvent(true))
    }

    /**
     * Runs on every history change. It looks up the live connection for connectionId, narrowed to
     * Int for SessionManager. If one exists, it re-enables actions unless that connection is still
     * connecting, then reloads its details. If there is no live connection, nothing changes.
     */
    @Subscribe
    fun onHistoryUpdated(event: HistoryUpdateEvent) {
        SessionManager.getInstance().getActiveConnection(connectionId.toInt())?.also {
            if (it.connectionStatus != ConnectionStatus.connecting) {
                enableActions()
            }
            viewModel.loadActiveConnectionDetails(TermiusApplication.getAppContext(), it)
        }
    }

    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for the two handled items so the event is consumed; all other items go to
        // the base class.
        return when (item.itemId) {
            R.id.add_to_host -> sendResultReceiver()
            R.id.delete -> deleteConnection()
            else -> super.onOptionsItemSelected(item)
        }
    }

    @Subscribe
    fun onSessionConnected(event: SessionConnectedEvent) {
        // The guard drops events for other connections and events that arrive before an id is
        // known. For example, with connectionId 42, only an event carrying connectionId 42 passes.
        if (connectionId > 0 && connectionId == event.connectionId) {
            SessionManager.getInstance().getActiveConnection(connectionId.toInt())?.also {
                if (it.connectionStatus != ConnectionStatus.connecting) {
                    enableActions()
                }
                viewModel.loadActiveConnectionDetails(TermiusApplication.getAppContext(), it)
            }
            // After refreshing, the top back-stack entry is popped synchronously, leaving this
            // screen.
            requireActivity().supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means the @Subscribe handlers run only
        // while the fragment is started.
        EventBus.getInstance().register(this)
    }

    override fun onStop() {
        EventBus.getInstance().unregister(this)
        // Leaving the screen mid-reconnect stops the spin and restores the icon's click listener.
        // The add and delete menu items are not re-enabled here.
        reconnectImageView?.apply {
            setOnClickListener(::onReconnectClickListener)
            clearAnimation()
        }
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fixed fields come straight from host, while fields the view model computes are drawn by
        // the observers registered below.
        val app = TermiusApplication.getAppContext()
        viewModel.loadHostDetails(app, host)

        // Environment variables are rewritten one pair per line as name=value; for example, the
        // pairs (LANG, C) and (TERM, xterm) become "LANG=C\nTERM=xterm". If parsing yields no
        // pairs, the LiveData is left unchanged rather than set to null.
        if (!TextUtils.isEmpty(host.safeSshProperties.environmentVariables)) {
            val currentEnvironmentVariables = StringBuilder()
            for (environmentVariable in EnvironmentVariablesEditorLayout.parseEnvironmentVariables(host.safeSshProperties.environmentVariables)) {
                if (currentEnvironmentVariables.isNotEmpty()) {
                    currentEnvironmentVariables.append("\n")
                }
                currentEnvironmentVariables.append(environmentVariable.first)
                currentEnvironmentVariables.append("=")
                currentEnvironmentVariables.append(environmentVariable.second)
            }

            if (currentEnvironmentVariables.isNotEmpty()) {
                viewModel.getEnvironmentVariables().setValue(currentEnvironmentVariables.toString())
            }
        } else {
            viewModel.getEnvironmentVariables().setValue(null)
        }

        // At most one of these is set, chosen by connection type. Any other type leaves both null,
        // which hides the local path row and every remote property row below.
        var remoteConnectionProperties: ConnectionRemoteProperties? = null
        var localConnectionProperties: ConnectionProperties? = null

        if (host.type === ConnectionType.ssh) {
            remoteConnectionProperties = host.sshProperties
        } else if (host.type === ConnectionType.telnet) {
            remoteConnectionProperties = host.telnetProperties
        } else if (host.type === ConnectionType.local) {
            localConnectionProperties = host.localProperties
        }

        if (localConnectionProperties == null) {
            requireView().findViewById<LinearLayout>(ViewIds.local_properties_path_layout).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.local_properties_path_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.local_properties_path_value).text =
                    localConnectionProperties.localPath
        }

        if (host.safeSshProperties.isUseMosh) {
            requireView().findViewById<LinearLayout>(ViewIds.mosh_command_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.mosh_command_value).text =
                    host.safeSshProperties.moshServerCommand
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.mosh_command_layout).visibility = View.GONE
        }

        // Each observer that toggles visibility hides its row for a null or empty value instead of
        // showing a blank label. The alias and status observers below write the value even when it
        // is null.
        viewModel.getEnvironmentVariables().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(s: String?) {
                if (s.isNullOrEmpty()) {
                    requireView().findViewById<LinearLayout>(ViewIds.environment_variables_layout).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(ViewIds.environment_variables_layout).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.environment_variables_value).text = s
                }
            }
        })

        viewModel.getAlias().observe(viewLifecycleOwner, object : Observer<CharSequence> {
            override fun onChanged(charSequence: CharSequence?) {
                requireView().findViewById<TextView>(ViewIds.alias_value).text = charSequence
            }
        })

        viewModel.getErrorMessage().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(s: String?) {
                if (s.isNullOrEmpty()) {
                    requireView().findViewById<LinearLayout>(ViewIds.error_message_layout).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(ViewIds.error_message_layout).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.error_message_value).text = s
                }
            }
        })

        viewModel.getStatus().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(s: String?) {
                requireView().findViewById<TextView>(ViewIds.status_value).text = s
            }
        })

        viewModel.getConnectionTime().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(s: String?) {
                if (s.isNullOrEmpty()) {
                    requireView().findViewById<LinearLayout>(ViewIds.connection_time_layout).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(ViewIds.connection_time_layout).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.connection_time_value).text = s
                }
            }
        })

        viewModel.getRelativeDate().observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(s: String?) {
                if (s.isNullOrEmpty()) {
                    requireView().findViewById<LinearLayout>(ViewIds.relative_date_layout).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(ViewIds.relative_date_layout).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.relative_date_value).text = s
                }
            }
        })

        // Local connections never show an address, even when host.host is non-empty.
        if (host.type !== ConnectionType.local) {
            if (!TextUtils.isEmpty(host.host)) {
                requireView().findViewById<LinearLayout>(ViewIds.host_address_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.host_address_value).text = host.host
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.host_address_layout).visibility = View.GONE
            }
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.host_address_layout).visibility = View.GONE
        }

        // The protocol row is hidden when getProtocolName returns null, that is, for a null or
        // unlisted type.
        val protocolName = getProtocolName(host)

        if (protocolName.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(ViewIds.protocol_name_layout).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.protocol_name_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.protocol_name_value).text = protocolName
        }

        // Only ssh and telnet reach this branch, and for them the port row is always shown.
        if (remoteConnectionProperties != null) {
            requireView().findViewById<LinearLayout>(ViewIds.port_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.port_value).text = remoteConnectionProperties.portOrDefaultValue.toString()

            if (remoteConnectionProperties.user.isNullOrEmpty()) {
                requireView().findViewById<LinearLayout>(ViewIds.username_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.username_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.username_value).text = remoteConnectionProperties.user
            }

            if (remoteConnectionProperties.password.isNullOrEmpty()) {
                requireView().findViewById<LinearLayout>(ViewIds.password_layout).visibility = View.GONE
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.password_layout).visibility = View.VISIBLE
                // Only the result of PasswordMasker.mask is put on screen, not the stored
                // password.
                requireView().findViewById<TextView>(ViewIds.password_mutated_value).text = PasswordMasker.mask(remoteConnectionProperties.password)
            }

            if (remoteConnectionProperties.proxy != null) {
                requireView().findViewById<LinearLayout>(ViewIds.proxy_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.proxy_value).text = remoteConnectionProperties.proxy.toString()
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.proxy_layout).visibility = View.GONE
            }
        } else {
            // Local and unlisted types hide all four remote rows.
            requireView().findViewById<LinearLayout>(ViewIds.port_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.username_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.password_layout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.proxy_layout).visibility = View.GONE
        }
    }

    /**
     * Starts a new terminal session for the same host; nothing happens when the fragment is
     * detached. On connect, details are loaded for the new live connection and connectionId
     * switches to its id. Later HistoryUpdateEvent and SessionConnectedEvent handling then tracks
     * the new session instead of the history entry's id.
     */
    private fun startSession() {
        activity?.let {
            TerminalConnectionManager.startTerminalSession(it, host, object : SessionConnectListener {
                override fun onConnected(connectionId: Int) {
                    viewModel.loadActiveConnectionDetails(TermiusApplication.getAppContext(), SessionManager.getInstance().getActiveConnection(connectionId))
                    this@HostDetailsFragment.connectionId = connectionId.toLong()
                }
            })
        }
    }

    private fun deleteConnection(): Boolean {
        // Passes this fragment together with the host to HistoryUtils.removeFromHistory; returning
        // true marks the menu item handled.
        HistoryUtils.removeFromHistory(this, host)
        return true
    }

    /**
     * Reverses onReconnectClickListener: it stops the spin, restores the click listener and
     * re-enables both menu items.
     */
    private fun enableActions() {
        reconnectImageView?.clearAnimation()
        reconnectImageView?.setOnClickListener(::onReconnectClickListener)
        addToHostItem?.isEnabled = true
        deleteItem?.isEnabled = true
    }

    /**
     * Maps the connection type to the protocol row's label. ssh becomes the mosh string resource
     * when mosh is on and the enum's toString otherwise. telnet and local use toString, and a null
     * or any other type gives null.
     */
    private fun getProtocolName(connectionInfo: UsedHost): String? {
        val type = connectionInfo.type
        if (type != null) {
            when (type) {
                ConnectionType.ssh -> return if (connectionInfo.safeSshProperties.isUseMosh) {
                    getString(R.string.mosh)
                } else {
                    ConnectionType.ssh.toString()
                }

                ConnectionType.telnet,
                ConnectionType.local -> return connectionInfo.type.toString()

                else -> {
                }
            }
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun setupMenu(menu: Menu) {
        val reconnectItem = menu.findItem(R.id.reconnect)
        addToHostItem = menu.findItem(R.id.add_to_host)
        deleteItem = menu.findItem(R.id.delete)

        // The reconnect item gets its own action view so the icon itself can be animated. The
        // drawable is copied from the item's icon, and taps go to onReconnectClickListener rather
        // than onOptionsItemSelected.
        reconnectItem.setActionView(R.layout.reconnect_image_view)
        reconnectImageView = reconnectItem.actionView as ImageView
        reconnectImageView?.apply {
            setImageDrawable(reconnectItem.icon)
            setOnClickListener(::onReconnectClickListener)
        }

        ThemeUtils.applyMenuTint(menu, false)
    }

    // Spins the reconnect icon and blocks the menu actions until the session reports back.
    private fun onReconnectClickListener(v: View) {
        v.startAnimation(reconnectAnimation)
        // Removing the listener keeps repeated taps from starting more sessions while one is
        // pending; enableActions or onStop puts it back.
        reconnectImageView?.setOnClickListener(null)
        addToHostItem?.isEnabled = false
        deleteItem?.isEnabled = false
        startSession()
    }

}

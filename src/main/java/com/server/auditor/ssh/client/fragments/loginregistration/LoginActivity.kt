/*
 * Hosts the login and registration fragments in one container. onCreate copies the intent action,
 * the extras and two stored preference strings into the activity-scoped LoginViewModel before it
 * picks the toolbar title and the first fragment, so the fragments read those values from the
 * shared model. The activity stays registered on the EventBus for its lifetime, so an
 * ExistingAccountEvent can swap in a LoginFragment.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.SshBaseFragmentActivity
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.utils.EventBus
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.utils.ToolbarUtils
import org.greenrobot.eventbus.Subscribe

class LoginActivity : SshBaseFragmentActivity() {

    private lateinit var viewModel: LoginViewModel

    override fun inflateContentLayout(layoutID: Int) {
        // Inflates the activity shell first, then places the requested layout inside
        // content_frame.
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container)
        val contentFrame = findViewById<View>(R.id.content_frame) as ViewGroup
        View.inflate(this, layoutID, contentFrame)
        super.attachViewToGroup(findViewById(R.id.rootContentView), contentFrame)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        inflateContentLayout(R.layout.fragment_container)

        // Unregistered in onDestroy so events stop reaching a destroyed activity.
        EventBus.getDefault().register(this)
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        val intent = intent
        if (intent != null) {
            // The intent action becomes accountName, which decides both the title and the first
            // fragment.
            viewModel.accountName = intent.action
            if (intent.hasExtra(KEY_ERROR_CODE)) {
                // The default 109 is used only when the extra exists but does not hold an Int,
                // because hasExtra is checked first.
                viewModel.errorCode = intent.getIntExtra(KEY_ERROR_CODE, 109)
            }

            if (intent.hasExtra(KEY_IS_NEED_RESTRICT_USER)) {
                // The extra's string becomes the token, and the screen is marked restricted.
                viewModel.token = intent.getStringExtra(KEY_IS_NEED_RESTRICT_USER)
                viewModel.isRestricted = true
            }
        }

        // A missing preference gives "", which the emptiness checks below treat as absent.
        viewModel.deviceId = AppPreferences2.getInstance().getPreferences().getString("sa_pro_purchase_tooken", "")
        viewModel.otp = AppPreferences2.getInstance().getPreferences().getString("sa_pro_subscription_sku", "")

        setupToolbar()
        showInitialFragment()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun showInitialFragment() {
        val fragment: AbstractLoginFragment
        val action = viewModel.accountName
        // "sa_action_login" always opens LoginFragment. Any other action goes through the premium
        // check below.
        if ("sa_action_login" == action) {
            fragment = LoginFragment.createInstance()
        } else {
            if (AppPreferences2.getInstance().isPremium()) {
                if (!TextUtils.isEmpty(viewModel.deviceId)) {
                    if (!TextUtils.isEmpty(viewModel.otp)) {
                        App.getAppComponent().getSyncServiceHelper()
                        viewModel.deviceId
                        viewModel.otp
                        // A premium user with both deviceId and otp non-empty gets no fragment,
                        // and the activity closes.
                        finish()
                        return
                    }
                }
            }
            // The trial action passes true and the stored errorCode. Every other action uses the
            // default registration screen.
            if ("sa_action_registration_for_trial" == action) {
                fragment = RegistrationFragment.newInstance(true, viewModel.errorCode)
            } else {
                fragment = RegistrationFragment.newInstance()
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
        // replace removes any fragment already in the container.
        transaction.replace(R.id.container, fragment)
        transaction.commit()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val bar = supportActionBar
        if (bar != null) {
            val action = viewModel.accountName
            // Follows the same cases as showInitialFragment. Only the premium case with both
            // values set gets the update-subscription title.
            if ("sa_action_login" == action) {
                bar.setTitle(R.string.login_screen)
            } else {
                if (AppPreferences2.getInstance().isPremium()) {
                    if (!TextUtils.isEmpty(viewModel.deviceId)) {
                        if (!TextUtils.isEmpty(viewModel.otp)) {
                            bar.setTitle(R.string.update_subscription_screen)
                        } else {
                            bar.setTitle(R.string.registration_screen)
                        }
                    } else {
                        bar.setTitle(R.string.registration_screen)

                    }
                } else {
                    bar.setTitle(R.string.registration_screen)
                }
            }
            bar.setDisplayHomeAsUpEnabled(true)
            ToolbarUtils.tint(toolbar, ThemeUtils.getColorFromAttr(this, R.attr.toolbarElementColor))
        }
    }

    /**
     * Called on each ExistingAccountEvent. It replaces the current fragment with a LoginFragment
     * created with the event's email and switches the title to the login screen.
     */
    @Subscribe
    fun onRegistrationFailed(event: ExistingAccountEvent) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, LoginFragment.createInstance(event.email))
        transaction.commit()
        val bar = supportActionBar
        bar?.setTitle(R.string.login_screen)
    }

    companion object {

        /**
         * Keys of the intent extras read in onCreate.
         */
        const val KEY_ERROR_CODE = "future_type"
        const val KEY_IS_NEED_RESTRICT_USER = "sso_email"
    }
}

/*
 * Collects AWS access and secret keys, an optional bucket name and a region, and checks them
 * against S3 before moving on. Text fields push edits into an activity-scoped
 * AwsCredentialsViewModel, and LiveData observers write values back into the fields only when they
 * differ, so the two sides settle instead of looping. Tapping the view-buckets button either lists
 * all buckets and swaps in AwsS3BucketsFragment, or probes one named bucket and hands an
 * S3Connection to the HostBucketCallback. Network calls run on a private single-thread dispatcher
 * and return to the main thread for UI work. The view model must be set in onCreate before
 * onViewCreated reads it.
 */
package com.server.auditor.ssh.client.aws.bucketimport

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.Bucket
import com.google.android.material.button.MaterialButton
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.aws.AwsEndpoint
import com.server.auditor.ssh.client.awsimport.AwsRegionDialog
import com.server.auditor.ssh.client.fragments.hostngroups.aws.buckets.HostBucketCallback
import com.server.auditor.ssh.client.fragments.base.BaseFragment
import com.server.auditor.ssh.client.models.HostBucketWrapper
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment
import com.server.auditor.ssh.client.utils.SimpleTextWatcher
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.server.auditor.ssh.client.widget.validation.FieldPredicate
import com.server.auditor.ssh.client.widget.validation.FieldValidator
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AwsImportFragment : BaseFragment() {

    private lateinit var viewModel: AwsCredentialsViewModel
    /**
     * With a single thread, a second tap while a request is still blocking waits for the first to
     * finish instead of running beside it.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * A SupervisorJob keeps one failed launch from cancelling the scope, so later taps can still
     * start new requests.
     */
    private val supervisorJob = SupervisorJob()
    private val coroutineScope = CoroutineScope(dispatcher + supervisorJob)

    /**
     * Set only through newInstance; when it is null, a successful named-bucket check still saves
     * credentials but notifies nobody.
     */
    private var hostBucketCallback: HostBucketCallback? = null

    /**
     * Gated by the switch state kept in the view model; callers invoke it on the main thread after
     * a successful S3 request.
     */
    private fun saveCredentialsIfEnabled(accessKey: String, secretKey: String, bucketName: String, regionName: String) {
        if (viewModel.isSaveCredentials) {
            viewModel.saveAll(accessKey, secretKey, bucketName, regionName)
        }
    }

    private fun openRegionPicker() {
        AwsRegionDialog(activity).show()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return wrapContentView(inflater.inflate(R.layout.aws_import_layout, parent, false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(ViewIds.regionLayout).setOnClickListener {
            openRegionPicker()
        }

        //Preset existing data
        requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey)
            .setText(viewModel.accessKey.value)
        requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey)
            .setText(viewModel.secretKey.value)
        requireView().findViewById<MaterialEditText>(ViewIds.specific_bucket_name)
            .setText(viewModel.bucketName.value)

        // Each watcher clears that field's error as soon as the user edits it and copies the text
        // into the view model; the matching observer then finds equal text and skips setText.
        requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey)
            .addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(fieldText: Editable) {
                    super.afterTextChanged(fieldText)

                    requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey).error = null
                    viewModel.accessKey.value = fieldText.toString()
                }
            })

        requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey)
            .addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(fieldText: Editable) {
                    super.afterTextChanged(fieldText)

                    requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey).error = null
                    viewModel.secretKey.value = fieldText.toString()
                }
            })

        requireView().findViewById<MaterialEditText>(ViewIds.specific_bucket_name)
            .addTextChangedListener(object : SimpleTextWatcher() {
                override fun afterTextChanged(fieldText: Editable) {
                    super.afterTextChanged(fieldText)

                    requireView().findViewById<MaterialEditText>(ViewIds.specific_bucket_name).error = null
                    viewModel.bucketName.value = fieldText.toString()
                }
            })

        // Used only by showRequiredFieldErrors, so both must be assigned here before any failed
        // connect attempt can reach them.
        accessKeyField = FieldValidator(requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey))
        secretKeyField = FieldValidator(requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey))

        // Observers are bound to viewLifecycleOwner so they detach with the view; null values
        // leave the field untouched.
        viewModel.accessKey.observe(viewLifecycleOwner, Observer { item ->
            item?.let { setAccessKeyText(item) }
        })

        viewModel.secretKey.observe(viewLifecycleOwner, Observer { item ->
            item?.let { setSecretKeyText(item) }
        })

        viewModel.region.observe(viewLifecycleOwner, Observer { item ->
            item?.let { setRegionText(item) }
        })

        viewModel.bucketName.observe(viewLifecycleOwner, Observer { item ->
            item?.let {
                setBucketNameText(item)
            }
            // The region label is enabled only while the bucket name is null or empty; typing
            // "logs" disables it, though the region value is still used to build the client.
            requireView().findViewById<TextView>(ViewIds.regionTextView).isEnabled = TextUtils.isEmpty(item)
        })

    }

    /**
     * Comparing first stops setText from re-firing the watcher with the same text, and limits
     * switch-visibility updates to changes that came from outside the field, such as restored or
     * forgotten values.
     */
    private fun setAccessKeyText(item: String) {
        val current =
            requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey).text.toString()
        if (current != item) {
            requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey).setText(item)
            updateSaveSwitchVisibility()
        }
    }

    private fun setSecretKeyText(item: String) {
        val current =
            requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey).text.toString()
        if (current != item) {
            requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey).setText(item)
            updateSaveSwitchVisibility()
        }
    }

    /**
     * Same compare-then-set guard as the key fields, without touching the save switch.
     */
    private fun setBucketNameText(item: String) {
        val current =
            requireView().findViewById<MaterialEditText>(ViewIds.specific_bucket_name).text.toString()
        if (current != item) {
            requireView().findViewById<MaterialEditText>(ViewIds.specific_bucket_name).setText(item)
        }
    }

    /**
     * An empty region shows the placeholder string; for example, an empty item while the label
     * already reads the placeholder does nothing, and a region equal to the current label is not
     * rewritten.
     */
    private fun setRegionText(item: String) {
        val defaultRegionPlaceHolder = getString(R.string.choose_region)
        val regionTextView = requireView().findViewById<TextView>(ViewIds.regionTextView)
        if (TextUtils.isEmpty(item) && defaultRegionPlaceHolder != regionTextView.text.toString()) {
            regionTextView.setText(R.string.choose_region)
        } else if (!TextUtils.isEmpty(item) && regionTextView.text.toString() != item) {
            regionTextView.text = item
        }
    }

    /**
     * Action views are built here because they need both the inflated view and the view model
     * assigned in onCreate.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupActionViews()
    }

    /**
     * Clearing the container before inflating keeps repeated calls from stacking several copies of
     * the action layout.
     */
    private fun setupActionViews() {
        val actionContainer = requireView().findViewById<FrameLayout>(ViewIds.import_action_container)
        val layoutInflater = LayoutInflater.from(actionContainer.context)
        actionContainer.removeAllViews()
        layoutInflater.inflate(R.layout.aws_view_buckets_action_layout, actionContainer, true)

        val saveCredentialsSwitch = requireView().findViewById<SwitchCompat>(ViewIds.save_credentials_switch)

        // Seeded from the view model, so the switch keeps its state when this fragment is
        // recreated within the same activity.
        saveCredentialsSwitch.isChecked = viewModel.isSaveCredentials

        saveCredentialsSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.isSaveCredentials = isChecked
        }

        requireView().findViewById<MaterialButton>(ViewIds.view_buckets_button).setOnClickListener {
            connectToS3()
        }
    }

    /**
     * Reads the view model rather than the fields; any null value becomes an empty string.
     */
    private fun connectToS3() {
        Analytics.getInstance().sendViewBucketsClickEvent()

        val accessKey = viewModel.accessKey.value ?: ""
        val secretKey = viewModel.secretKey.value ?: ""
        val bucketName = viewModel.bucketName.value ?: ""
        val region = viewModel.region.value ?: ""

        // Both keys are required; bucket name and region may be empty.
        if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey)) {

            requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey).error = null
            requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey).error = null

            // An empty region falls back to the SDK default region. Because credRegion.name is
            // what gets saved and passed on, an empty choice is stored as that default region's
            // name.
            val credRegion = if (region.isNotEmpty()) {
                Region.getRegion(region) as Region
            } else {
                Region.getRegion(Regions.DEFAULT_REGION)
            }

            val awsCredentials = BasicAWSCredentials(accessKey, secretKey)

            coroutineScope.launch {
                // Perform async requests to AWS
                val s3Client = AwsEndpoint.apply(AmazonS3Client(awsCredentials, credRegion), "s3")
                // With no bucket name, listBuckets serves only as a credential check; its result
                // is discarded and success alone moves to the bucket list.
                if (bucketName.isEmpty()) {
                    try {
                        s3Client.listBuckets()
                        withContext(Dispatchers.Main) {
                            saveCredentialsIfEnabled(accessKey, secretKey, bucketName, credRegion.name)
                            showBucketList()
                        }
                        // Sent after the main-thread block returns, back on the worker thread.
                        Analytics.getInstance().sendAwsConnectedEvent()
                    } catch (e: RuntimeException) {
                        // Only RuntimeException is caught. The RESUMED check skips marking fields
                        // if the user has left the screen while the request ran, since requireView
                        // would throw once the view is gone.
                        Analytics.getInstance().sendAwsConnectionErrorEvent(e.message)
                        withContext(Dispatchers.Main) {
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey).error =
                                    getString(R.string.aws_s3_access_key_invalid)
                                requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey).error =
                                    getString(R.string.aws_s3_secret_token_invalid)
                            }
                        }
                    }
                } else {
                    try {
                        // With a bucket name, listObjects on that bucket must succeed, which
                        // proves both the keys and access to that bucket; no bucket list is shown
                        // in this path.
                        s3Client.listObjects(bucketName)
                        withContext(Dispatchers.Main) {
                            saveCredentialsIfEnabled(accessKey, secretKey, bucketName, credRegion.name)
                            Analytics.getInstance().sendAwsConnectedEvent()
                            // The callback receives the raw keys, the name wrapped in an SDK
                            // Bucket, and the resolved region name.
                            hostBucketCallback?.onBucketSelected(HostBucketWrapper(
                                SftpFragment.S3Connection(
                                    accessKey,
                                    secretKey,
                                    Bucket(bucketName),
                                    credRegion.name
                                )
                            ))
                        }
                    } catch (e: RuntimeException) {
                        Analytics.getInstance().sendAwsConnectionErrorEvent(e.message)
                        withContext(Dispatchers.Main) {
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                requireView().findViewById<MaterialEditText>(ViewIds.editForAccessKey).error =
                                    getString(R.string.aws_s3_access_key_invalid)
                                requireView().findViewById<MaterialEditText>(ViewIds.editForSecretKey).error =
                                    getString(R.string.aws_s3_secret_token_invalid)
                                // The failure cannot tell which input was wrong, so all three
                                // fields are marked.
                                requireView().findViewById<MaterialEditText>(ViewIds.specific_bucket_name).error =
                                    getString(R.string.aws_s3_specific_bucket_name_invalid)
                            }
                        }
                    }
                }
            }
        } else {
            showRequiredFieldErrors()
        }
    }

    /**
     * Hides the switch when both keys are present in the view model and shows it otherwise; it
     * runs after external text updates and after forgetAll.
     */
    private fun updateSaveSwitchVisibility() {
        if (!TextUtils.isEmpty(viewModel.accessKey.value) && !TextUtils.isEmpty(viewModel.secretKey.value)) {
            requireView().findViewById<SwitchCompat>(ViewIds.save_credentials_switch).visibility = View.GONE
        } else {
            requireView().findViewById<SwitchCompat>(ViewIds.save_credentials_switch).visibility = View.VISIBLE
        }
    }

    /**
     * Both validators apply the same non-empty rule, each naming the field it guards.
     */
    private object AccessKeyValidator : FieldPredicate<String> {
        override fun isValid(field: String): Boolean {
            return !TextUtils.isEmpty(field)
        }
    }

    private object SecretKeyValidator : FieldPredicate<String> {
        override fun isValid(field: String): Boolean {
            return !TextUtils.isEmpty(field)
        }
    }

    private lateinit var accessKeyField: FieldValidator
    private lateinit var secretKeyField: FieldValidator

    /**
     * Reached only when a key is empty; each empty key field gets the required-field message. The
     * region toast appears only when the region is empty, even though connect itself accepts an
     * empty region.
     */
    private fun showRequiredFieldErrors() {
        accessKeyField.validate(R.string.required_field, AccessKeyValidator)
        secretKeyField.validate(R.string.required_field, SecretKeyValidator)

        if (TextUtils.isEmpty(viewModel.region.value)) {
            Toast.makeText(activity, R.string.incorrect_region, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The STARTED check skips the fragment swap when the user has backgrounded the screen while
     * the request ran; the callback is forwarded to the bucket list.
     */
    private fun showBucketList() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            activity?.let {
                parentFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.container,
                        AwsS3BucketsFragment.newInstance(hostBucketCallback)
                    )
                    .commit()
            }
        }
    }

    /**
     * Cancelling the job first stops pending coroutines from being dispatched, then the executor
     * thread is shut down.
     */
    override fun onDestroy() {
        supervisorJob.cancel()
        dispatcher.close()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The view model comes from the activity's provider, so values outlive this fragment and are
     * shared with anything else in that activity that requests it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            val vmFactory = ViewModelProvider(it)
            viewModel = vmFactory.get(AwsCredentialsViewModel::class.java)
        }

        // The forget menu is enabled only when either of two secure-storage entries is non-empty;
        // the empty ByteArray default makes a missing entry count as absent.
        val storage = AppPreferences2.getInstance().getSecureStorage()
        val showForgetMenu = storage.read(
            "6150B9DD15CA7CE6C1BE16FFDD83",
            ByteArray(0)
        ).isNotEmpty()
                || storage.read("617F64535997E3A43AE129A5C868", ByteArray(0))
            .isNotEmpty()

        setHasOptionsMenu(showForgetMenu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.aws_import_menu, menu)
    }

    /**
     * Forgetting clears the view model, refreshes switch visibility and hides the menu item; only
     * that item is consumed, and every other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forget_aws_credentials) {
            AwsCredentialsUtils.showForgetDialog(activity, DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                viewModel.forgetAll()
                updateSaveSwitchVisibility()
                item.isVisible = false
            })
            return true
        }
        return false
    }

    companion object Factory {
        /**
         * The callback is kept as a plain field on the instance rather than in the arguments
         * Bundle.
         */
        fun newInstance(hostBucketCallback: HostBucketCallback?): AwsImportFragment {
            return AwsImportFragment().apply {
                this.hostBucketCallback = hostBucketCallback
            }
        }
    }

}

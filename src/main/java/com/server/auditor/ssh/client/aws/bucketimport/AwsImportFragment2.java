/*
 * Screen where the user enters an AWS access key and secret key, picks a region and starts an EC2
 * host import. The text fields and the activity-scoped AwsCredentialsViewModel mirror each other:
 * watchers push typed text into the LiveData, and observers push LiveData changes back into the
 * fields. An import can first save the keys, then runs AwsHostsLoader with id 1. On success the
 * instances become CloudHost models shown in AwsImportResultFragment on the back stack; on failure
 * both key fields show an error. The window is marked secure from onCreate until onDestroy.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Tag;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.awsimport.AwsRegionDialog;
import com.server.auditor.ssh.client.aws.hostimport.loader.AwsHostsLoader;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.iaas.base.ui.BaseHostsFragment;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.util.ArrayList;
import java.util.List;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class AwsImportFragment2 extends BaseHostsFragment<Instance> implements LoaderManager.LoaderCallbacks<List<Instance>> {

    private MaterialEditText mAccessKeyEdit;
    private MaterialEditText mSecretKeyEdit;
    private TextView regionText;

    private FieldValidator mAccessKeyValidator;
    private FieldValidator mSecretKeyValidator;
    /**
     * Region sent to the loader; setRegionText overwrites it each time the region observer fires.
     */
    private String region = "us-east-1";

    private SwitchCompat saveCredentialsSwitch;

    /**
     * Set when the import is tapped; onDetach reports a user cancellation only while this is still
     * false.
     */
    private boolean importStarted = false;

    private AwsCredentialsViewModel viewModel;

    /**
     * Shows a required-field error on each empty key field and a toast when no region is chosen.
     * startImport calls it only when a key is missing, so a missing region alone never reaches
     * this check.
     */
    private void validateFields() {
        mAccessKeyValidator.validate(R.string.required_field, AccessKeyValidator.INSTANCE);
        mSecretKeyValidator.validate(R.string.required_field, SecretKeyValidator.INSTANCE);
        if (TextUtils.isEmpty(region)) {
            Toast.makeText(getActivity(), R.string.incorrect_region, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.import_aws_hosts;
    }

    /**
     * The dialog writes the chosen region to the shared view model, and the region observer then
     * updates this fragment.
     */
    private void showRegionDialog() {
        AwsRegionDialog dialog = new AwsRegionDialog(getActivity());
        dialog.show();
    }

    /**
     * Puts the save switch and the import button into a container owned by the activity; if the
     * activity has no such container, the method returns without creating them.
     */
    private void setupImportAction() {
        ViewGroup importActionContainer = getActivity().findViewById(R.id.import_action_container);
        if (importActionContainer == null) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(importActionContainer.getContext());
        // Clearing the container first keeps repeated calls from stacking several copies of the
        // action layout.
        importActionContainer.removeAllViews();
        ViewGroup actionViewGroup = (ViewGroup) layoutInflater
                .inflate(R.layout.aws_import_action_layout, importActionContainer, true);

        saveCredentialsSwitch = actionViewGroup.findViewById(R.id.save_credentials_switch);
        // The switch takes its state from the view model flag, so the choice is kept when the
        // fragment is recreated in the same activity.
        saveCredentialsSwitch.setChecked(viewModel.isSaveCredentials());
        saveCredentialsSwitch.setOnCheckedChangeListener(new SaveCredentialsListener(this));

        View importButton = actionViewGroup.findViewById(R.id.import_button);
        importButton.setOnClickListener(new ImportButtonListener(this));
    }

    /**
     * Runs once, from onActivityCreated, so visibility reflects the keys at that moment and not
     * later typing. The switch is shown only while a key is missing; when both keys are known it
     * is hidden and the flag keeps its value.
     */
    private void updateActionVisibility() {
        String accessKey = viewModel.getAccessKey().getValue();
        String secretKey = viewModel.getSecretKey().getValue();
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            saveCredentialsSwitch.setVisibility(View.VISIBLE);
        } else {
            saveCredentialsSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Static bridges that let the observer classes reach the private field updaters.
     */
    public static void setSecretKey(AwsImportFragment2 importFragment2, String str) {
        importFragment2.updateSecretKeyText(str);
    }

    public static void setAccessKey(AwsImportFragment2 importFragment2, String str) {
        importFragment2.updateAccessKeyText(str);
    }

    /**
     * The flag is stored in the arguments and later decides whether the options menu and its
     * forget item appear.
     */
    public static AwsImportFragment2 newInstance(boolean showForgetOption) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("manage_credentials", showForgetOption);
        AwsImportFragment2 fragment = new AwsImportFragment2();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A read-only field gets TYPE_NULL and loses focus, so no keyboard opens; an editable field
     * gets multi-line text input without suggestions.
     */
    private void setAccessKeyEditable(boolean isEditable) {
        if (isEditable) {
            mAccessKeyEdit.setEnabled(true);
            mAccessKeyEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            mAccessKeyEdit.setFocusable(true);
            mAccessKeyEdit.postInvalidate();
        } else {
            mAccessKeyEdit.setEnabled(false);
            mAccessKeyEdit.setInputType(InputType.TYPE_NULL);
            mAccessKeyEdit.setFocusable(false);
        }
    }

    /**
     * Same switch as setAccessKeyEditable, applied to the secret-key field.
     */
    private void setSecretKeyEditable(boolean isEditable) {
        if (isEditable) {
            mSecretKeyEdit.setEnabled(true);
            mSecretKeyEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            mSecretKeyEdit.setFocusable(true);
            mSecretKeyEdit.postInvalidate();
        } else {
            mSecretKeyEdit.setEnabled(false);
            mSecretKeyEdit.setInputType(InputType.TYPE_NULL);
            mSecretKeyEdit.setFocusable(false);
        }
    }

    /**
     * Gives the result fragment the chosen group and tag labels and the tag count as arguments,
     * and the host models, group and tags through setters.
     */
    private void showImportedHosts(List<Instance> hosts) {
        Bundle bundle = new Bundle();
        bundle.putString("group_chosen_label", chosenGroupLabel);
        bundle.putString("tags_chosen_label", chosenTagsLabel);
        bundle.putInt("count_of_tags", selection.tags.size());
        AwsImportResultFragment importedHostsFragment = new AwsImportResultFragment();
        importedHostsFragment.setArguments(bundle);
        importedHostsFragment.setHosts(buildHostModels(hosts));
        importedHostsFragment.setGroup(selection.group);
        importedHostsFragment.setTags(selection.tags);
        // getSupportActionBar() can return null. The exception is caught, so a missing action bar only
        // skips the title.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(importedHostsFragment.getTitleResId());
        } catch (NullPointerException e) {   //without logging
        }
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, importedHostsFragment);
        // Adding the transaction to the back stack lets Back return to this form.
        fragmentTransaction.addToBackStack((String) null);
        fragmentTransaction.commit();
    }

    /**
     * The equality check stops a loop: setText fires the watcher, the watcher sets the LiveData,
     * and the LiveData observer calls this again with the same text.
     */
    private void updateAccessKeyText(String str) {
        if (!mAccessKeyEdit.getText().toString().equals(str)) {
            mAccessKeyEdit.setText(str);
        }
    }

    private void updateSecretKeyText(String str) {
        if (!mSecretKeyEdit.getText().toString().equals(str)) {
            mSecretKeyEdit.setText(str);
        }
    }

    /**
     * The flag is set even when validation then fails, so leaving the screen afterwards is not
     * reported as a cancellation.
     */
    protected void startImport() {
        importStarted = true;

        String accessKey = viewModel.getAccessKey().getValue();
        // The LiveData value may be null; null is treated as an empty key.
        if (accessKey == null) {
            accessKey = "";
        }

        String secretKey = viewModel.getSecretKey().getValue();
        if (secretKey == null) {
            secretKey = "";
        }

        if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey)) {
            // The keys are saved before the loader runs, so they are stored even if AWS then
            // rejects them.
            if (viewModel.isSaveCredentials()) {
                viewModel.saveKeys(accessKey, secretKey);
            }

            Bundle args = new Bundle();
            args.putString("access_key", accessKey);
            args.putString("secret_key", secretKey);
            // The loader receives the region under the key "regions".
            args.putString("regions", region);
            // forceLoad starts the work at once. Id 1 must match destroyLoader in onLoadFinished,
            // so each import builds a fresh loader with the current arguments.
            getLoaderManager().initLoader(1, args, this).forceLoad();
        } else {
            validateFields();
        }
    }

    @Override
    public Loader<List<Instance>> onCreateLoader(int id, Bundle args) {
        // The loading state is shown here and cleared in onLoadFinished.
        setLoading(true);
        return new AwsHostsLoader(getActivity(), args);
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View rootView) {
        ViewGroup importLayout = (ViewGroup) rootView.findViewById(R.id.container);
        inflater.inflate(R.layout.aws_import_layout, importLayout, true);
        mAccessKeyEdit = (MaterialEditText) importLayout.findViewById(R.id.editForAccessKey);
        mSecretKeyEdit = (MaterialEditText) importLayout.findViewById(R.id.editForSecretKey);
        mAccessKeyValidator = new FieldValidator(mAccessKeyEdit);
        mSecretKeyValidator = new FieldValidator(mSecretKeyEdit);

        rootView.findViewById(R.id.regionLayout).setOnClickListener(new RegionClickListener(this));
        regionText = (TextView) rootView.findViewById(R.id.regionTextView);

        // The field is filled before its watcher is attached, so this initial text is not echoed
        // back into the LiveData.
        mAccessKeyEdit.setText(viewModel.getAccessKey().getValue());
        mAccessKeyEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                mAccessKeyEdit.setError(null); //reset error each time user started to input value
                viewModel.getAccessKey().setValue(editable.toString());
            }
        });

        mSecretKeyEdit.setText(viewModel.getSecretKey().getValue());
        mSecretKeyEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                mSecretKeyEdit.setError(null); //reset error each time user started to input value
                viewModel.getSecretKey().setValue(editable.toString());
            }
        });

        // The observers are bound to the view lifecycle, so they stop with the view and are added
        // again when the view is recreated.
        viewModel.getAccessKey().observe(getViewLifecycleOwner(), new AccessKeyObserver(this));
        viewModel.getSecretKey().observe(getViewLifecycleOwner(), new SecretKeyObserver(this));
        viewModel.getRegion().observe(getViewLifecycleOwner(), new RegionObserver(this));

        // Fields with an already stored value stay read-only
        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();
        // Editability follows what is in storage, not the LiveData, so keys that were typed but
        // never saved stay editable.
        byte[] accessKey = secureStorage.read("613537C447A8182B3109229DB0C8", new byte[0]);
        setAccessKeyEditable(accessKey.length == 0);
        byte[] secretKey = secureStorage.read("61CEEB4A59130A82D768BC147474", new byte[0]);
        setSecretKeyEditable(secretKey.length == 0);
    }

    /**
     * Only updates the flag; startImport reads it when deciding whether to save the keys.
     */
    public void onSaveCredentialsChanged(CompoundButton button, boolean checked) {
        viewModel.setSaveCredentials(checked);
    }

    @Override
    public void onLoaderReset(Loader<List<Instance>> loader) {
        // The fields and the view model hold no loader data, so the entered keys are kept.
    }

    @Override
    public void onLoadFinished(Loader<List<Instance>> loader, final List<Instance> instances) {
        // The loader is destroyed first, so the next startImport builds a new one with the current
        // keys and region.
        getLoaderManager().destroyLoader(1);
        setLoading(false);

        // A null result is taken as rejected credentials: it is reported to analytics and shown as
        // an error on both key fields.
        if (instances == null) {
            Analytics.getTracker().validateImportFailReason(AvoTracker.ImportFailReason.INCORRECT_CREDENTIALS);
            mAccessKeyEdit.setError(getString(R.string.error_wrong_access_secret));
            mSecretKeyEdit.setError(getString(R.string.error_wrong_access_secret));
        } else {
            // Posting defers the fragment transaction until after this loader callback has
            // returned.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reports the number of instances as imported, with zero for the other two
                    // counts.
                    Analytics.getTracker().sendImportCompleted(instances.size(), 0, 0);
                    showImportedHosts(instances);
                    handler.removeCallbacks(this);
                }
            });
        }
    }

    /**
     * Maps each instance to a CloudHost. Its attributes are the non-empty values among type, zone,
     * platform and architecture, in that order, and the zone is also passed as the last argument.
     */
    protected List<CloudHost> buildHostModels(List<Instance> hosts) {
        List<CloudHost> cloudHostList = new ArrayList<>();
        for (Instance host : hosts) {
            List<String> attributes = new ArrayList<>();
            String instanceType = host.getInstanceType();
            String availabilityZone = host.getPlacement().getAvailabilityZone();
            String platform = host.getPlatform();
            String architecture = host.getArchitecture();
            if (!TextUtils.isEmpty(instanceType)) {
                attributes.add(instanceType);
            }
            if (!TextUtils.isEmpty(availabilityZone)) {
                attributes.add(availabilityZone);
            }
            if (!TextUtils.isEmpty(platform)) {
                attributes.add(platform);
            }
            if (!TextUtils.isEmpty(architecture)) {
                attributes.add(architecture);
            }
            // A public DNS name wins over the private IP: an instance with both gets its DNS name,
            // and one with only a private IP gets that IP.
            String host_address = host.getPrivateIpAddress();
            if (!TextUtils.isEmpty(host.getPublicDnsName())) {
                host_address = host.getPublicDnsName();
            }

            String host_label = "";

            // The label is the value of the tag keyed Name. With no such tag, or an empty one, the
            // first tag's value is used. For example, tags [env=prod, Name=web] give web,
            // [env=prod] gives prod, and no tags leave the label empty.
            for (Tag t : host.getTags()) {
                if ("Name".equals(t.getKey())) {
                    host_label = t.getValue();
                    break;
                }
            }

            if (TextUtils.isEmpty(host_label) && !host.getTags().isEmpty()) {
                host_label = host.getTags().get(0).getValue();
            }

            CloudHost cloudHost = new CloudHost(host_label,
                    host_address, attributes, availabilityZone);
            cloudHostList.add(cloudHost);
        }
        return cloudHostList;
    }

    public void onRegionClick(View ignored) {
        showRegionDialog();
    }

    public void onImportClick(View ignored) {
        startImport();
    }

    public void setRegionText(String region) {
        // An empty region shows the choose-region prompt, and this.region then stays empty.
        if (TextUtils.isEmpty(region) && !getString(R.string.choose_region).equals(regionText.getText().toString())) {
            regionText.setText(R.string.choose_region);
        } else if (!TextUtils.isEmpty(region) && !regionText.getText().toString().equals(region)) {
            regionText.setText(region);
        }
        // The loader uses the region the view shows, or none while the prompt is shown.
        this.region = TextUtils.isEmpty(region) ? "" : regionText.getText().toString();
    }

    /**
     * Needs viewModel from onCreate and the activity's action container, so the action views are
     * set up here rather than in onCreate.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupImportAction();
        updateActionVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so this fragment, the region dialog and
        // S3BucketsFragment share one instance.
        ViewModelProvider provider = new ViewModelProvider(getActivity());
        viewModel = provider.get(AwsCredentialsViewModel.class);
        // Imported hosts go into a group named after the aws string resource.
        selection.group = new GroupDBModel(TermiusApplication.getInstance().getString(R.string.aws));
        // Requires the arguments bundle that newInstance sets.
        setHasOptionsMenu(getArguments().getBoolean("manage_credentials", false));
        Activity activity = getActivity();
        if (activity != null) {
            // FLAG_SECURE blocks screenshots and screen recording while the keys are on screen;
            // onDestroy clears it again.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.aws_import_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (!importStarted) {
            Analytics.getTracker().validateImportFailReason(AvoTracker.ImportFailReason.USER_CANCELED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned even when the forget item is handled here.
        boolean superValue = super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.forget_aws_credentials: {
                // Clears storage and the LiveData, then closes the whole activity.
                viewModel.forgetAll();
                if (getActivity() != null) {
                    getActivity().finish();
                }
                break;
            }
        }

        return superValue;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The forget item is shown only when the argument exists and is true, the same condition
        // used by setHasOptionsMenu in onCreate.
        menu.findItem(R.id.forget_aws_credentials).setVisible(getArguments()
                .containsKey("manage_credentials") && getArguments()
                .getBoolean("manage_credentials", false));
    }
}

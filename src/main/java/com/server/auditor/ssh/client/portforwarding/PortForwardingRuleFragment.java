/*
 * Screen for creating or editing an SSH port-forwarding rule. onCreate must run before
 * onCreateView: it creates the PortForwardingViewModel, loads any rule passed in the arguments and
 * builds the host picker that onCreateView attaches. The view model holds the rule type, host id,
 * ports, host, bound address and label, and the text watchers copy each edit into it. The rule
 * type ("Local Rule", "Remote Rule" or "Dynamic Rule") decides which fields are shown and which
 * are validated. On save the fields are validated, a RuleDBModel is built from the view model and
 * inserted or updated through the rules repository, then a sync is scheduled and the screen is
 * popped off the back stack.
 */
package com.server.auditor.ssh.client.portforwarding;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.ViewModelProvider;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupsFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.picker.HostPicker;
import com.server.auditor.ssh.client.contracts.TitledScreen;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewmodel.PortForwardingViewModel;
import com.server.auditor.ssh.client.editor.AbstractEditorFragment;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;
import com.server.auditor.ssh.client.utils.AnimationHelper;
import com.server.auditor.ssh.client.utils.PopupMenuHelper;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.UriUtils;
import com.server.auditor.ssh.client.widget.UnsyncedDataDialog;
import com.server.auditor.ssh.client.widget.validation.FieldPredicate;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;

import java.net.URI;

public class PortForwardingRuleFragment
        extends AbstractEditorFragment
        implements TitledScreen {

    /**
     * Argument key under which newInstance stores the parcelable rule to edit; onCreate reads the
     * rule back from it.
     */
    private static final String BUNDLE_PF_KEY = "bundle_pf_key";

    /**
     * Port stored in the rule when the view model has no port or a port that is not positive.
     */
    private static final Integer ZERO_PORT = 0;

    private MaterialEditText localPortField;
    private MaterialEditText remotePortField;
    private MaterialEditText hostField;
    private MaterialEditText boundAddressField;
    private MaterialEditText labelField;

    private ImageView advancedButton;
    private TextInputLayout hostnameInputLayout;
    private SimpleDraweeView boundAddressHelpImage;
    private SimpleDraweeView helpImage;

    private LinearLayout parentLayout;
    private LinearLayout helpLayout;
    private LinearLayout boundAddressLayout;
    private LinearLayout destinationPortLayout;

    private TextView ruleTypeValueView;
    private TextView localHostView;

    private View ruleTypeLayout;
    private View ruleTypeTitle;
    private View ruleTypeAboutView;

    private PortForwardingViewModel viewModel;

    private HostPicker hostPicker;

    private PopupMenuHelper popupMenuHelper;

    /**
     * Rule being edited, or null while a new rule is being created. A null value selects the
     * insert path in save and the "create" title in getTitleRes. After a successful insert it
     * holds the new rule.
     */
    @Nullable
    private RuleDBModel rule;

    /**
     * Validators wrapping the edit fields, created in bindEditFields; validateFields uses them to
     * show error messages and validateFieldsQuietly to check without messages.
     */
    private FieldValidator localPortValidator;
    private FieldValidator remotePortValidator;
    private FieldValidator hostValidator;
    private FieldValidator boundAddressValidator;

    public PortForwardingRuleFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Order matters: the picker is attached and shows the current host first, and
        // bindEditFields must run before fillViews, which writes into the edit fields it looks up.
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.port_forwarding_create_fragment, container, false);

        ViewGroup hostPickerRoot = (ViewGroup) root.findViewById(R.id.host_picker_root);
        hostPicker.attachTo(hostPickerRoot);
        refreshSelectedHost();

        bindViews(root);
        initAboutListener();
        bindEditFields(root);
        initObservers();
        fillViews();
        // The inflated form is returned inside a scrolling container layout rather than on its
        // own.
        return wrapInLayout(root, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    /**
     * Registers a RuleChangeObserver bound to this fragment on the view model's rule-change data,
     * tied to the view lifecycle owner so it stops when the view is destroyed.
     */
    private void initObservers() {
        viewModel.getRuleChange().observe(getViewLifecycleOwner(), new RuleChangeObserver(this));
    }

    /**
     * Validation run before saving, with visible errors. A missing host id shows a toast and fails
     * at once. Otherwise, for example with "Remote Rule", the local port, host and remote port are
     * checked and the bound address is skipped; with "Dynamic Rule" the host and remote port are
     * skipped.
     */
    private boolean validateFields() {
        Long hostId = viewModel.getHostId();
        if (hostId == null) {
            showToast(R.string.toast_incorrect_chosen_host);

            return false;
        }

        FieldPredicate requiredFieldsPredicate = new FieldPredicate<String>() {
            @Override
            public boolean isValid(String value) {
                return !TextUtils.isEmpty(value);
            }
        };
        FieldPredicate portPredicate = new FieldPredicate<String>() {
            @Override
            public boolean isValid(String value) {
                // Empty text passes here because the required check runs first; "8080" passes,
                // "70000" fails because 70000 is not below 65536.
                return TextUtils.isEmpty(value) || Integer.valueOf(value) < 65536;
            }
        };

        // Dynamic rules have no destination host, so the host field counts as valid; for other
        // types it must be non-empty and parse through UriUtils.parseUri with the default user
        // "root" and port 22.
        boolean validHostFormat =
                viewModel.getRuleType().equals("Dynamic Rule") ||
                        (hostValidator.validate(R.string.required_field, requiredFieldsPredicate) &&
                                hostValidator.validate(R.string.error_incorrect_format,
                                        value -> UriUtils.parseUri("root", value, 22) != null));

        // && short-circuits, so the port-range check runs only after the required check passes,
        // and each field shows at most one error.
        boolean valid =
                localPortValidator.validate(R.string.required_field, requiredFieldsPredicate) &&
                        localPortValidator.validate(R.string.error_incorrect_port, portPredicate) &&
                        validHostFormat;
        if (!viewModel.getRuleType().equals("Dynamic Rule")) {
            // valid is placed last so the remote port checks still run and show their errors even
            // when earlier checks have already failed.
            valid = remotePortValidator.validate(R.string.required_field, requiredFieldsPredicate)
                    && remotePortValidator.validate(R.string.error_incorrect_port, portPredicate)
                    && valid;
        }
        if (!viewModel.getRuleType().equals("Remote Rule")) {
            // Remote rules skip the bound address check; local and dynamic rules run it, again
            // before the earlier result so its error is always shown.
            valid = boundAddressValidator.validate(R.string.error_incorrect_format, new BoundAddressPredicate(this))
                    && valid;
        }

        return valid;
    }

    /**
     * Same checks as validateFields but with no message resources and no toast, used by
     * isFieldEmpty to decide whether the form is complete.
     */
    private boolean validateFieldsQuietly() {
        Long hostId = viewModel.getHostId();
        if (hostId == null) {
            return false;
        }

        FieldPredicate requiredFieldsPredicate = new FieldPredicate<String>() {
            @Override
            public boolean isValid(String value) {
                return !TextUtils.isEmpty(value);
            }
        };
        FieldPredicate portPredicate = new FieldPredicate<String>() {
            @Override
            public boolean isValid(String value) {
                return TextUtils.isEmpty(value) || Integer.valueOf(value) < 65536;
            }
        };

        // the host format result does not affect the returned value
        if (!viewModel.getRuleType().equals("Dynamic Rule")) {
            if (hostValidator.validate(requiredFieldsPredicate)) {
                hostValidator.validate(value -> UriUtils.parseUri("root", value, 22) != null);
            }
        }

        // The local port must be present and below 65536 for every rule type.
        boolean valid = localPortValidator.validate(requiredFieldsPredicate) &&
                        localPortValidator.validate(portPredicate);
        if (!viewModel.getRuleType().equals("Dynamic Rule")) {
            valid = remotePortValidator.validate(requiredFieldsPredicate)
                    && remotePortValidator.validate(portPredicate)
                    && valid;
        }
        if (!viewModel.getRuleType().equals("Remote Rule")) {
            valid = boundAddressValidator.validate(new HostPredicate(this))
                    && valid;
        }

        return valid;
    }

    @NonNull
    private PopupMenu.OnMenuItemClickListener createRuleTypeMenuListener() {
        return new RuleTypeMenuItemListener(this);
    }

    private RuleDBModel buildRule() {
        int localPort = toPositivePort(viewModel.getLocalPort());
        int remotePort = toPositivePort(viewModel.getRemotePort());
        String host = orLocalhost(viewModel.getHost());
        String boundAddress = orLocalhost(viewModel.getBoundAddress());
        String label = viewModel.getLabel();

        // When editing, the existing rule is updated in place; for dynamic rules its host and
        // remote port keep their old values.
        if (rule != null) {
            rule.setType(viewModel.getRuleType());
            // save calls this only after validateFields has returned true, which requires a host
            // id.
            rule.setHostId(viewModel.getHostId().intValue());
            rule.setLocalPort(localPort);
            if (!viewModel.getRuleType().equals("Dynamic Rule")) {
                rule.setHost(host);
                rule.setRemotePort(remotePort);
            }
            rule.setBoundAddress(boundAddress);
            rule.setLabel(label);
            return rule;
        } else {
            // When creating, the defaulted host and bound address are written back into the view
            // model before it builds the new rule.
            viewModel.setHost(host);
            viewModel.setBoundAddress(boundAddress);
            return viewModel.createRule();
        }
    }

    /**
     * Scales a height designed for a 1200-pixel-wide image to the current width and applies it
     * with width MATCH_PARENT. Tablets use 550 dp, phones the right edge of the visible window
     * frame. Example: a phone with rect.right 1080 and originalHeight 800 gives factor 0.9 and
     * height 720, which is also returned.
     */
    private int applyScaledHeight(final View view, float originalHeight) {
        Rect rect = new Rect();
        getActivity()
                .getWindow()
                .getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        int targetWidth;
        if (getResources().getBoolean(R.bool.isTablet)) {
            targetWidth = (int) (550f * getResources().getDisplayMetrics().density);
        } else {
            targetWidth = rect.right;
        }
        int originalWidth = 1200;
        float factor = (float) targetWidth / (float) originalWidth;

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = (int) (originalHeight * factor);
        view.setLayoutParams(params);

        return params.height;
    }

    /**
     * @param port, can be null
     * @return the port if it is positive, otherwise zero
     */
    private int toPositivePort(Integer port) {
        if (port == null || port <= 0) {
            // Example: -5 or null give 0, 2222 is returned unchanged.
            return ZERO_PORT;
        } else {
            return port;
        }
    }

    /**
     * With a null rule no arguments are set, so onCreate leaves rule null and the screen creates a
     * new rule.
     */
    public static PortForwardingRuleFragment newInstance(RuleDBModel rule) {
        PortForwardingRuleFragment fragment = new PortForwardingRuleFragment();
        if (rule != null) {
            Bundle args = new Bundle();
            args.putParcelable(BUNDLE_PF_KEY, rule);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Any type other than dynamic or remote, including an unknown string, shows the local rule
     * image.
     */
    public static void setRuleTypeImage(SimpleDraweeView view, @NonNull String ruleType) {
        switch (ruleType) {
            case "Dynamic Rule":
                view.setActualImageResource(R.drawable.pf_help_dynamic);
                break;
            case "Remote Rule":
                view.setActualImageResource(R.drawable.pf_help_remote);
                break;
            case "Local Rule":
            default:
                view.setActualImageResource(R.drawable.pf_help_local);
                break;
        }
    }

    @NonNull
    private View.OnClickListener createRuleTypeClickListener() {
        return new RuleTypeClickListener(this);
    }

    private void initAboutListener() {
        // The about view gets an AboutClickListener bound to this fragment.
        ruleTypeAboutView.setOnClickListener(new AboutClickListener(this));
    }

    /**
     * The picker replaces content_frame through the fragment manager when opened and reports the
     * chosen host to a HostPickerCallback bound to this fragment.
     */
    private void initHostPicker() {
        hostPicker = new HostPicker(getActivity(),
                getFragmentManager(),
                R.id.content_frame,
                GroupsFragment.Type.PortForwarding,
                new HostPickerCallback(this));
    }

    /**
     * Loads the host for the view model's host id from the database adapter so the picker shows
     * the host already chosen, for example when editing an existing rule; with no host id nothing
     * is shown.
     */
    private void refreshSelectedHost() {
        if (viewModel.getHostId() != null) {
            Host host = App.getInstance().getHostDBAdapter().getApplicationModel(viewModel.getHostId());
            hostPicker.showHost(host);
        }
    }

    /**
     * Looks up the layout views and wires the advanced button and the rule type row to their click
     * listeners.
     */
    private void bindViews(View parentView) {
        popupMenuHelper = new PopupMenuHelper(getContext());

        parentView.findViewById(R.id.rule_label_layout);
        parentView.findViewById(R.id.rule_label_title);

        ruleTypeLayout = parentView.findViewById(R.id.rule_type_layout);
        ruleTypeTitle = parentView.findViewById(R.id.rule_type_title);

        boundAddressLayout = (LinearLayout) parentView.findViewById(R.id.bound_address_layout);
        helpLayout = (LinearLayout) parentView.findViewById(R.id.pf_under_help);
        parentLayout = (LinearLayout) parentView.findViewById(R.id.pf_parent_layout);
        boundAddressHelpImage = (SimpleDraweeView) parentView.findViewById(R.id.pf_help_bound_address_imgage_view);
        helpImage = (SimpleDraweeView) parentView.findViewById(R.id.pf_help_image_view);

        ruleTypeAboutView = parentView.findViewById(R.id.pf_rule_type_about);
        destinationPortLayout = (LinearLayout) parentView.findViewById(R.id.layoutDestinationPort);

        hostnameInputLayout = (TextInputLayout) parentView.findViewById(R.id.hostname_input_layout);
        localHostView = (TextView) parentView.findViewById(R.id.tvLocalHost);

        ruleTypeValueView = (TextView) parentView.findViewById(R.id.rule_type_value);

        advancedButton = (ImageView) parentView.findViewById(R.id.advanced_text_view);
        advancedButton.setOnClickListener(new AdvancedClickListener(this));
        ruleTypeLayout.setOnClickListener(createRuleTypeClickListener());
    }

    /**
     * Copies the view model into the views. For "Dynamic Rule" the hostname and destination port
     * rows are hidden and the local port gets the dynamic hint and label; other types show both
     * rows. Runs when the view is created and again from onRuleChanged.
     */
    private void fillViews() {
        String ruleType = viewModel.getRuleType();
        setRuleTypeImage(helpImage, ruleType);
        ruleTypeValueView.setText(viewModel.getRuleType());

        localPortField.setHint(getString(ruleType.equals("Dynamic Rule") ?
                R.string.hint_pf_dynamic_local : R.string.hint_local_port));
        localPortField.setFloatingLabelText(getString(ruleType.equals("Dynamic Rule") ?
                R.string.port : R.string.port_from));
        localPortField.setText(viewModel.getLocalPortText());

        hostnameInputLayout.setVisibility(ruleType.equals("Dynamic Rule") ? View.GONE : View.VISIBLE);
        hostnameInputLayout.getEditText().setText(viewModel.getHost());
        localHostView.setText(getString(ruleType.equals("Dynamic Rule") ? R.string.dynamic_host : R.string.host_from));

        destinationPortLayout.setVisibility(ruleType.equals("Dynamic Rule") ? View.GONE : View.VISIBLE);
        remotePortField.setHint(getString(R.string.hint_dest_port));
        remotePortField.setFloatingLabelText(getString(R.string.port_to));
        remotePortField.setText(viewModel.getRemotePortText());

        boundAddressField.setText(viewModel.getBoundAddress());
        labelField.setText(viewModel.getLabel());
    }

    /**
     * Looks up the edit fields and wraps each one in a FieldValidator used by the validation
     * methods.
     */
    private void bindEditFields(View parentView) {
        localPortField = (MaterialEditText) parentView.findViewById(R.id.editForLPort);
        remotePortField = (MaterialEditText) parentView.findViewById(R.id.editForRPort);
        hostField = (MaterialEditText) parentView.findViewById(R.id.editForHost);
        boundAddressField = (MaterialEditText) parentView.findViewById(R.id.editForBoundAddress);
        labelField = (MaterialEditText) parentView.findViewById(R.id.editForLabel);

        localPortValidator = new FieldValidator(localPortField);
        remotePortValidator = new FieldValidator(remotePortField);
        hostValidator = new FieldValidator(hostField);
        boundAddressValidator = new FieldValidator(boundAddressField);
        new FieldValidator(labelField);
    }

    private String orLocalhost(String host) {
        String result;
        if (!TextUtils.isEmpty(host)) {
            result = host;
        } else {
            result = "127.0.0.1";
        }
        return result;
    }

    private void showToast(@StringRes int messageId) {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports the form as empty whenever the quiet validation fails, for example with no host
     * chosen, not only when every field is blank.
     */
    @Override
    public boolean isFieldEmpty() {
        return !validateFieldsQuietly();
    }

    /**
     * Each watcher knows its field, so one class can route edits from all five fields into the
     * matching view-model property.
     */
    @Override
    public void bindTextWatchers() {
        localPortField.addTextChangedListener(new RuleFieldWatcher(localPortField));
        remotePortField.addTextChangedListener(new RuleFieldWatcher(remotePortField));
        hostField.addTextChangedListener(new RuleFieldWatcher(hostField));
        boundAddressField.addTextChangedListener(new RuleFieldWatcher(boundAddressField));
        labelField.addTextChangedListener(new RuleFieldWatcher(labelField));
    }

    /**
     * Invalid fields end the save without further action, since validateFields has already shown
     * the errors or a toast. A SQLiteConstraintException, thrown by the repository or by the id
     * checks below, is shown as a "rule already exists" toast.
     */
    @Override
    protected void save() {
        try {
            if (!validateFields()) {
                return;
            }
            if (rule == null) {
                RuleDBModel newRule = buildRule();
                long ruleId = App.getInstance().getRulesRepository().postItem(newRule);
                // An id below 1 means the insert did not happen and is handled like a constraint
                // failure.
                if (ruleId >= 1) {
                    newRule.setIdInDatabase(ruleId);
                    rule = newRule;
                    App.getInstance().scheduleSync();
                    getFragmentManager().popBackStack();
                    AvoTracker.trackPortForwardingRuleCreated();
                } else {
                    throw new SQLiteConstraintException();
                }
            } else {
                rule = buildRule();

                // A shared rule edited by a user who is not the owner is not written; only a
                // dialog is shown, though rule already holds the rebuilt values.
                boolean isSharedRule = rule.isShared();
                boolean isOwner = AppPreferences2.getInstance().isOwner();
                if (isSharedRule && !isOwner) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.alert_edit_only_owner)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    long id = rule.getIdInDatabase();
                    // Any running forwarding session with this rule's id is disconnected before
                    // the update; the Integer session id is unboxed and widened to compare with
                    // the long id.
                    for (Integer wrapperID : SessionManager.getInstance().getPFSessionsIds()) {
                        if (wrapperID == id) SessionManager.getInstance().disconnectPFSession(id);
                    }
                    long update = App.getInstance().getRulesRepository().putItem(rule);
                    // An update count below 1 is handled like a constraint failure.
                    if (update >= 1) {
                        App.getInstance().scheduleSync();
                        getFragmentManager().popBackStack();
                    } else {
                        throw new SQLiteConstraintException();
                    }
                }
            }
        } catch (SQLiteConstraintException e) {
            showToast(R.string.toast_this_rule_has_already_existed);
        }
    }

    public boolean isHostEmpty() {
        return !hostPicker.isHostSelected();
    }

    /**
     * Sets the bound-address help image, registers a pre-draw listener that removes itself and
     * re-applies the scaled height once right before the next draw, then slides the image in if
     * hidden or out if shown over 500 ms. The base height is 430 at a width of 1200.
     */
    public void toggleBoundAddressHelp() {
        boundAddressHelpImage.setActualImageResource(R.drawable.pf_help_bound_address);

        boundAddressHelpImage.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        boundAddressHelpImage.getViewTreeObserver().removeOnPreDrawListener(this);
                        applyScaledHeight(boundAddressHelpImage, 430f);

                        return true;
                    }
                });
        int targetHeight = applyScaledHeight(boundAddressHelpImage, 430f);
        if (!boundAddressHelpImage.isShown()) {
            AnimationHelper.Slide.show(boundAddressHelpImage,
                    boundAddressLayout,
                    parentLayout,
                    targetHeight,
                    500);
        } else {
            AnimationHelper.Slide.hide(boundAddressHelpImage,
                    boundAddressLayout,
                    parentLayout,
                    targetHeight,
                    500);
        }
    }

    /**
     * Same toggle for the rule-type help image with a base height of 800; here the one-shot
     * pre-draw resize is registered only when the image is being hidden.
     */
    public void toggleLocalHelp() {
        int targetHeight;
        targetHeight = applyScaledHeight(helpImage, 800f);
        if (!helpImage.isShown()) {
            AnimationHelper.Slide.show(helpImage,
                    helpLayout,
                    parentLayout,
                    targetHeight,
                    500);
        } else {
            AnimationHelper.Slide.hide(helpImage,
                    helpLayout,
                    parentLayout,
                    targetHeight,
                    500);
            helpImage.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            helpImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            applyScaledHeight(helpImage, 800f);

                            return true;
                        }
                    });
        }
    }

    /**
     * A null host clears the host id. The options menu is invalidated so items depending on the
     * form state are rebuilt.
     */
    public void setHost(Host host) {
        Long id = null;
        if (host != null) {
            id = host.getId();
            viewModel.setHostId(Long.valueOf(id));
        } else {
            viewModel.setHostId((Long) null);
        }
        getActivity().invalidateOptionsMenu();
    }

    public boolean updateSaveItemAlpha(MenuItem item) {
        // Maps a popup item to the rule type stored in the view model and shows that type's help
        // image; any other item id changes nothing. Always returns true to mark the click as
        // handled.
        switch (item.getItemId()) {
            case R.id.dynamic_rule_type:
                viewModel.setRuleType("Dynamic Rule");
                PortForwardingRuleFragment.setRuleTypeImage(helpImage, "Dynamic Rule");
                break;
            case R.id.local_rule_type:
                viewModel.setRuleType("Local Rule");
                PortForwardingRuleFragment.setRuleTypeImage(helpImage, "Local Rule");
                break;
            case R.id.remote_rule_type:
                viewModel.setRuleType("Remote Rule");
                PortForwardingRuleFragment.setRuleTypeImage(helpImage, "Remote Rule");
                break;
            default:
                break;
        }

        return true;
    }

    public void showRuleTypeMenu(View view) {
        // The popup is anchored to the rule type title, and its item clicks go to a
        // RuleTypeMenuItemListener bound to this fragment.
        popupMenuHelper.show(R.menu.pf_rule_type_popup_menu, ruleTypeTitle, createRuleTypeMenuListener());
    }

    public void onLocalHelpClick(View view) {
        toggleLocalHelp();
    }

    public void onBoundAddressHelpClick(View view) {
        toggleBoundAddressHelp();
    }

    public boolean isValidHost(String host) {
        String boundAddress = orLocalhost(viewModel.getBoundAddress());

        int defaultPort = 22;
        String defaultUsername = "root";
        URI u = UriUtils.parseUri(defaultUsername, boundAddress, defaultPort);
        return "*".equals(boundAddress) || u != null;
    }

    public boolean isValidBoundAddress(String boundAddress) {
        // Same check as isValidHost, applied to the view model's bound address after defaulting.
        boundAddress = orLocalhost(viewModel.getBoundAddress());
        int defaultPort = 22;
        String defaultUsername = "root";
        URI u = UriUtils.parseUri(defaultUsername, boundAddress, defaultPort);
        return "*".equals(boundAddress) || u != null;
    }

    public void onRuleChanged(String ruleType) {
        fillViews();
    }

    /**
     * Open help images are hidden because their heights were scaled to the width before the
     * configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (boundAddressHelpImage.isShown()) {
            boundAddressHelpImage.setVisibility(View.GONE);
        }
        if (helpImage.isShown()) {
            helpImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment, so it keeps its values across configuration
        // changes; a rule from the arguments is copied into it.
        viewModel = new ViewModelProvider(this).get(PortForwardingViewModel.class);

        if (getArguments() != null && getArguments().containsKey(BUNDLE_PF_KEY)) {
            rule = getArguments().getParcelable(BUNDLE_PF_KEY);
            viewModel.setRule(rule);
        }

        initHostPicker();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The unsynced-data item is added only when preferences report unsynced changes; the tint
        // is applied in every case.
        if (AppPreferences2.getInstance().hasUnsyncedChanges()) {
            inflater.inflate(R.menu.unsynced_menu, menu);
        }
        ThemeUtils.applyMenuTint(menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the unsynced-data dialog with its title formatted with "rule", then switches the
        // item to the attention icon at the alpha given by the save_item_alpha_50 resource.
        if (item.getItemId() == R.id.unsynced_data) {
            final String unsyncedTitle = String.format(getString(R.string.unsynced_title), "rule");

            new UnsyncedDataDialog(getActivity(), unsyncedTitle, item).show();

            item.setIcon(R.drawable.ic_unsynced_attention);
            item.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int getTitleRes() {
        if (rule == null) {
            return R.string.create_new_rule;
        } else {
            return R.string.edit_pf_rule;
        }
    }

    /**
     * Copies each edit into the view model and invalidates the options menu. Port text is parsed
     * with Integer.parseInt only when non-empty, so clearing a port field leaves the previous port
     * in the view model.
     */
    private class RuleFieldWatcher implements TextWatcher {
        private View field;

        private RuleFieldWatcher(View field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            getActivity().invalidateOptionsMenu();

            // Fields are matched by reference, so each watcher updates only the property of the
            // field it was created for.
            if (field == localPortField) {
                if (!TextUtils.isEmpty(localPortField.getText())) {
                    viewModel.setLocalPort(Integer.parseInt(localPortField.getText().toString()));
                }
            } else if (field == remotePortField) {
                if (!TextUtils.isEmpty(remotePortField.getText())) {
                    viewModel.setRemotePort(Integer.parseInt(remotePortField.getText().toString()));
                }
            } else if (field == hostField) {
                viewModel.setHost(hostField.getText().toString());
            } else if (field == boundAddressField) {
                viewModel.setBoundAddress(boundAddressField.getText().toString());
            } else if (field == labelField) {
                viewModel.setLabel(labelField.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}

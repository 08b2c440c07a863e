/*
 * Builds the shared host editor screen: collapsible SSH and Telnet sections, a sharing switch,
 * parent-group, tag and backspace editors, and password fields that are revealed only after an
 * optional passcode or pattern check. Every editor widget and both field controllers work on one
 * HostSaveRequest, hostEditModel, which is created in the constructor. Lifecycle order matters:
 * onCreate loads the parent group from the arguments, and onCreateView inflates the layout, wires
 * listeners and builds the controllers from that group. onViewCreated then fills in default
 * properties and chooses which sections open, and onResume opens them by posting checkbox changes.
 * Small listener classes forward clicks and checkbox changes back into the public methods here.
 */
package com.server.auditor.ssh.client.editor;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordUtils;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.controllers.EditorPresenter;
import com.server.auditor.ssh.client.fragments.hostngroups.controllers.TelnetFieldsController;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.contracts.TitledScreen;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.pincode.pattern.LockPatternActivity;
import com.server.auditor.ssh.client.widget.editors.BackspaceTypeEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

public abstract class HostEditorBaseFragment extends BaseEditorFragment 
        implements TitledScreen {

    /**
     * Holders of the SSH and Telnet fields. onSectionToggled shows and hides them, and
     * onCreateView searches them for the password widgets, so initSshTelnetViews must run first.
     */
    private LinearLayout sshExpandableLayout;
    private LinearLayout telnetExpandableLayout;
    /**
     * Their checked state drives section expansion; header taps and the posted check runnables
     * toggle these boxes rather than the layouts.
     */
    private CheckBox showHideSshCheckBox;
    private CheckBox showHideTelnetCheckBox;
    protected CheckBox showHideSharingCheckBox;
    protected LinearLayout sharingLayout;
    protected ParentGroupEditorLayout parentGroupLayout;
    protected BackspaceTypeEditorLayout backspaceTypeEditorLayout;
    protected TagsEditorLayout tagsEditorLayout;
    /**
     * Both controllers are created in onCreateView and stay null before it.
     */
    protected EditorPresenter sshFieldsController;
    protected TelnetFieldsController telnetFieldsController;
    /**
     * Created in the constructor and passed by reference to the tag, backspace and parent-group
     * editors, so all of them share its fields.
     */
    protected HostSaveRequest hostEditModel;
    protected MaterialEditText aliasEditText;
    private ToggleButton sshPassLockButton;
    private ToggleButton telnetPassLockButton;
    private MaterialEditText sshPasswordEditText;
    private MaterialEditText telnetPasswordEditText;
    /**
     * Whether each section is open. onSectionToggled keeps them equal to the checkboxes,
     * onViewCreated may set them on first load, and onResume re-expands from them.
     */
    private boolean sshExpanded, telnetExpanded;
    /**
     * True until the first onViewCreated finishes; only on that first pass do existing SSH or
     * Telnet properties force their section open.
     */
    private boolean firstLoad = true;
    
    
    public HostEditorBaseFragment() {
        super();
        this.hostEditModel = new HostSaveRequest();
    }
    
    
    /**
     * Each lock button gets its own listener carrying its request code, 100 for SSH and 110 for
     * Telnet, so onActivityResult can tell which password to reveal after the check.
     */
    private void bindPassLockButton(ToggleButton passLockButton, 
                                    MaterialEditText passwordEditText, 
                                    int requestCode) {
        
        passLockButton.setOnClickListener(
                new PassLockClickListener(this,
                        passLockButton, 
                        requestCode, 
                        passwordEditText));
    }

    /**
     * Built from hostEditModel.parentGroup, so it must be called after onCreate has set that
     * group; being protected, subclasses can override it to supply another presenter.
     */
    protected EditorPresenter createSshFieldsController(View view) {
        EditorPresenter presenter = new EditorPresenter(getActivity(),
                getFragmentManager(),
                this.hostEditModel.parentGroup, view);
        
        return presenter;
    }

    /**
     * Same dependency on hostEditModel.parentGroup as the SSH presenter, for the Telnet fields.
     */
    private TelnetFieldsController createTelnetFieldsController(View view) {
        TelnetFieldsController presenter = new TelnetFieldsController(getActivity(),
                getFragmentManager(),
                this.hostEditModel.parentGroup,
                view);
        
        return presenter;
    }

    /**
     * Subclass hook that runs in onCreateView after the shared editors are found and before the
     * controllers are built.
     */
    protected abstract void initLayout(View view);

    /**
     * Finds the section views and gives the three containers a 200 ms linear CHANGING transition
     * so expanding and collapsing animate. It then wires one check listener shared by both section
     * checkboxes and one click listener shared by both headers.
     */
    private void initSshTelnetViews(View view) {
        showHideSharingCheckBox = (CheckBox) view.findViewById(R.id.show_hide_sharing);
        showHideSshCheckBox = (CheckBox) view.findViewById(R.id.show_hide_ssh);
        showHideTelnetCheckBox = (CheckBox) view.findViewById(R.id.show_hide_telnet);

        TextView sshTitle = (TextView) view.findViewById(R.id.ssh_mosh_title);
        TextView telnetTitle = (TextView) view.findViewById(R.id.telnet_title);

        sharingLayout = (LinearLayout) view.findViewById(R.id.sharing_layout);

        ViewGroup sshLayout = (ViewGroup) view.findViewById(R.id.ssh_layout);
        ViewGroup telnetLayout = (ViewGroup) view.findViewById(R.id.telnet_layout);
        ViewGroup sshFieldsLayout = (ViewGroup) view.findViewById(R.id.ssh_fields_layout);

        // Each container must already carry a LayoutTransition; if one is missing,
        // getLayoutTransition returns null and this line throws.
        sshLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        sshLayout.getLayoutTransition().setDuration(200);
        sshLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING,
                new LinearInterpolator());

        telnetLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        telnetLayout.getLayoutTransition().setDuration(200);
        telnetLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING,
                new LinearInterpolator());

        sshFieldsLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        sshFieldsLayout.getLayoutTransition().setDuration(200);
        sshFieldsLayout.getLayoutTransition().setInterpolator(LayoutTransition.CHANGING,
                new LinearInterpolator());

        sshExpandableLayout = (LinearLayout) view.findViewById(R.id.expandable_ssh);
        telnetExpandableLayout = (LinearLayout) view.findViewById(R.id.expandable_telnet);

        // One listener serves both checkboxes; onSectionToggled tells them apart by button id and
        // receives both titles so it can restyle either.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
                new WidgetBooleanObserver(this,
                        sshTitle,
                        telnetTitle);
        
        showHideSshCheckBox.setOnCheckedChangeListener(
                onCheckedChangeListener);
        
        showHideTelnetCheckBox.setOnCheckedChangeListener(
                onCheckedChangeListener);

        // Header taps toggle the matching checkbox, which then fires the check listener above.
        View.OnClickListener headClickListener = 
                new HeadClickListener(this);
        
        view.findViewById(R.id.ssh_head_layout)
                .setOnClickListener(headClickListener);
        
        view.findViewById(R.id.telnet_head_layout)
                .setOnClickListener(headClickListener);

        // The sharing checkbox writes its state into hostEditModel.shared through
        // onSharingChanged.
        showHideSharingCheckBox.setOnCheckedChangeListener(
                new SharingCheckListener(this));
    }
    
    /**
     * The tag and backspace editors receive the same hostEditModel, and the backspace editor is
     * then seeded with the model's current value so it starts in step with it.
     */
    protected void initEditors(View view) {
        aliasEditText = (MaterialEditText) view.findViewById(R.id.alias_edit_text);
        parentGroupLayout = (ParentGroupEditorLayout) view.findViewById(R.id.parent_group_item_layout);
        tagsEditorLayout = (TagsEditorLayout) view.findViewById(R.id.tag_editor_layout);
        tagsEditorLayout.init(getFragmentManager());
        tagsEditorLayout.setHostEditModel(hostEditModel);
        backspaceTypeEditorLayout = (BackspaceTypeEditorLayout) view.findViewById(R.id.backspace_type_editor_layout);
        backspaceTypeEditorLayout.setHostEditModel(hostEditModel);
        backspaceTypeEditorLayout.setBackspaceType(hostEditModel.backspaceType);
    }

    /**
     * Puts the connection as a parcelable under connection_bundle into a new arguments bundle,
     * replacing any arguments the fragment had, and returns the same fragment so callers can
     * chain.
     */
    protected static Fragment putConnectionArgs(Fragment fragment,
                                                Connection connection) {

        // A startup snippet with id -1 is not stored, so it is not passed on.
        SnippetItem startupSnippet = connection.getSafeSshProperties().getStartupSnippet();
        if (startupSnippet != null && startupSnippet.getId() == -1) {
            connection.getSafeSshProperties().setStartupSnippet(null);
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable("connection_bundle", connection);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Sets the flag at once but posts the checkbox change to the view's queue, so checkSsh runs
     * after the current pass. If the box is already checked, setChecked(true) fires no listener
     * and nothing more changes.
     */
    protected void expandSsh() {
        sshExpanded = true;
        showHideSshCheckBox.post(new SshCheckRunnable(this));
    }

    /**
     * Same as expandSsh, for the Telnet section.
     */
    protected void expandTelnet() {
        telnetExpanded = true;
        showHideTelnetCheckBox.post(new TelnetCheckRunnable(this));
    }

    /**
     * Reads the text field, not hostEditModel.alias, so it returns whatever is typed at the
     * moment.
     */
    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    /**
     * A null backspace type counts as not set; only a true value returns true.
     */
    public boolean isBackspaceSet() {
        Boolean backspaceType = hostEditModel.backspaceType;
        return backspaceType != null && backspaceType.booleanValue();
    }

    public GroupDBModel getParentGroup() { return hostEditModel.parentGroup; }

    /**
     * Called from SshCheckRunnable; checking the box runs onSectionToggled through the shared
     * listener.
     */
    public void checkSsh() { this.showHideSshCheckBox.setChecked(true); }

    public void checkTelnet() { this.showHideTelnetCheckBox.setChecked(true); }


    /**
     * Keeps hostEditModel.shared equal to the sharing checkbox state.
     */
    public void onSharingChanged(CompoundButton buttonView, boolean isChecked) { 

        if(hostEditModel.shared != isChecked) {
            this.hostEditModel.shared = isChecked;
        }
    }

    /**
     * For SSH, collapsing shows the ssh_mosh title in the title color and hides the fields, and
     * expanding shows the ssh title in the description color. Telnet only swaps the color and the
     * visibility and keeps its text. Any other button id does nothing.
     */
    public void onSectionToggled(TextView sshTitle, 
                                 TextView telnetTitle, 
                                 CompoundButton button, 
                                 boolean b) {
        
        switch(button.getId()) {
            case R.id.show_hide_ssh: {
                this.sshExpanded = b;
                if (!b) {
                    sshTitle.setText(getString(R.string.ssh_mosh));
                    // The color is read from the theme attribute as an int; if the attribute is
                    // missing, 0 is used.
                    int tint = sshTitle.getContext()
                            .obtainStyledAttributes(
                                    new int[]{R.attr.clickableLayoutTitleColor})
                            .getInt(0, 0);
                    sshTitle.setTextColor(tint);
                    this.sshExpandableLayout.setVisibility(View.GONE);
                } else {
                    sshTitle.setText(getString(R.string.ssh));
                    int tint = sshTitle.getContext()
                            .obtainStyledAttributes(
                                    new int[]{R.attr.clickableLayoutDescriptionColor})
                            .getInt(0, 0);
                    sshTitle.setTextColor(tint);
                    this.sshExpandableLayout.setVisibility(View.VISIBLE);
                } this.sshFieldsController.setExpanded(this.sshExpanded);
                break;
            }
            case R.id.show_hide_telnet: {
                this.telnetExpanded = b;
                if (!b) {
                    this.telnetExpandableLayout.setVisibility(View.GONE);
                    int tint = telnetTitle.getContext()
                            .obtainStyledAttributes(
                                    new int[]{R.attr.clickableLayoutTitleColor})
                            .getInt(0, 0);                    
                    telnetTitle.setTextColor(tint);
                } else {
                    this.telnetExpandableLayout.setVisibility(View.VISIBLE);
                    int tint = telnetTitle.getContext()
                            .obtainStyledAttributes(
                                    new int[]{R.attr.clickableLayoutDescriptionColor})
                            .getInt(0, 0);                    
                    telnetTitle.setTextColor(tint);
                } this.telnetFieldsController.setExpanded(this.telnetExpanded);
                break;
            }
        }
    }

    /**
     * The toggle has already flipped when this runs, so checked means the user asked to reveal.
     * With a passcode set, the button is unchecked again and a PIN screen is started with
     * requestCode, or a pattern screen when a pattern is enabled; the reveal then happens in
     * onActivityResult. Without a passcode, revealing or hiding happens at once.
     */
    public void onPassLockClicked(ToggleButton passLockButton, 
                                  int requestCode, 
                                  MaterialEditText passwordEditText, 
                                  View view) {
        
        
        if (passLockButton.isChecked()) {
            if (ChangePasswordUtils.isPasscodeEnabled(getActivity())) {
                Intent pinIntent = new Intent(getActivity(), PinScreenActivity.class);
                String action = "pin_screen_action_confirm";
                pinIntent.setAction(action);
                if (ChangePasswordUtils.isPatternEnabled(getActivity())) {
                    // The pattern screen replaces the PIN intent entirely and gets the current
                    // theme id and the compare action instead of the PIN confirm action.
                    pinIntent = new Intent(getActivity(), LockPatternActivity.class);

                    int themeId =  AppPreferences.getInstance().getThemeId();

                    pinIntent.putExtra("theme_id", themeId);
                    pinIntent.setAction(LockPatternActivity.ACTION_COMPARE_PATTERN);
                }
                ((ToggleButton) view).setChecked(false);
                startActivityForResult(pinIntent, requestCode);
            } else if (AppPreferences.getInstance().getThemeId() == 0) {
                passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_blue);
                passwordEditText.setTransformationMethod(null);
            } else {
                passLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_green);
                passwordEditText.setTransformationMethod(null);
            }
        } else if (AppPreferences.getInstance().getThemeId() == 0) {
            passLockButton.setBackgroundResource(R.drawable.btn_pass_lock_blue);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            passLockButton.setBackgroundResource(R.drawable.btn_pass_lock_green);
            passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Writes the model and the widget together so isBackspaceSet and the editor agree; null is
     * accepted and reads as not set.
     */
    public void setBackspaceType(Boolean backspaceType) {
        hostEditModel.backspaceType = backspaceType;
        backspaceTypeEditorLayout.setBackspaceType(backspaceType);
    }

    /**
     * Toggling the checkbox fires its check listener, so a header tap has the same effect as
     * tapping the box; other ids are ignored.
     */
    public void onHeadClicked(View view) {

        switch(view.getId()){
            case R.id.ssh_head_layout:
                showHideSshCheckBox.toggle();
                break;
            case R.id.telnet_head_layout:
                showHideTelnetCheckBox.toggle();
                break;
            default:
                return;
        }
    }

    /**
     * Sets both the model and the text field; later typing changes only the field, which is what
     * getAlias reads.
     */
    public void setAlias(String alias) {
        this.hostEditModel.alias = alias;
        this.aliasEditText.setText(alias);
    }

    /**
     * Result code -1 is Activity.RESULT_OK; any other result leaves the editor unchanged.
     */
    public void onActivityResult(int requestCode, 
                                 int resultCode, 
                                 Intent data) {
        // Request codes 100 and 110 belong to the SSH and Telnet password lock buttons.
        switch(requestCode) {
            // 120 is the new-key screen opened from onCreateView; the key returned under extra_key
            // is cast to SshKeyDBModel and added to the SSH controller.
            case 120: {
                if (resultCode == -1 && data != null) {
                    sshFieldsController.addKey((SshKeyDBModel) data.getSerializableExtra("extra_key"));
                }
                break;
            }
            case 100: {
                // After a successful check, the lock button is checked and the SSH password is
                // shown, the same end state as the no-passcode path in onPassLockClicked.
                if(resultCode == -1) {
                    sshPassLockButton.setChecked(true);
                    int themeId = AppPreferences.getInstance().getThemeId();
                    if(themeId == 0) {
                        sshPassLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_blue);
                    } else {
                        sshPassLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_green);
                    }
                    sshPasswordEditText.setTransformationMethod(null);
                }
                break;
            }
            case 110: {
                // Same as the SSH case, for the Telnet lock button and password.
                if (resultCode == -1) {
                    telnetPassLockButton.setChecked(true);
                    int themeId = AppPreferences.getInstance().getThemeId();
                    if(themeId == 0) {
                        telnetPassLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_blue);
                    } else {
                        telnetPassLockButton.setBackgroundResource(R.drawable.btn_pass_unlock_green);
                    } telnetPasswordEditText.setTransformationMethod(null); 
                }
            }
        } 
    }

    /**
     * Runs before onCreateView, so parentGroup is known when the controllers are built there. A
     * bundle without group_id gives 0 from getLong, and that 0 is still looked up; with no
     * arguments at all, parentGroup is left as the model had it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle initialData = getArguments();
        if(initialData != null) {
            long groupId = initialData.getLong("group_id");
            hostEditModel.parentGroup = App.getInstance().getGroupDBAdapter()
                    .getItemByLocalId(Long.valueOf(groupId));
        }
    }

    public View onCreateView(LayoutInflater inflater, 
                             ViewGroup container, 
                             Bundle savedInstanceState) {
        // Its returned view is discarded; the call still runs BaseEditorFragment's posting of
        // ConnectionProgressEvent(false).
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.config_editor_base_fragment,
                container,
                false);

        // The section views must be found first because the password widgets are looked up inside
        // the expandable layouts; initLayout runs after the shared editors exist.
        initSshTelnetViews(view);
        initEditors(view);
        initLayout(view);

        sshFieldsController = createSshFieldsController(view);
        // "New key" in the key list opens the key screen; the saved key comes back under 120.
        sshFieldsController.setOnNewKeyListener(() -> startActivityForResult(
                new Intent(getActivity(), SshKeyManagerChangeActivity.class).setAction("new"), 120));
        telnetFieldsController = createTelnetFieldsController(view);

        // Both sections use the same ids, text_input_layout_pass and pass_lock_button, so each
        // lookup is scoped to its own expandable layout.
        sshPasswordEditText = (MaterialEditText) ((TextInputLayout) sshExpandableLayout.
                findViewById(R.id.text_input_layout_pass)).getEditText();
        sshPassLockButton = (ToggleButton) sshExpandableLayout.
                findViewById(R.id.pass_lock_button);
        bindPassLockButton(this.sshPassLockButton, 
                this.sshPasswordEditText, 
                100);
        telnetPasswordEditText = (MaterialEditText) ((TextInputLayout) telnetExpandableLayout.
                findViewById(R.id.text_input_layout_pass)).getEditText();
        telnetPassLockButton = (ToggleButton) telnetExpandableLayout.findViewById(R.id.pass_lock_button);
        bindPassLockButton(this.telnetPassLockButton, 
                this.telnetPasswordEditText,
                110);
        // parentGroupLayout takes both controllers, so it is initialised only after they are
        // created.
        parentGroupLayout.init(getFragmentManager(), 
                sshFieldsController, 
                telnetFieldsController);
        parentGroupLayout.setHostEditModel(hostEditModel);

        return wrapContentView(view);
    }

    /**
     * Re-applies the expanded flags, for example those set on first load by onViewCreated, by
     * posting the checkbox changes; boxes that are already checked stay as they are.
     */
    public void onResume() {
        super.onResume();
        if(sshExpanded) {
            expandSsh();
        }
        if(telnetExpanded) {
            expandTelnet();
        }
    }

    /**
     * The superclass call binds the text watchers before anything below runs. Missing SSH, Telnet
     * and chaining parts are then filled with new objects, so the controllers get non-null values.
     * On the first load, an existing part marks its section expanded and onResume opens it.
     * Example: a model with SSH properties and no Telnet properties sets sshExpanded, gets a new
     * TelnetProperties, and leaves Telnet closed.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tagsEditorLayout.setTags(hostEditModel.tags);

        // A model id of -1 opens the SSH section straight away, whether or not this is the first
        // load.
        if (hostEditModel.id == -1) {
            expandSsh();
        }

        if(hostEditModel.sshProperties == null) {
            hostEditModel.sshProperties = new SshProperties();
        } else if(firstLoad) {
            this.sshExpanded = true;
        }

        if(hostEditModel.telnetProperties == null) {
            hostEditModel.telnetProperties = new TelnetProperties();
        } else if(firstLoad) {
            this.telnetExpanded = true;
        }

        if (hostEditModel.chainingHost == null) {
            hostEditModel.chainingHost = new ChainingHost();
        }
        
        sshFieldsController.setSshProperties(this.hostEditModel.sshProperties);
        sshFieldsController.updateViews();
        
        telnetFieldsController.setTelnetProperties(hostEditModel.telnetProperties);
        telnetFieldsController.updateViews();

        sshFieldsController.setChainingHost(hostEditModel.chainingHost);
        
        // The parent group editor is set only when a group exists; otherwise it keeps whatever it
        // showed before.
        GroupDBModel mParentGroup = hostEditModel.parentGroup;
        if (mParentGroup != null) {
            parentGroupLayout.setParentGroup(mParentGroup);
        } firstLoad = false;
    }

    

}

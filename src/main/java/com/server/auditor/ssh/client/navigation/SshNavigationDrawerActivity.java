package com.server.auditor.ssh.client.navigation;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.adapters.common.SyncPanelViewHolder;
import com.server.auditor.ssh.client.billing.BillingHelper;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupsFragment;
import com.server.auditor.ssh.client.fragments.quickconnect.suggestion.nsd.NsdSuggestionsDialog;
import com.server.auditor.ssh.client.fragments.snippets.SnippetsListFragment;
import com.server.auditor.ssh.client.portforwarding.PortForwardingRulesFragment;
import com.server.auditor.ssh.client.settings.SettingsFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.snippetrun.ActiveConnectionsFragment;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen: a drawer listing the app's sections, the section shown in content_frame, and
 * the floating action menu the sections configure.
 */
public class SshNavigationDrawerActivity extends SshBaseFragmentActivity implements LifecycleObserver {

    DrawerLayout drawerLayout;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private View syncProgress;
    private View bottomPanel;
    private final BackStackListener backStackListener = new BackStackListener();
    private final KeyShortcutHandler keyShortcutHandler = new KeyShortcutHandler();
    private final ListenerManager listenerManager = new ListenerManager();

    /**
     * What the sections report to the main screen: the hosts list tells which host it opened
     * (null when the tap was handled by an open session).
     */
    public class ListenerManager {
        private Long selectedHostId;

        public void selectHostGroup(Long hostId) {
            selectedHostId = hostId;
            // An opened host has started a terminal session: the sessions panel is shown again.
            updateBottomNavigationViewVisibility();
        }

        public Long getSelectedHostId() {
            return selectedHostId;
        }
    }

    /**
     * A message a keyboard shortcut shows to the user.
     */
    public static class HotkeysToastEvent {
        private final String message;

        public HotkeysToastEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Turns the drawer icon into a back arrow while a fragment is on the back stack, animating
     * between the two.
     */
    public class BackStackListener implements FragmentManager.OnBackStackChangedListener {
        private float position;

        @Override
        public void onBackStackChanged() {
            float target = getSupportFragmentManager().getBackStackEntryCount() > 0 ? 1f : 0f;
            if (target == position) {
                return;
            }
            ValueAnimator animator = ValueAnimator.ofFloat(position, target);
            animator.addUpdateListener(new HeaderAnimationListener(this));
            animator.start();
            drawerLayout.setDrawerLockMode(target > 0 ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    : DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        public void onSlideAnimationUpdate(ValueAnimator valueAnimator) {
            position = (Float) valueAnimator.getAnimatedValue();
            drawerToggle.onDrawerSlide(drawerLayout, position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        syncProgress = findViewById(R.id.sync_progress);
        bottomPanel = findViewById(R.id.terminals_container_bottom_panel);
        // The open sessions' list, whose menu is the terminals section's alone.
        ActiveConnectionsFragment sessionsPanel = new ActiveConnectionsFragment();
        sessionsPanel.setMenuVisibility(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.terminals_container_bottom_panel, sessionsPanel).commit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());

        FloatingActionMenu floatingActionMenu = findViewById(R.id.floating_action_menu);
        floatingActionMenu.setOnMenuToggleListener(new NavigationMenuToggleListener(this));

        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        navigationView.setNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.section_account) {
                openAccountFragment();
            } else {
                openSection(item);
            }
            drawerLayout.closeDrawers();
            return true;
        });
        // Sections whose screens are not part of the app yet are not offered.
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem item = navigationView.getMenu().getItem(i);
            item.setVisible(item.getItemId() == R.id.section_account || createSection(item.getItemId()) != null);
        }
        // The drawer's header shows the account's plan and sync; its account rows open the account
        // and its buy actions go through the store's billing helper shared with it.
        new ViewModelProvider(this).get(SharedSelectionViewModel.class).getSelection().setValue(new BillingHelper(this));
        new SyncPanelViewHolder(navigationView, this, v -> openAccountFragment());

        AppPreferences2.getInstance().getSyncInProgress().observe(this, new DrawerLoadingObserver(this));
        getLifecycle().addObserver(this);
        // The account fetch brings the plan state: an expired trial or team subscription opens its screen.
        AppServices.getInstance().getAccountFetchStatus().observe(this, status -> {
            if ("success".equals(status)) {
                ExpiredScreenHelperKt.showExpiredScreenIfNeeded(this, AppPreferences2.getInstance().getPreferences());
            }
        });

        // This device's push token: kept, and sent to the account when it changed.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new FcmTokenListener(this));

        // The hosts section is the first screen.
        if (savedInstanceState == null) {
            openSection(navigationView.getMenu().findItem(R.id.section_hosts));
        }

        // Sign-in answered 490: this app version is below the server's minimum.
        if ("VIEW_OUTDATE_ALERT".equals(getIntent().getAction())) {
            UpdateInfoActivity.start(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The screen of a drawer section, or null while the app has none for it. Each area's section
     * screen joins here as one branch (snippets, port forwarding, terminals, SFTP, settings,
     * account); the drawer offers only the sections that have one.
     */
    private Fragment createSection(int itemId) {
        if (itemId == R.id.section_hosts) {
            GroupsFragment groupsFragment = new GroupsFragment();
            groupsFragment.setConnectionCallback(new SelectedIdObserver(listenerManager));
            return groupsFragment;
        }
        if (itemId == R.id.section_snippets) {
            return new SnippetsListFragment();
        }
        if (itemId == R.id.section_port_forwarding) {
            return new PortForwardingRulesFragment();
        }
        if (itemId == R.id.section_terminals) {
            return new ActiveConnectionsFragment();
        }
        if (itemId == R.id.section_sftp) {
            return new SftpFragment();
        }
        if (itemId == R.id.section_notifications) {
            return new NotificationsFragment();
        }
        if (itemId == R.id.section_settings) {
            return new SettingsFragment();
        }
        return null;
    }

    private void openSection(MenuItem item) {
        Fragment fragment = createSection(item.getItemId());
        if (fragment == null) {
            return;
        }
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        item.setChecked(true);
        setTitle(item.getTitle());
        updateBottomNavigationViewVisibility();
    }

    public ListenerManager getListenerManager() {
        return listenerManager;
    }

    /** The account screen (the drawer's account section and its header's account rows lead there). */
    public void openAccountFragment() {
        startActivity(new Intent(this, UserProfileActivity.class));
    }

    /** The main screen as the keyboard shortcuts see it. */
    private final KeyShortcutHandler.ShortcutHost shortcutHost = new KeyShortcutHandler.ShortcutHost() {
        @Override
        public View findViewById(int id) {
            return SshNavigationDrawerActivity.this.findViewById(id);
        }

        @Override
        public String getSectionName() {
            return SshNavigationDrawerActivity.this.getSectionName();
        }

        @Override
        public String getSectionNameAt(int index) {
            return SshNavigationDrawerActivity.this.getSectionNameAt(index);
        }

        @Override
        public void openSectionAt(int index) {
            MenuItem item = sectionAt(index);
            if (item != null) {
                navigationView.getMenu().performIdentifierAction(item.getItemId(), 0);
            }
        }

        @Override
        public String getString(int id) {
            return SshNavigationDrawerActivity.this.getString(id);
        }

        @Override
        public boolean isSidePanelOpen() {
            return SshNavigationDrawerActivity.this.isSidePanelOpen();
        }

        @Override
        public void quickConnect() {
            SshNavigationDrawerActivity.this.quickConnect();
        }

        @Override
        public void showHotkeysHintDialog() {
            SshNavigationDrawerActivity.this.showHotkeysHintDialog();
        }
    };

    /**
     * Keyboard shortcuts: the hotkey modifier (Ctrl, or Ctrl+Shift when the settings ask for it)
     * with a key.
     */
    @Override
    protected boolean handleKeyEvent(KeyEvent event) {
        String setting = appPreferences.getString(getString(R.string.settings_key_hotkeys_settings),
                getString(R.string.settings_hotkeys_default_value));
        boolean needsShift = getString(R.string.settings_hotkeys_use_ctrl_shift).equals(setting);
        if (event == null || !event.isCtrlPressed() || (needsShift && !event.isShiftPressed())) {
            return false;
        }
        return keyShortcutHandler.handleKeyEvent(shortcutHost, event);
    }

    public String getSectionName() {
        MenuItem checked = navigationView.getCheckedItem();
        return checked != null ? String.valueOf(checked.getTitle()) : "";
    }

    /** The title of the n-th section the drawer offers, or "" past the last. */
    public String getSectionNameAt(int index) {
        MenuItem item = sectionAt(index);
        return item != null ? String.valueOf(item.getTitle()) : "";
    }

    /** The n-th section the drawer offers, or null past the last. */
    private MenuItem sectionAt(int index) {
        int visible = 0;
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem item = navigationView.getMenu().getItem(i);
            if (item.isVisible() && visible++ == index) {
                return item;
            }
        }
        return null;
    }

    public boolean isSidePanelOpen() {
        return drawerLayout.isDrawerOpen(navigationView);
    }

    /** Quick connect starts from the hosts section, offering the SSH services found on the local network. */
    public void quickConnect() {
        openSection(navigationView.getMenu().findItem(R.id.section_hosts));
        NsdSuggestionsDialog.show(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHotkeysToastEvent(HotkeysToastEvent event) {
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * While the floating action menu is open the drawer stays shut; it is freed when the menu
     * closes.
     */
    public void scheduleDrawerUnlock(boolean isMenuOpened) {
        if (isMenuOpened) {
            handler.post(new DrawerUnlockRunnable(this));
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void setWhiteBackground(View view) {
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
    }

    /**
     * Shows the progress line under the toolbar while a sync runs.
     */
    public void onSyncStateChanged(Boolean isSyncing) {
        syncProgress.setVisibility(Boolean.TRUE.equals(isSyncing) ? View.VISIBLE : View.GONE);
    }

    /**
     * The bottom panel shows the open terminal sessions; it is hidden while there are none, and
     * in the terminals section, which lists them itself.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void updateBottomNavigationViewVisibility() {
        MenuItem section = navigationView.getCheckedItem();
        boolean shown = !SessionManager.getInstance().getActiveTerminalConnection().isEmpty()
                && (section == null || section.getItemId() != R.id.section_terminals);
        bottomPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0
                && getOnBackPressedDispatcher().hasEnabledCallbacks()) {
            // A section's own back step (the hosts list goes up one group).
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}

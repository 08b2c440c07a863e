package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.sftp.fragments.TerminalSftpFragment;
import com.server.auditor.ssh.client.ssh.terminal.panel.TerminalSftpPanel;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionAdapter;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionHolder;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionPopup;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController.InfoActivityRequest;
import com.valmenex.termius.libtermius.wrappers.NotifyConnectionsChangedTask;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminal screen: one tab per open terminal session, the chosen one in front. It shows what
 * the sessions' connection attempts report (failures, prompts for a username or a key's
 * passphrase) and closes the current session or all of them. Its SFTP tab (TerminalSftpFragment)
 * shows over the terminals until a terminal tab is chosen.
 */
public class TerminalActivity extends SshBaseFragmentActivity
        implements TerminalPagerAdapter.OnTabAddedListener, NotifyConnectionsChangedTask.OnConnectionsChangedListener,
        LibTermiusInfoActivityController.OnInfoRequestListener {

    public static final String EXTRA_CONNECTION_ID = "connection_id";

    private TerminalPagerAdapter mPagerAdapter;
    private final List<Integer> mConnectionIds = new ArrayList<>();
    private ScrollableViewPager mViewPager;
    private TabLayout mTabs;
    private View mSftpContainer;
    private final CompletionHolder mCompletionHolder = new CompletionHolder();
    private CompletionAdapter mCompletionAdapter;
    private CompletionPopup mCompletionPopup;

    public static Intent createIntent(Context context, int connectionId) {
        return new Intent(context, TerminalActivity.class).putExtra(EXTRA_CONNECTION_ID, connectionId);
    }

    public static TerminalPagerAdapter getPagerAdapter(TerminalActivity activity) {
        return activity.mPagerAdapter;
    }

    public static CompletionPopup getCompletionPopup(TerminalActivity activity) {
        return activity.mCompletionPopup;
    }

    public static CompletionHolder getCompletionHolder(TerminalActivity activity) {
        return activity.mCompletionHolder;
    }

    public static CompletionAdapter getCompletionAdapter(TerminalActivity activity) {
        return activity.mCompletionAdapter;
    }

    public android.view.View findCachedViewById(int id) {
        return findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_activity);
        TerminalAlertViewModel alerts = new ViewModelProvider(this).get(TerminalAlertViewModel.class);
        SharedPreferences preferences = AppPreferences2.getInstance().getPreferences();
        alerts.setSoundOn(preferences.getBoolean("bell_sound", false));
        alerts.setVibrateOn(preferences.getBoolean("bell_vibrate", false));
        alerts.setFlashOn(preferences.getBoolean("bell_flash", false));
        alerts.setNotificationOn(preferences.getBoolean("bell_notification", true));
        mViewPager = findViewById(R.id.terminal_view_pager);
        mTabs = findViewById(R.id.tabLayout);
        mSftpContainer = findViewById(R.id.terminal_sftp_container);
        showSftpViews(sftpTab() != null && !sftpTab().isHidden());
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                hideSftp();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                hideSftp();
            }
        });
        mCompletionAdapter = new CompletionAdapter(mCompletionHolder.getCompletionItems());
        mCompletionPopup = new CompletionPopup(this, mCompletionAdapter);
        final int connectionId = getIntent().getIntExtra(EXTRA_CONNECTION_ID, -1);
        SessionManager.getInstance().bindSessionStorageService(this, () -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mConnectionIds.addAll(SessionManager.getInstance().terminalSessionHelper.getTerminalSessionIds());
            mPagerAdapter = new TerminalPagerAdapter(getSupportFragmentManager(), mConnectionIds, connectionId, this);
            mViewPager.setAdapter(mPagerAdapter);
            mTabs.setupWithViewPager(mViewPager);
            showConnection(connectionId);
            SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
            storage.getInfoActivityController().setOnInfoRequestListener(this);
            for (int id : mConnectionIds) {
                InfoActivityRequest request = storage.getInfoActivityController().getRequest(id);
                if (request != null) {
                    onInfoRequest(request);
                }
            }
            NotifyConnectionsChangedTask.addListener(this);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        int connectionId = intent.getIntExtra(EXTRA_CONNECTION_ID, -1);
        if (mPagerAdapter != null && connectionId != -1) {
            if (!mConnectionIds.contains(connectionId)) {
                mPagerAdapter.addConnection(connectionId);
            }
            hideSftp();
            showConnection(connectionId);
        }
    }

    @Override
    protected void onDestroy() {
        mCompletionPopup.dismiss();
        NotifyConnectionsChangedTask.removeListener(this);
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage != null) {
            storage.getInfoActivityController().setOnInfoRequestListener(null);
        }
        super.onDestroy();
    }

    private void showConnection(int connectionId) {
        int position = mConnectionIds.indexOf(connectionId);
        if (position >= 0) {
            mViewPager.setCurrentItem(position, false);
        }
    }

    private Fragment sftpTab() {
        return getSupportFragmentManager().findFragmentById(R.id.terminal_sftp_container);
    }

    private void showSftp() {
        Fragment sftp = sftpTab();
        if (sftp == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.terminal_sftp_container, new TerminalSftpFragment()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().show(sftp).commit();
        }
        showSftpViews(true);
    }

    private void hideSftp() {
        Fragment sftp = sftpTab();
        if (sftp != null && !sftp.isHidden()) {
            getSupportFragmentManager().beginTransaction().hide(sftp).commitAllowingStateLoss();
            ((TerminalSftpPanel) sftp).onHide();
        }
        showSftpViews(false);
    }

    /** The SFTP tab covers the terminals, which take no touches meanwhile. */
    private void showSftpViews(boolean shown) {
        mSftpContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
    }

    public int getCurrentConnectionId() {
        int position = mViewPager.getCurrentItem();
        return position < mConnectionIds.size() ? mConnectionIds.get(position) : -1;
    }

    @Override
    public void onTabAdded(int position) {
    }

    /** Tabs of sessions closed elsewhere go away; without any the screen closes. */
    @Override
    public void onConnectionsChanged() {
        if (mPagerAdapter == null) {
            return;
        }
        Fragment sftp = sftpTab();
        if (sftp != null && sftp.getView() != null) {
            ((TerminalSftpPanel) sftp).onSessionsChanged();
        }
        List<Integer> open = SessionManager.getInstance().terminalSessionHelper.getTerminalSessionIds();
        for (int i = mConnectionIds.size() - 1; i >= 0; i--) {
            if (!open.contains(mConnectionIds.get(i))) {
                mPagerAdapter.removeConnection(i);
            }
        }
        if (mConnectionIds.isEmpty()) {
            finish();
        }
    }

    @Override
    public void onInfoRequest(final InfoActivityRequest request) {
        if (!mConnectionIds.contains(request.getId())) {
            return;
        }
        switch (request.getType()) {
            case FAILED:
                TerminalEvents tab = findTab(request.getId());
                if (tab != null) {
                    tab.showFailure(request.getMessage());
                }
                break;
            case PROMPT_USERNAME:
                prompt(request, R.string.terminal_username_prompt, false);
                break;
            case PROMPT_PASSPHRASE:
                prompt(request, R.string.terminal_passphrase_prompt, true);
                break;
            case PROMPT_CONNECTION_TYPE:
                chooseConnectionType(request);
                break;
            default:
                break;
        }
    }

    private void prompt(final InfoActivityRequest request, int titleId, final boolean secret) {
        final EditText input = new EditText(this);
        if (secret) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    SessionManager.getInstance().mSessionStorageService.getInfoActivityController()
                            .removeRequest(request.getId());
                    String text = input.getText().toString();
                    if (secret) {
                        request.getResultListener().onSetPassphrase(text);
                    } else {
                        Identity identity = new Identity();
                        identity.setUsername(text);
                        request.getResultListener().onSetIdentity(identity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    SessionManager.getInstance().mSessionStorageService.getInfoActivityController()
                            .removeRequest(request.getId());
                    request.getResultListener().onCancel();
                })
                .show();
    }

    /** A host with both SSH and Telnet: the session opens with the protocol the user picks. */
    private void chooseConnectionType(final InfoActivityRequest request) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.terminal_connection_type_prompt)
                .setItems(new CharSequence[]{getString(R.string.connection_type_ssh), getString(R.string.connection_type_telnet)},
                        (dialog, which) -> {
                            SessionManager.getInstance().mSessionStorageService.getInfoActivityController()
                                    .removeRequest(request.getId());
                            request.getResultListener().onConnectionTypeSelected(
                                    which == 0 ? ConnectionType.ssh : ConnectionType.telnet, false);
                        })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    SessionManager.getInstance().mSessionStorageService.getInfoActivityController()
                            .removeRequest(request.getId());
                    request.getResultListener().onCancel();
                })
                .show();
    }

    private TerminalEvents findTab(int connectionId) {
        int position = mConnectionIds.indexOf(connectionId);
        return position < 0 || mPagerAdapter == null ? null : mPagerAdapter.getFragment(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.terminal_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.terminal_sftp) {
            showSftp();
            return true;
        } else if (item.getItemId() == R.id.terminal_disconnect) {
            SessionManager.getInstance().disconnectTerminalSession(getCurrentConnectionId());
            return true;
        } else if (item.getItemId() == R.id.terminal_disconnect_all) {
            SessionManager.getInstance().terminalSessionHelper.disconnectAllTerminalSessions();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

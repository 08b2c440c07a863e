/*
 * Runs one side of the SFTP screen. It either lists a device folder directly through java.io, or
 * drives an SftpManager bound to an SSH or S3 session and answers that manager's callbacks by
 * relisting or taking the next step. Menus and dialogs come back through onListDialogClick,
 * onEditDialogClick and onDialogClick, with the target kept in mActionPath or mPendingDelete in
 * between. A transfer is driven by whichever panel holds a remote session: transfer() stores the
 * direction and the follow-up step on it, and its callbacks prepare the list, send files one at a
 * time, then refresh both panels.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.adapters.BaseRecyclerAdapter;
import com.server.auditor.ssh.client.sftp.aws.managers.S3SftpManager;
import com.server.auditor.ssh.client.ssh.terminal.panel.TerminalSftpPanel;
import com.valmenex.termius.libtermius.wrappers.options.SftpOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.base.app.data.sftp.entries.FileSystemEntry;
import common.base.app.data.sftp.entries.FileSystemEntryUtils;
import common.base.app.data.sftp.sorting.SortType;

/**
 * One panel of the SFTP screen: the device's files, or a remote host's or an S3 bucket's files
 * through the SftpManager of its session. It answers the session's callbacks and drives the transfers it
 * starts one entry at a time.
 */
public class SftpPanel implements SftpListOwner, SftpListOwner.SftpPathOwner, SftpListOwner.SftpDialogOwner,
        SftpListOwner.SftpRenameOwner, OnLibTermiusSftpSessionActionListener {

    /**
     * Tells onEditDialogClick what the single shared edit dialog was opened for.
     */
    private static final int EDIT_NEW_FOLDER = 1;
    private static final int EDIT_RENAME = 2;
    private static final int EDIT_MODE = 3;

    private final SftpFragment mFragment;
    private final Context mContext;
    private final View mView;
    private final TextView mTitleView;
    private final TextView mPathView;
    private final TextView mEmptyView;
    private final Button mConnectButton;
    private final SwipeRefreshLayout mSwipeRefresh;
    private final EntryAdapter mAdapter = new EntryAdapter();

    /**
     * Set by attach and cleared by detach or showDevice; it is null for device and unconnected
     * panels.
     */
    private SftpManager mManager;
    private Connection mConnection;
    /**
     * A non-null value makes this a device panel; attach clears it.
     */
    private File mLocalPath;
    private SortType mSortType = SortType.Name;

    private int mEditAction;
    /**
     * A bare entry name in the current folder; child() turns it into a full path where the manager
     * needs one.
     */
    private String mActionPath;
    /**
     * Kept between deletePath and the confirmation's OK button.
     */
    private List<FileSystemEntry> mPendingDelete;
    /**
     * Set on the panel that drives a transfer and run once after its last file.
     */
    private Runnable mAfterTransfer;
    /**
     * Remembered for onFilesListPrepared, which passes it to transferEntries.
     */
    private int mTransferDirection;

    public SftpPanel(SftpFragment fragment, LayoutInflater inflater, ViewGroup parent, boolean local) {
        mFragment = fragment;
        mContext = inflater.getContext();
        mView = inflater.inflate(R.layout.sftp_panel, parent, false);
        mTitleView = mView.findViewById(R.id.sftp_panel_title);
        mPathView = mView.findViewById(R.id.sftp_path);
        mEmptyView = mView.findViewById(R.id.sftp_empty);
        mConnectButton = mView.findViewById(R.id.sftp_connect);
        mSwipeRefresh = mView.findViewById(R.id.sftp_swipe_refresh);
        RecyclerView list = mView.findViewById(R.id.sftp_list);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        list.setAdapter(mAdapter);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshListener(this));
        // onViewClick tells these five buttons apart by view id.
        for (int id : new int[]{R.id.sftp_back, R.id.sftp_forward, R.id.sftp_home, R.id.sftp_new_folder, R.id.sftp_connect}) {
            mView.findViewById(id).setOnClickListener(new ViewClickListener(this));
        }
        if (local) {
            // A device panel starts in external storage.
            mLocalPath = Environment.getExternalStorageDirectory();
        }
        showState();
    }

    public View getView() {
        return mView;
    }

    public Connection getConnection() {
        return mConnection;
    }

    public SftpManager getManager() {
        return mManager;
    }

    public boolean isLocal() {
        return mLocalPath != null;
    }

    public boolean isReady() {
        return isLocal() || mManager != null;
    }

    /** The folder shown: an absolute path on the device or on the host. */
    public String getCurrentPath() {
        // For a remote panel this is the manager's current folder, which moves with cd and its
        // history.
        return isLocal() ? mLocalPath.getAbsolutePath() : mManager.getCurrentPath();
    }

    /** Shows a connected session, starting in its home folder. */
    public void attach(FileSystemSession session, Connection connection, long id) {
        mLocalPath = null;
        mConnection = connection;
        // An S3 session gets the S3 manager, which needs no Connection; an SSH session gets the
        // plain manager together with its connection.
        mManager = session.getS3Bucket() != null ? new S3SftpManager(session, id) : new SftpManager(session, id, connection);
        // The listener is set before requestHomePath, so the answer reaches
        // onGetHomePathRequestFinished, which starts the history and lists the folder.
        mManager.setLibTermiusSftpActionListener(this);
        showState();
        mManager.requestHomePath();
    }

    /** Empties the panel after its session closed; a panel that went on to the device keeps it. */
    public void detach() {
        // After showDevice the panel is already local when the session's disconnect arrives, and
        // it must not be blanked.
        if (isLocal()) {
            return;
        }
        mManager = null;
        mConnection = null;
        mAdapter.setEntries(new ArrayList<FileSystemEntry>());
        showState();
    }

    public void setSortType(SortType sortType) {
        mSortType = sortType;
        refresh();
    }

    public void refresh() {
        if (isLocal()) {
            listLocal();
        } else if (mManager != null) {
            // Remote listing is asynchronous; the entries arrive in onLsRequestFinished.
            mManager.getChannelPath();
            mManager.ls(mSortType);
        } else {
            // An unconnected panel only stops the swipe spinner, so the spinner does not keep
            // turning.
            mSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The title and button follow the first case that holds: device, S3 bucket, SSH connection, or
     * else not connected, which also blanks the path line.
     */
    private void showState() {
        if (isLocal()) {
            mTitleView.setText(R.string.sftp_local);
            mConnectButton.setText(R.string.sftp_connect);
        } else if (mManager instanceof S3SftpManager) {
            mTitleView.setText(mManager.getBucketName());
            mConnectButton.setText(R.string.sftp_disconnect);
        } else if (mConnection != null) {
            mTitleView.setText(mConnection.getAlias() != null && !mConnection.getAlias().isEmpty()
                    ? mConnection.getAlias() : mConnection.getHost());
            mConnectButton.setText(R.string.sftp_disconnect);
        } else {
            mTitleView.setText(R.string.sftp_not_connected);
            mConnectButton.setText(R.string.sftp_connect);
            mPathView.setText("");
        }
    }

    private void listLocal() {
        List<FileSystemEntry> entries = new ArrayList<>();
        // '..' is listed unless the folder is the root, which has no parent.
        if (mLocalPath.getParentFile() != null) {
            entries.add(new FileSystemEntry("..", "", 0, true, 0));
        }
        // listFiles returns null when the folder cannot be read, which leaves only '..'.
        File[] files = mLocalPath.listFiles();
        if (files != null) {
            for (File file : files) {
                FileSystemEntry entry = new FileSystemEntry(file.getName(), "",
                        file.isDirectory() ? 0 : file.length(), file.isDirectory(), 0);
                entry.setModified(file.lastModified());
                entries.add(entry);
            }
        }
        FileSystemEntryUtils.sortEntries(entries, mLocalPath.getAbsolutePath(), mSortType);
        showEntries(mLocalPath.getAbsolutePath(), entries);
    }

    private void showEntries(String path, List<FileSystemEntry> entries) {
        mSwipeRefresh.setRefreshing(false);
        mPathView.setText(path);
        mAdapter.setEntries(entries);
        // A folder that holds only '..' counts as empty too.
        boolean empty = entries.isEmpty() || (entries.size() == 1 && "..".equals(entries.get(0).getName()));
        mEmptyView.setText(R.string.sftp_empty_folder);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private String child(String name) {
        String path = getCurrentPath();
        // '/' plus 'etc' gives '/etc'; '/home' plus 'u' gives '/home/u'.
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    private void toast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    private static String shellQuote(String value) {
        // a path of only these characters is passed as it is
        if (value.matches("[\\w@%+=:,./-]+")) {
            return value;
        }
        // Otherwise the value is wrapped in single quotes, and each inner quote closes, escapes
        // and reopens them: it's becomes 'it'\''s', and My File becomes 'My File'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private FileSystemEntry findEntry(String name) {
        // Returns the first row with that name, or null when no row has it.
        for (FileSystemEntry entry : mAdapter.mEntries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /** The selected entries, or else the one named. */
    private List<FileSystemEntry> chosenEntries(String name) {
        List<FileSystemEntry> chosen = new ArrayList<>();
        // Checked rows win. With rows 2 and 5 checked, a long press on another entry acts on 2 and
        // 5 only; the named entry counts only when nothing is checked.
        for (int position : mAdapter.getSelectedItems()) {
            chosen.add(mAdapter.mEntries.get(position));
        }
        if (chosen.isEmpty() && findEntry(name) != null) {
            chosen.add(findEntry(name));
        }
        // The selection is cleared so that the next action starts fresh.
        mAdapter.clearSelection();
        mAdapter.notifyDataSetChanged();
        return chosen;
    }

    // ---- views and dialogs

    @Override
    public void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.sftp_back) {
            // History exists only for remote panels, so a device panel ignores back and forward.
            if (mManager != null && mManager.canGoBackward()) {
                mManager.cdBackward();
            }
        } else if (id == R.id.sftp_forward) {
            if (mManager != null && mManager.canGoForward()) {
                mManager.cdForward();
            }
        } else if (id == R.id.sftp_home) {
            if (isLocal()) {
                // Home on the device goes back to external storage.
                mLocalPath = Environment.getExternalStorageDirectory();
                listLocal();
            } else if (mManager != null) {
                mManager.requestHomePath();
            }
        } else if (id == R.id.sftp_new_folder) {
            if (isReady()) {
                showEditDialog(EDIT_NEW_FOLDER, R.string.sftp_new_folder, null);
            }
        } else if (id == R.id.sftp_connect) {
            // The same button disconnects a session or, when there is none, offers what to connect
            // to.
            if (mManager != null) {
                mFragment.closeSession(this);
            } else {
                showHostChooser();
            }
        }
    }

    /** What a panel connects to: the device, each saved SSH host, or an S3 bucket. */
    private void showHostChooser() {
        // choices and titles are parallel lists. The tapped index picks the item: an Integer
        // string id for the device or S3, or a Host.
        List<Object> choices = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        choices.add(R.string.sftp_local);
        titles.add(mContext.getString(R.string.sftp_local));
        for (HostDBModel row : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            Host host = App.getInstance().getHostDBAdapter().getApplicationModel(row.getIdInDatabase());
            // Only hosts with SSH settings are offered.
            if (host != null && host.getSshProperties() != null) {
                choices.add(host);
                titles.add(host.getAlias() != null && !host.getAlias().isEmpty() ? host.getAlias() : host.getHost());
            }
        }
        choices.add(R.string.sftp_amazon_s3);
        titles.add(mContext.getString(R.string.sftp_amazon_s3));
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.sftp_choose_host)
                .setItems(titles.toArray(new String[0]), new ListDialogClickListener(this, choices))
                .show();
    }

    /** The panel shows the device's files again, closing the session it showed. */
    private void showDevice() {
        // The session is closed before the panel turns local; when detach runs later, it sees a
        // local panel and leaves it alone.
        mFragment.closeSession(this);
        mManager = null;
        mConnection = null;
        mLocalPath = Environment.getExternalStorageDirectory();
        showState();
        listLocal();
    }

    private void showEntryActions(String name) {
        mActionPath = name;
        List<Integer> actions = new ArrayList<>(Arrays.asList(R.string.sftp_copy, R.string.sftp_move,
                R.string.sftp_rename, R.string.sftp_delete, R.string.sftp_select));
        // Permissions are offered only on SSH panels, since device and S3 panels have no
        // Connection.
        if (mConnection != null) {
            actions.add(R.string.sftp_permissions);
        }
        // Edit appears only in the terminal screen's SFTP tab, for a remote SSH entry that is not
        // a folder.
        if (mFragment instanceof TerminalSftpPanel && mConnection != null && findEntry(name) != null && !findEntry(name).isDirectory()) {
            actions.add(R.string.sftp_edit);
        }
        String[] titles = new String[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            titles[i] = mContext.getString(actions.get(i));
        }
        new AlertDialog.Builder(mContext)
                .setTitle(name)
                .setItems(titles, new ListDialogClickListener(this, actions))
                .show();
    }

    @Override
    public void onListDialogClick(List items, DialogInterface dialog, int which) {
        Object item = items.get(which);
        // Host items come only from the host chooser; every other item is an Integer string id.
        if (item instanceof Host) {
            mFragment.getSessionHandler().connectToHost(this, (Host) item);
            return;
        }
        int action = (Integer) item;
        // The last argument of the call below tells which panel asked: 0 for left, 1 for right.
        if (action == R.string.sftp_edit) {
            // a file of the terminal screen's SFTP tab opens in vi in a new terminal tab
            ((TerminalSftpPanel) mFragment).onSnippetChosen("vi " + shellQuote(child(mActionPath)) + "; exit",
                    this == mFragment.leftPanel ? 0 : 1);
            return;
        }
        // Entry actions run later from the view's queue rather than inside the dialog's click
        // callback, while the device and S3 choices act at once.
        Runnable runnable;
        if (action == R.string.sftp_local) {
            showDevice();
            return;
        } else if (action == R.string.sftp_amazon_s3) {
            mFragment.chooseBucket(this);
            return;
        } else if (action == R.string.sftp_permissions) {
            runnable = () -> showModeDialog(mActionPath);
        } else if (action == R.string.sftp_copy) {
            runnable = new CopyPathRunnable(this, mActionPath);
        } else if (action == R.string.sftp_move) {
            runnable = new MovePathRunnable(this, mActionPath);
        } else if (action == R.string.sftp_rename) {
            runnable = new RenamePathRunnable(this, mActionPath);
        } else if (action == R.string.sftp_delete) {
            runnable = new DeletePathRunnable(this, mActionPath);
        } else {
            // The remaining action, select, falls to this branch.
            runnable = new SelectPathRunnable(this, mActionPath);
        }
        mView.post(runnable);
    }

    /**
     * Returns the input field so that callers such as showModeDialog can change its hint and text
     * after the dialog is shown.
     */
    private EditText showEditDialog(int action, int title, String originalName) {
        mEditAction = action;
        View content = LayoutInflater.from(mContext).inflate(R.layout.edit_text_dialog, null);
        EditText input = content.findViewById(R.id.editTextDialog);
        input.setHint(R.string.sftp_name);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(R.string.sftp_ok, new EditDialogClickListener(this, input))
                .setNegativeButton(R.string.sftp_cancel, null)
                .create();
        if (originalName != null) {
            // Only rename passes an original name, so only rename pre-fills the field when the
            // dialog shows.
            dialog.setOnShowListener(new RenameDialogShowListener(this, dialog, input, originalName));
        }
        dialog.show();
        return input;
    }

    /** Asks for the entry's new mode in octal, starting from its current one. */
    private void showModeDialog(String name) {
        FileSystemEntry entry = findEntry(name);
        EditText input = showEditDialog(EDIT_MODE, R.string.sftp_permissions, null);
        input.setHint(R.string.sftp_mode_hint);
        if (entry != null) {
            // Masks to the permission and special bits: 0100644 becomes 0644, shown as 644.
            input.setText(Integer.toOctalString(entry.getPermissions() & 07777));
        }
    }

    @Override
    public void onRenameDialogShown(AlertDialog dialog, EditText input, String originalName, DialogInterface dialogInterface) {
        input.setText(originalName);
        int dot = originalName.lastIndexOf('.');
        // Selects the name before its last dot: report.txt selects report, while .bashrc (dot at
        // 0) and README select the whole name.
        input.setSelection(0, dot > 0 ? dot : originalName.length());
    }

    @Override
    public void onEditDialogClick(EditText input, DialogInterface dialog, int which) {
        String name = input.getText().toString().trim();
        // The mode is handled before the empty-name test; an empty mode fails to parse and is
        // refused in changeMode.
        if (mEditAction == EDIT_MODE) {
            changeMode(name);
            return;
        }
        if (name.isEmpty()) {
            toast(mContext.getString(R.string.sftp_empty_name));
            return;
        }
        if (mEditAction == EDIT_NEW_FOLDER) {
            if (isLocal()) {
                // Device folders are made directly and relisted; a remote mkdir answers in
                // onMkDirRequestFinished.
                if (!new File(mLocalPath, name).mkdir()) {
                    toast("Error: " + name);
                }
                listLocal();
            } else {
                mManager.mkDir(child(name));
            }
        } else if (mEditAction == EDIT_RENAME) {
            if (isLocal()) {
                // renameTo reports failure as false rather than throwing, and the list is
                // refreshed either way.
                if (!new File(mLocalPath, mActionPath).renameTo(new File(mLocalPath, name))) {
                    toast("Rename error: " + name);
                }
                listLocal();
            } else {
                mManager.rename(child(mActionPath), child(name));
            }
        }
    }

    private void changeMode(String octal) {
        int mode;
        try {
            // Read as octal: 755 gives 493 and 4755 gives 2541; a digit 8 or 9 throws and becomes
            // -1.
            mode = Integer.parseInt(octal, 8);
        } catch (NumberFormatException e) {
            mode = -1;
        }
        // Accepts 0 to 07777 (4095); 17777 is refused, as is any negative value.
        if (mode < 0 || mode > 07777) {
            toast(mContext.getString(R.string.sftp_bad_mode, octal));
            return;
        }
        mManager.changeMode(child(mActionPath), mode);
    }

    @Override
    public void onDialogClick(DialogInterface dialog, int which) {
        // Only OK deletes, and only once, since the pending list is cleared after use.
        if (which == DialogInterface.BUTTON_POSITIVE && mPendingDelete != null) {
            deleteEntries(mPendingDelete);
            mPendingDelete = null;
        }
    }

    @Override
    public void onRefreshRequested() {
        refresh();
    }

    // ---- entry actions

    @Override
    public void openPath(String path) {
        FileSystemEntry entry = findEntry(path);
        // Only folders open; a tap on a file does nothing.
        if (entry == null || !entry.isDirectory()) {
            return;
        }
        if (isLocal()) {
            try {
                // The canonical form resolves '..', so opening '..' climbs to the parent; on
                // failure the old folder is relisted.
                mLocalPath = new File(mLocalPath, path).getCanonicalFile();
            } catch (IOException e) {
                toast(e.getMessage());
            }
            listLocal();
        } else if (mManager != null) {
            mManager.cd(child(path));
        }
    }

    @Override
    public void renamePath(String path) {
        mActionPath = path;
        showEditDialog(EDIT_RENAME, R.string.sftp_rename, path);
    }

    @Override
    public void deletePath(String path) {
        // The chosen list is kept for the confirmation; when nothing is chosen, no dialog appears.
        mPendingDelete = chosenEntries(path);
        if (mPendingDelete.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.sftp_delete_confirm, path))
                .setPositiveButton(R.string.sftp_delete, new DialogPositiveClickListener(this))
                .setNegativeButton(R.string.sftp_cancel, null)
                .show();
    }

    private void deleteEntries(List<FileSystemEntry> entries) {
        if (isLocal()) {
            for (FileSystemEntry entry : entries) {
                // deleteQuietly removes folders with their contents and returns false instead of
                // throwing.
                if (!FileUtils.deleteQuietly(new File(mLocalPath, entry.getName()))) {
                    toast("Error: " + entry.getName());
                }
            }
            listLocal();
        } else if (mManager != null) {
            // A new list is handed to the manager, and the outcome arrives through the manager's
            // callbacks.
            mManager.rm(new ArrayList<>(entries));
        }
    }

    @Override
    public void copyPath(String path) {
        transfer(chosenEntries(path), null);
    }

    @Override
    public void movePath(String path) {
        final List<FileSystemEntry> entries = chosenEntries(path);
        // The delete runs in this panel after the copy finishes, even when the other panel drives
        // the transfer, because the lambda is bound to this panel.
        transfer(entries, () -> deleteEntries(entries));
    }

    @Override
    public void selectPath(String path) {
        // indexOf(null) gives -1 when the name is not listed.
        int position = mAdapter.mEntries.indexOf(findEntry(path));
        if (position >= 0) {
            mAdapter.toggleSelection(position);
            mAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void selectPaths(String path, List paths) {
        for (Object name : paths) {
            selectPath(String.valueOf(name));
        }
    }

    @Override
    public void setFlag(boolean flag) {
        // Turning selection off also clears the checked rows.
        mAdapter.enableSelection(flag);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the entries into the other panel's current folder. The panel with the remote session
     * drives the transfer: the destination for an upload, the source otherwise.
     */
    private void transfer(List<FileSystemEntry> entries, Runnable afterTransfer) {
        SftpPanel other = mFragment.getOtherPanel(this);
        if (entries.isEmpty()) {
            return;
        }
        // Needs a ready other panel, and two device panels cannot transfer between themselves.
        if (other == null || !other.isReady() || (isLocal() && other.isLocal())) {
            toast(mContext.getString(R.string.sftp_other_panel_not_ready));
            return;
        }
        // Copied so that the manager works on its own list.
        List<FileSystemEntry> list = new ArrayList<>(entries);
        if (isLocal()) {
            // Upload: the remote other panel drives, so its callbacks carry the transfer and run
            // afterTransfer.
            other.mAfterTransfer = afterTransfer;
            other.mTransferDirection = SftpManager.FROM_LOCAL_TO_REMOTE;
            mFragment.onTransferStarted(other);
            other.mManager.startTransferFilesFromLocalStorageToRemoteHost(getCurrentPath(), other.getCurrentPath(),
                    other.mManager, list, mFragment.getProgressMonitor());
        } else if (other.isLocal()) {
            // Download: this remote panel drives the transfer into the other panel's device
            // folder.
            mAfterTransfer = afterTransfer;
            mTransferDirection = SftpManager.FROM_REMOTE_TO_LOCAL;
            mFragment.onTransferStarted(this);
            mManager.startTransferFilesFromRemoteHostToLocalStorage(getCurrentPath(), list, other.getCurrentPath(),
                    mManager, mFragment.getProgressMonitor());
        } else {
            // Between two remote panels, this one, as the source, drives.
            mAfterTransfer = afterTransfer;
            mTransferDirection = SftpManager.FROM_REMOTE_TO_REMOTE;
            mFragment.onTransferStarted(this);
            mManager.startTransferFilesBetweenRemoteHosts(getCurrentPath(), other.getCurrentPath(), mManager,
                    other.mManager, list, mFragment.getProgressMonitor());
        }
    }

    // ---- answers of the session

    @Override
    public void onLsRequestFinished(List<FileSystemEntry> entries, String error) {
        // An answer that arrives after detach is dropped.
        if (mManager == null) {
            return;
        }
        // An empty error string means success.
        if (!error.isEmpty()) {
            mSwipeRefresh.setRefreshing(false);
            toast(error);
            return;
        }
        showEntries(mManager.getCurrentPath(), entries);
    }

    @Override
    public void onGetPathRequestFinished(String path) {
        refresh();
    }

    @Override
    public void onGetHomePathRequestFinished(String path) {
        // The home folder becomes the first history entry before the first listing.
        mManager.initHistory(path);
        refresh();
    }

    /**
     * Shared by mkdir, rename, delete and mode changes: shows any error, then relists so the panel
     * matches the host.
     */
    private void onRequestFinished(String error) {
        if (error != null && !error.isEmpty()) {
            toast(error);
        }
        refresh();
    }

    @Override
    public void onMkDirRequestFinished(String error) {
        onRequestFinished(error);
    }

    @Override
    public void onRenameRequestFinished(String error) {
        onRequestFinished(error);
    }

    @Override
    public void onRmRequestFinished(String error, String path) {
        onRequestFinished(error);
    }

    @Override
    public void onRmDirRequestFinished(String error, String path, View.OnClickListener retryListener) {
        onRequestFinished(error);
    }

    @Override
    public void onChangeModeRequestFinished(String error) {
        onRequestFinished(error);
    }

    @Override
    public void onRequestSizeExecuted(boolean isSourceManager, String path, long size) {
        // Size answers go straight back to the manager, which uses them to build the list of
        // entries to send.
        mManager.preparePutList(isSourceManager, path, size);
    }

    @Override
    public void onFilesListPrepared(boolean isForDelete, boolean isLocal, String parentPath, List<FileSystemEntry> entries) {
        // The same callback serves both delete and transfer; a transfer uses the direction saved
        // in transfer().
        if (isForDelete) {
            mManager.removePreparedEntries(entries);
        } else {
            mManager.transferEntries(mTransferDirection, parentPath, entries);
        }
    }

    @Override
    public void onFileTransferred(int direction, boolean isLast) {
        // Files go one at a time: each file that is not the last asks for the next.
        if (!isLast) {
            mManager.transferNextFileFromList(direction);
            return;
        }
        mManager.endOfTransferring();
        mFragment.onTransferFinished();
        Runnable afterTransfer = mAfterTransfer;
        // Cleared before running, so the step happens once even if it starts other work on this
        // panel.
        mAfterTransfer = null;
        if (afterTransfer != null) {
            afterTransfer.run();
        }
        // Both panels relist so that copied or moved files show on each side.
        mFragment.refreshPanels();
    }

    @Override
    public void onError(int status) {
        mSwipeRefresh.setRefreshing(false);
        // SftpOptions turns the library's status code into text.
        toast(SftpOptions.Companion.getErrorByCode(status));
    }

    @Override
    public void showErrorMessage(String message) {
        toast(message);
    }

    /** The rows of the panel: tap opens a folder, long press offers the entry's actions. */
    private class EntryAdapter extends BaseRecyclerAdapter<EntryHolder> {
        /**
         * The selection's positions index into this list.
         */
        private List<FileSystemEntry> mEntries = new ArrayList<>();

        EntryAdapter() {
            enableSelection(true);
        }

        void setEntries(List<FileSystemEntry> entries) {
            // A new list clears the selection, since old positions would now mark other rows.
            mEntries = new ArrayList<>(entries);
            clearSelection();
            notifyDataSetChanged();
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sftp_file_item, parent, false));
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            final FileSystemEntry entry = mEntries.get(position);
            // Folders get a trailing '/', except '..'.
            holder.name.setText(entry.isDirectory() && !"..".equals(entry.getName()) ? entry.getName() + "/" : entry.getName());
            holder.info.setText(entry.isDirectory() ? mContext.getString(R.string.sftp_folder)
                    : mContext.getString(R.string.sftp_bytes, entry.getSize()));
            holder.itemView.setActivated(isSelected(position));
            // Checked rows get a tint, and other rows a fully transparent background.
            holder.itemView.setBackgroundColor(isSelected(position) ? 0xFFBBDEFB : 0x00000000);
            // The tap is posted to the view's queue and opens the entry only if it is a folder.
            holder.itemView.setOnClickListener(v -> mView.post(new OpenPathRunnable(SftpPanel.this, entry.getName())));
            holder.itemView.setOnLongClickListener(v -> {
                // '..' has no actions, but the long press is still consumed.
                if (!"..".equals(entry.getName())) {
                    showEntryActions(entry.getName());
                }
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return mEntries.size();
        }
    }

    private static class EntryHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView info;

        EntryHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.sftp_item_name);
            info = itemView.findViewById(R.id.sftp_item_info);
        }
    }
}

/*
 * Hosts the two file panels side by side in a ViewPager with half-width pages, and records which
 * FileSystemSession and session id belong to each panel. Panels call in to connect (connectToHost
 * or chooseBucket), to close (closeSession) and to report transfers, and the fragment runs the
 * shared progress monitor and the progress panel. Closing an SSH session only asks the library to
 * disconnect; the panel empties later, when onSessionDisconnected finds no newer session for it.
 * The options menu either sets one sort order on both panels or closes both sessions after
 * confirmation.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.AwsEndpoint;
import com.server.auditor.ssh.client.aws.bucketimport.S3BucketsFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.aws.buckets.HostBucketCallback;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.connectivity.progress.ConnectionProgressDialog;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.SftpProgressMonitor;
import com.server.auditor.ssh.client.sessions.SessionCallback;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;

import java.util.HashMap;
import java.util.Map;

import common.base.app.data.sftp.sorting.SortType;
import sftp.aws.s3.AwsS3FileSystemSessionTransport;

/**
 * The SFTP screen: two panels, the device's files on the left and a host's files on the right
 * (each panel connects to the device, a host or an S3 bucket), with copy, move, rename, delete,
 * permissions and new folder between and in them, and the progress of the running transfer.
 */
public class SftpFragment extends Fragment {

    /** Opens and closes the sessions the panels show. */
    public interface SftpSessionHandler {
        /**
         * Implemented below by dropping the panel's session and disconnecting it by its id.
         */
        void onConnectionCancelled(Connection connection, SftpListOwner session);

        void connectToHost(SftpListOwner session, Host host);

        interface SftpSessionCallback {
            void showSession(SftpListOwner session);

            void removeSession(SftpListOwner session);
        }
    }

    /** An S3 bucket to show in a panel, with the keys and region to reach it. */
    public static class S3Connection {
        private final String mAccessKey;
        private final String mSecretKey;
        private final Bucket mBucket;
        private final String mRegion;

        /**
         * Carries what openBucket needs to build an S3 client. The region may be null or empty, in
         * which case openBucket falls back to the default region.
         */
        public S3Connection(String accessKey, String secretKey, Bucket bucket, String region) {
            mAccessKey = accessKey;
            mSecretKey = secretKey;
            mBucket = bucket;
            mRegion = region;
        }

        public String getAccessKey() {
            return mAccessKey;
        }

        public String getSecretKey() {
            return mSecretKey;
        }

        public Bucket getBucket() {
            return mBucket;
        }

        public String getRegion() {
            return mRegion;
        }
    }

    protected boolean editSessionStarted;
    protected SftpPanel leftPanel;
    protected SftpPanel rightPanel;
    /**
     * The panel last shown through showSession; it starts as the right panel.
     */
    protected SftpPanel currentSession;
    /**
     * Set by showSession and cleared by removeSession; each one equals its panel while that panel
     * shows a session.
     */
    protected SftpPanel leftSession;
    protected SftpPanel rightSession;
    protected ViewPager viewPager;

    private final SessionHandler mSessionHandler = new SessionHandler();
    /**
     * The session open in each panel. An entry is removed as soon as closing starts, which is how
     * onSessionDisconnected tells a closed panel from one that moved on to a new session.
     */
    private final Map<SftpPanel, FileSystemSession> mSessions = new HashMap<>();
    /**
     * Library session ids for SSH panels; S3 panels never get an entry here.
     */
    private final Map<SftpPanel, Integer> mSessionIds = new HashMap<>();
    /**
     * Static, so the ids given to S3 panels keep rising across instances of this screen.
     */
    private static int sNextSessionId = 1;
    private View mProgressPanel;
    private TextView mProgressText;
    /**
     * The panel whose manager drives the running transfer; the cancel button asks that manager to
     * stop.
     */
    private SftpPanel mTransferringPanel;
    private SftpProgressMonitor mProgressMonitor;

    protected boolean isTerminalMode() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sftp_fragment, container, false);
        viewPager = view.findViewById(R.id.sftp_pager);
        mProgressPanel = view.findViewById(R.id.sftp_progress_panel);
        mProgressText = view.findViewById(R.id.sftp_progress_text);
        view.findViewById(R.id.sftp_cancel_transfer).setOnClickListener(v -> cancelTransfer());
        // Every change to the monitor lands in showProgress.
        mProgressMonitor = new SftpProgressMonitor(this::showProgress);

        // The left panel starts on the device, except in terminal mode, where both panels start
        // unconnected.
        leftPanel = new SftpPanel(this, inflater, viewPager, !isTerminalMode());
        rightPanel = new SftpPanel(this, inflater, viewPager, false);
        currentSession = rightPanel;
        // Two fixed pages, left at 0 and right at 1. instantiateItem hands back the panels' own
        // views, so the pager never builds a page itself.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = position == 0 ? leftPanel.getView() : rightPanel.getView();
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public float getPageWidth(int position) {
                // Half the width for each page keeps both panels on screen together.
                return 0.5f;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lists the device folder of a local panel; a panel without a session only stops its
        // refresh spinner.
        refreshPanels();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes each panel's session as the screen goes away.
        closeSession(leftPanel);
        closeSession(rightPanel);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.sftp_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.close_all_sftp) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.sftp_close_all_confirm)
                    .setPositiveButton(R.string.sftp_ok, new SftpDialogClickListener(this))
                    .setNegativeButton(R.string.sftp_cancel, new SftpDialogClickListener(this))
                    .show();
            return true;
        }
        // Maps the sort menu items to a SortType; any other item leaves null and falls through to
        // the superclass.
        SortType sortType = id == R.id.sftp_sort_size ? SortType.Size
                : id == R.id.sftp_sort_date ? SortType.Date
                : id == R.id.sftp_sort_name ? SortType.Name : null;
        if (sortType != null) {
            // Both panels share one order, and setSortType relists each of them at once.
            leftPanel.setSortType(sortType);
            rightPanel.setSortType(sortType);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The answer to "close all sessions?". */
    public void onDialogButtonClick(DialogInterface dialogInterface, int which) {
        // Only OK closes; the negative button also reaches here and does nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            closeSession(leftPanel);
            closeSession(rightPanel);
        }
    }

    public void refreshPanels() {
        leftPanel.refresh();
        rightPanel.refresh();
    }

    public SftpSessionHandler getSessionHandler() {
        return mSessionHandler;
    }

    public SftpPanel getOtherPanel(SftpPanel panel) {
        // With only two panels, anything that is not the left panel gets the left one back.
        return panel == leftPanel ? rightPanel : leftPanel;
    }

    public SftpProgressMonitor getProgressMonitor() {
        return mProgressMonitor;
    }

    public void onTransferStarted(SftpPanel panel) {
        // Remembered for cancelTransfer until onTransferFinished clears it.
        mTransferringPanel = panel;
        mProgressPanel.setVisibility(View.VISIBLE);
    }

    public void onTransferFinished() {
        mTransferringPanel = null;
        // The text is reset before the panel hides, so the last entry's line is not what shows
        // when the panel next appears.
        mProgressText.setText(R.string.sftp_transfer_done);
        mProgressPanel.setVisibility(View.GONE);
    }

    private void showProgress(SftpProgressMonitor monitor) {
        // Updates are skipped between entries, when the monitor has no source, which leaves the
        // last line on screen.
        if (monitor.getSource() != null) {
            mProgressText.setText(getString(R.string.sftp_progress, monitor.getSource(), monitor.getDestination(),
                    monitor.getTransferredBytes(), monitor.getTotalSize()));
        }
    }

    private void cancelTransfer() {
        // Nothing happens when no transfer is running or its panel has lost its manager.
        if (mTransferringPanel != null && mTransferringPanel.getManager() != null) {
            mTransferringPanel.getManager().cancelTransferring();
        }
    }

    /**
     * Closes the session a panel shows; the panel empties when the session reports it closed (an
     * S3 bucket reports nothing, its panel empties at once).
     */
    public void closeSession(SftpPanel panel) {
        // Both maps are cleared first, so a later disconnect callback finds no session for the
        // panel and empties it.
        FileSystemSession session = mSessions.remove(panel);
        Integer id = mSessionIds.remove(panel);
        if (session == null) {
            return;
        }
        // An S3 session is closed right here and the panel is detached at once. A failure only
        // shows a toast, and the panel still empties.
        if (session.getS3Bucket() != null) {
            try {
                session.disconnect();
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            mSessionHandler.removeSession(panel);
        } else if (id != null) {
            // For SSH the library is asked to disconnect by id, and the panel empties later in
            // onSessionDisconnected. Without a recorded id, the session is only forgotten.
            SessionManager.getInstance().sftpSessionHelper.disconnectSftpSession(id, true);
        }
    }

    /** Shows the S3 keys and buckets over this screen; the bucket chosen there opens in the panel. */
    public void chooseBucket(SftpPanel panel) {
        // This screen is hidden, not removed, so its panels keep their state while the bucket list
        // is on top; the back stack entry lets popBackStack bring the screen back.
        getParentFragmentManager().beginTransaction()
                .hide(this)
                .add(getId(), S3BucketsFragment.factory.create(getBucketCallback(panel)))
                .addToBackStack(null)
                .commit();
    }

    /** Opens a chosen S3 bucket in the given panel, back on this screen. */
    public HostBucketCallback getBucketCallback(final SftpPanel panel) {
        return new HostBucketCallback() {
            @Override
            public void onBucketSelected(HostBucketWrapper bucket) {
                // The bucket list is popped first, so this screen is visible again before the
                // panel fills.
                getParentFragmentManager().popBackStack();
                openBucket(panel, bucket.getS3Connection());
            }
        };
    }

    private void openBucket(SftpPanel panel, S3Connection connection) {
        // Whatever the panel showed before is closed first.
        closeSession(panel);
        // Falls back to the default region when the stored name is null, empty or unknown to the
        // SDK; an empty string and a misspelt region name both end up there.
        Region region = connection.getRegion() != null && !connection.getRegion().isEmpty()
                && Region.getRegion(connection.getRegion()) != null
                ? Region.getRegion(connection.getRegion()) : Region.getRegion(Regions.DEFAULT_REGION);
        AmazonS3Client client = AwsEndpoint.apply(new AmazonS3Client(
                new BasicAWSCredentials(connection.getAccessKey(), connection.getSecretKey()), region), "s3");
        FileSystemSession session = new FileSystemSession(
                new AwsS3FileSystemSessionTransport(client, connection.getBucket()));
        mSessions.put(panel, session);
        // The session connects before attach, because attach asks the new manager for the home
        // folder straight away.
        session.connect();
        // Takes the next id from the static counter; this id never goes into mSessionIds.
        panel.attach(session, null, sNextSessionId++);
        // Unlike SSH, the panel is shown right away, because nothing here waits on a callback.
        mSessionHandler.showSession(panel);
    }

    /**
     * One object serves both as the handler that panels call and as the callback that shows or
     * removes a session.
     */
    private class SessionHandler implements SftpSessionHandler, SftpSessionHandler.SftpSessionCallback {

        @Override
        public void connectToHost(SftpListOwner owner, Host host) {
            final SftpPanel panel = (SftpPanel) owner;
            // Any earlier session of the panel is closed before the new one starts.
            closeSession(panel);
            final Connection connection = host.cloneConnection();
            final int id = SessionManager.getInstance().allocateNextTerminalSessionId();
            // The id is recorded before connecting, so cancelling the progress dialog can still
            // find it.
            mSessionIds.put(panel, id);
            final ConnectionProgressDialog progressDialog = new ConnectionProgressDialog(getActivity(),
                    getString(R.string.sftp_connecting, connection.getHost()),
                    new ConnectionCancelListener(this, connection, panel));
            progressDialog.show();
            // The session is created only once the storage service is bound, inside the bind
            // callback.
            SessionManager.getInstance().bindSessionStorageService(requireContext(), () ->
                    SessionManager.getInstance().mSessionStorageService.createSftpSession(connection, id,
                            new SessionCallback<FileSystemSession>() {
                                @Override
                                public void onSessionConnected(FileSystemSession session) {
                                    progressDialog.dismiss();
                                    mSessions.put(panel, session);
                                    mSessionIds.put(panel, id);
                                    panel.attach(session, connection, id);
                                    // The follow-up step is posted to the panel's view, so it runs
                                    // on the UI thread after attach has set up the manager.
                                    panel.getView().post(new SessionItemRunnable(SessionHandler.this, panel));
                                }

                                @Override
                                public void onSessionDisconnected(FileSystemSession session) {
                                    progressDialog.dismiss();
                                    // A panel that went on to another session keeps showing that one.
                                    if (mSessions.get(panel) == null || mSessions.get(panel) == session) {
                                        // Covers both a panel already cleared by closeSession and
                                        // one whose own session dropped; the panel is then
                                        // detached on the UI thread.
                                        mSessions.remove(panel);
                                        mSessionIds.remove(panel);
                                        panel.getView().post(new SessionRemoveRunnable(SessionHandler.this, panel));
                                    }
                                }

                                @Override
                                public void onSessionConnectFailed(int errorCode) {
                                    progressDialog.dismiss();
                                    SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
                                    // The library may hold a readable message for this id;
                                    // otherwise the toast shows the error code.
                                    LibTermiusInfoActivityController.InfoActivityRequest request =
                                            storage == null ? null : storage.getInfoActivityController().getRequest(id);
                                    // No toast is shown once the fragment has lost its activity.
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), request != null && request.getMessage() != null
                                                ? request.getMessage() : getString(R.string.sftp_connect_failed, errorCode),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }));
        }

        @Override
        public void onConnectionCancelled(Connection connection, SftpListOwner owner) {
            // Read before closeSession removes it; the connection's own id is used when no id was
            // recorded.
            Integer id = mSessionIds.get((SftpPanel) owner);
            closeSession((SftpPanel) owner);
            SessionManager.getInstance().sftpSessionHelper.disconnectSftpSession(id != null ? id : connection.getId(), true);
        }

        @Override
        public void showSession(SftpListOwner owner) {
            SftpPanel panel = (SftpPanel) owner;
            // Marks the panel as current and brings its page into view: 0 for left, 1 for right.
            currentSession = panel;
            if (panel == leftPanel) {
                leftSession = panel;
            } else {
                rightSession = panel;
            }
            viewPager.setCurrentItem(panel == leftPanel ? 0 : 1);
        }

        @Override
        public void removeSession(SftpListOwner owner) {
            SftpPanel panel = (SftpPanel) owner;
            if (panel == leftSession) {
                leftSession = null;
            }
            if (panel == rightSession) {
                rightSession = null;
            }
            // detach leaves alone a panel that has already moved to the device.
            panel.detach();
        }
    }
}

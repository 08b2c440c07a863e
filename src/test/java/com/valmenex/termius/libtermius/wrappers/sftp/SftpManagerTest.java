package com.valmenex.termius.libtermius.wrappers.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.sftp.SftpProgressMonitor;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import common.base.app.data.sftp.entries.FileSystemEntry;
import common.base.app.data.sftp.sorting.SortType;
import core.terminal.engine.session.api.state.listeners.OnSessionStateChangedListener;

/**
 * An SFTP session on an in-process MINA SSHD server with its SFTP subsystem, driven through
 * SftpTransportCreator, FileSystemSession and SftpManager; transfers go through SftpFileTransfer.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpManagerTest {

    @Rule
    public TemporaryFolder mFolders = new TemporaryFolder();

    private SshServer mServer;
    private File mRemoteRoot;
    private File mLocal;

    @Before
    public void startServer() throws Exception {
        mRemoteRoot = mFolders.newFolder("remote");
        mLocal = mFolders.newFolder("local");
        mServer = SshServer.setUpDefaultServer();
        mServer.setHost("127.0.0.1");
        mServer.setPort(0);
        mServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        mServer.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        mServer.setFileSystemFactory(new VirtualFileSystemFactory(mRemoteRoot.toPath()));
        mServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        mServer.start();
    }

    @After
    public void stopServer() throws Exception {
        mServer.stop(true);
    }

    /** Records every answer of the session, as the panel receives them. */
    private static class Answers implements OnLibTermiusSftpSessionActionListener {
        final List<String> events = new ArrayList<>();
        List<FileSystemEntry> listing;
        List<FileSystemEntry> prepared;
        long size = -1;
        int transferred;
        boolean lastTransferred;

        @Override
        public void onLsRequestFinished(List<FileSystemEntry> entries, String error) {
            listing = entries;
            events.add("ls:" + error);
        }

        @Override
        public void onGetPathRequestFinished(String path) {
            events.add("path:" + path);
        }

        @Override
        public void onGetHomePathRequestFinished(String path) {
            events.add("home:" + path);
        }

        @Override
        public void onMkDirRequestFinished(String error) {
            events.add("mkdir:" + error);
        }

        @Override
        public void onRenameRequestFinished(String error) {
            events.add("rename:" + error);
        }

        @Override
        public void onRmRequestFinished(String error, String path) {
            events.add("rm:" + error);
        }

        @Override
        public void onRmDirRequestFinished(String error, String path, View.OnClickListener retryListener) {
            events.add("rmdir:" + error);
        }

        @Override
        public void onChangeModeRequestFinished(String error) {
            events.add("chmod:" + error);
        }

        @Override
        public void onRequestSizeExecuted(boolean isSourceManager, String path, long size) {
            this.size = size;
        }

        @Override
        public void onFilesListPrepared(boolean isForGet, boolean isLocal, String parentPath, List<FileSystemEntry> entries) {
            prepared = entries;
        }

        @Override
        public void onFileTransferred(int direction, boolean isLast) {
            transferred++;
            lastTransferred = isLast;
        }

        @Override
        public void onError(int status) {
            events.add("error:" + status);
        }

        @Override
        public void showErrorMessage(String message) {
            events.add("message:" + message);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Connection connection(String password) {
        SshProperties properties = new SshProperties();
        properties.setPort(mServer.getPort());
        properties.setIdentity(new Identity("", "user", password, null, false));
        return new Host("127.0.0.1", "test server", properties, null, null, null, false);
    }

    private final List<String> mStates = new ArrayList<>();

    private FileSystemSession open(Connection connection) throws Exception {
        SshOptions sshOptions = new SshOptions(connection, null, new LibTermiusInfoActivityController(), 1, false, false);
        FileSystemSession session = new FileSystemSession(new SftpTransportCreator(sshOptions).create());
        session.setOnSessionStateChangedListener(new OnSessionStateChangedListener() {
            @Override
            public void onMetadataUpdate() {
            }

            @Override
            public void onConnect() {
                mStates.add("connected");
            }

            @Override
            public void onDisconnect() {
                mStates.add("disconnected");
            }

            @Override
            public void onFailed(Exception e) {
                mStates.add("failed");
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }
        });
        session.connect();
        await(() -> !mStates.isEmpty());
        return session;
    }

    private static List<String> names(List<FileSystemEntry> entries) {
        List<String> names = new ArrayList<>();
        for (FileSystemEntry entry : entries) {
            names.add(entry.getName() + (entry.isDirectory() ? "/" : ""));
        }
        return names;
    }

    private static FileSystemEntry find(List<FileSystemEntry> entries, String name) {
        for (FileSystemEntry entry : entries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void listMakeRenameDeleteUploadAndDownload() throws Exception {
        Files.write(new File(mRemoteRoot, "b.txt").toPath(), "hello".getBytes());
        new File(mRemoteRoot, "adir").mkdir();
        FileSystemSession session = open(connection("secret"));
        assertEquals(Collections.singletonList("connected"), mStates);

        Answers answers = new Answers();
        SftpManager manager = new SftpManager(session, 1, connection("secret"));
        manager.setLibTermiusSftpActionListener(answers);

        // home, then list it sorted by name: folders first
        manager.requestHomePath();
        await(() -> answers.events.contains("home:/"));
        manager.initHistory("/");
        manager.getChannelPath();
        manager.ls(SortType.Name);
        await(() -> answers.listing != null);
        assertEquals(java.util.Arrays.asList("adir/", "b.txt"), names(answers.listing));

        // make a folder, rename it, open it, go back, delete it
        manager.mkDir("/made");
        await(() -> answers.events.contains("mkdir:"));
        assertTrue(new File(mRemoteRoot, "made").isDirectory());
        manager.rename("/made", "/renamed");
        await(() -> answers.events.contains("rename:"));
        assertTrue(new File(mRemoteRoot, "renamed").isDirectory());
        assertFalse(new File(mRemoteRoot, "made").exists());

        manager.cd("/renamed");
        await(() -> answers.events.contains("path:/renamed"));
        manager.cdBackward();
        await(() -> answers.events.contains("path:/"));
        manager.getChannelPath();
        answers.listing = null;
        manager.ls();
        await(() -> answers.listing != null);
        manager.rm(find(answers.listing, "renamed"));
        await(() -> answers.events.contains("rmdir:"));
        assertFalse(new File(mRemoteRoot, "renamed").exists());

        // upload a local file of several 64 KiB parts into the remote root
        byte[] content = new byte[300000];
        new Random(7).nextBytes(content);
        Files.write(new File(mLocal, "big.bin").toPath(), content);
        List<String> progress = new ArrayList<>();
        SftpProgressMonitor monitor = new SftpProgressMonitor(m -> progress.add(m.getTransferredBytes() + "/" + m.getTotalSize()));
        List<FileSystemEntry> chosen = new ArrayList<>();
        chosen.add(new FileSystemEntry("big.bin", "", content.length, false, 0644));
        manager.startTransferFilesFromLocalStorageToRemoteHost(mLocal.getAbsolutePath(), "/", manager, chosen, monitor);
        await(() -> answers.transferred == 1);
        assertTrue(answers.lastTransferred);
        manager.endOfTransferring();
        assertArrayEquals(content, Files.readAllBytes(new File(mRemoteRoot, "big.bin").toPath()));
        assertTrue(progress.contains(content.length + "/" + content.length));

        // download it back next to a new name
        File downloads = mFolders.newFolder("downloads");
        answers.transferred = 0;
        List<FileSystemEntry> remoteChosen = new ArrayList<>();
        remoteChosen.add(new FileSystemEntry("big.bin", "", content.length, false, 0644));
        manager.startTransferFilesFromRemoteHostToLocalStorage("/", remoteChosen, downloads.getAbsolutePath(), manager, monitor);
        await(() -> answers.size >= 0);
        assertEquals(content.length, answers.size);
        manager.preparePutList(false, "/", answers.size);
        await(() -> answers.prepared != null);
        manager.transferEntries(SftpManager.FROM_REMOTE_TO_LOCAL, "/", answers.prepared);
        await(() -> answers.transferred == 1);
        assertArrayEquals(content, Files.readAllBytes(new File(downloads, "big.bin").toPath()));

        session.disconnect();
        await(() -> mStates.contains("disconnected"));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        open(connection("wrong"));
        assertEquals(Collections.singletonList("failed"), mStates);
    }
}

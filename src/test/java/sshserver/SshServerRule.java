package sshserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.function.Consumer;

/**
 * Runs an in-process Apache MINA SSHD server on a free port of 127.0.0.1 for one test, signing in
 * "user" with password "secret" (or the given pair); the builder methods add what a test needs
 * before the server starts.
 */
public class SshServerRule extends ExternalResource {

    /** /bin/sh on a pseudo terminal (through script(1)) with the prompt "prompt$ ". */
    public static final String PROMPT_SHELL = "script -qfc \"PS1='prompt$ ' exec /bin/sh -i\" /dev/null";

    private final SshServer server = SshServer.setUpDefaultServer();
    private final String user;
    private final String password;
    private boolean withUserKey;
    private KeyPair keyPair;
    private boolean bindSessionService;
    private SessionStorageService service;
    private boolean withEchoService;
    private ServerSocket echoServer;

    public SshServerRule() {
        this("user", "secret");
    }

    public SshServerRule(String user, String password) {
        this.user = user;
        this.password = password;
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
    }

    /** Each shell session runs this command line. */
    public SshServerRule shell(String... command) {
        server.setShellFactory(new ProcessShellFactory(String.join(" ", command), command));
        return this;
    }

    /** Each shell session runs this script with /bin/sh -c. */
    public SshServerRule script(String script) {
        server.setShellFactory(new ProcessShellFactory(script, "/bin/sh", "-c", script));
        return this;
    }

    /** Shell sessions get {@link #PROMPT_SHELL}. */
    public SshServerRule promptShell() {
        return script(PROMPT_SHELL);
    }

    /** Local, remote and dynamic port forwarding are allowed. */
    public SshServerRule forwarding() {
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        return this;
    }

    /** The user may also sign in with an RSA key made for the test, given by {@link #keyPair()}. */
    public SshServerRule userKey() {
        withUserKey = true;
        return this;
    }

    /** Anything else a single test sets on the server before it starts. */
    public SshServerRule with(Consumer<SshServer> setting) {
        setting.accept(server);
        return this;
    }

    /**
     * Binds the app's SessionStorageService the way Android does (its own binder), and afterwards
     * closes its sessions and unbinds it.
     */
    public SshServerRule sessionService() {
        bindSessionService = true;
        return this;
    }

    /** A TCP service beside the server, reached through forwarding: answers a line with "echo: " and the line. */
    public SshServerRule echoService() {
        withEchoService = true;
        return this;
    }

    @Override
    protected void before() throws Throwable {
        if (withUserKey) {
            keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
            PublicKey publicKey = new ByteArrayBuffer(keyPair.getPublicKeyBlob()).getRawPublicKey();
            server.setPublickeyAuthenticator((u, key, session) -> user.equals(u) && KeyUtils.compareKeys(key, publicKey));
        }
        server.start();
        if (withEchoService) {
            echoServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            Thread echo = new Thread(() -> {
                while (!echoServer.isClosed()) {
                    try (Socket socket = echoServer.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                        String line = in.readLine();
                        socket.getOutputStream().write(("echo: " + line + "\n").getBytes(StandardCharsets.UTF_8));
                        socket.getOutputStream().flush();
                    } catch (Exception ignored) {
                    }
                }
            });
            echo.setDaemon(true);
            echo.start();
        }
        if (bindSessionService) {
            SessionManager.getInstance().clearSessionStorageServiceBinder();
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.setupService(SessionStorageService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, SessionStorageService.class), service.onBind(new Intent()));
        }
    }

    @Override
    protected void after() {
        if (bindSessionService) {
            SessionManager.getInstance().disconnectAllSessions();
            SessionManager.getInstance().clearSessionStorageServiceBinder();
        }
        try {
            if (echoServer != null) {
                echoServer.close();
            }
            server.stop(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public SshServer server() {
        return server;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The private key of {@link #userKey()} in PEM, encrypted with the passphrase unless it is null. */
    public String privateKey(String passphrase) throws Exception {
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        if (passphrase == null) {
            keyPair.writePrivateKey(privateKey);
        } else {
            keyPair.writePrivateKey(privateKey, passphrase.getBytes(StandardCharsets.UTF_8));
        }
        return privateKey.toString("UTF-8");
    }

    public SessionStorageService service() {
        return service;
    }

    public int echoPort() {
        return echoServer.getLocalPort();
    }

    /** A host on this server signing in with the server's user and password. */
    public Host host(String alias) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(getPort());
        ssh.setIdentity(new Identity(null, user, password, null, false));
        return new Host("127.0.0.1", alias, ssh, null, null, null, false);
    }

    /** A port of 127.0.0.1 free at the moment. */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** Sends "ping" to the echo service over the socket and gives its answer. */
    public static String ask(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        out.write("ping\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }
}

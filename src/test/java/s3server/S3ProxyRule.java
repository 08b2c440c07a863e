/*
 * Starts an s3proxy server in a separate java process before each test, with buckets kept on disk
 * under a new temporary directory. It then waits until the server's port accepts connections, and
 * only then sets aws.s3.endpoint. after() clears that property and destroys the process. The
 * properties and log files sit beside the temporary directory and share its name, so s3proxy123
 * gets s3proxy123.properties and s3proxy123.log.
 */
package s3server;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Starts the S3-compatible server s3proxy (org.gaul:s3proxy, served) on 127.0.0.1 in its own JVM,
 * keeping buckets as folders of a temporary directory (a bucket is a folder, an object a file),
 * and points the app at it through the system property aws.s3.endpoint.
 */
public class S3ProxyRule extends ExternalResource {

    /**
     * Credentials s3proxy checks requests against; clients have to sign their requests with this
     * pair.
     */
    public static final String ACCESS_KEY = "access-key";
    public static final String SECRET_KEY = "secret-key";

    private File mBaseDir;
    private Process mProcess;
    private int mPort;

    @Override
    protected void before() throws Throwable {
        mBaseDir = Files.createTempDirectory("s3proxy").toFile();
        // Binding port 0 and closing the socket at once yields a port that was free at that
        // moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            mPort = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + mPort);
        // aws-v2-or-v4 makes s3proxy accept requests signed with either AWS signature version.
        properties.setProperty("s3proxy.authorization", "aws-v2-or-v4");
        properties.setProperty("s3proxy.identity", ACCESS_KEY);
        properties.setProperty("s3proxy.credential", SECRET_KEY);
        properties.setProperty("jclouds.provider", "filesystem");
        properties.setProperty("jclouds.identity", "identity");
        properties.setProperty("jclouds.credential", "credential");
        properties.setProperty("jclouds.filesystem.basedir", mBaseDir.getAbsolutePath());
        File propertiesFile = new File(mBaseDir.getParentFile(), mBaseDir.getName() + ".properties");
        try (FileWriter writer = new FileWriter(propertiesFile)) {
            properties.store(writer, null);
        }

        // The classpath is read from target/tools/s3proxy.classpath, trimmed, with the gson jar
        // appended. Both files must exist before the rule runs, or readAllBytes throws.
        File tools = new File("target/tools");
        String classpath = new String(Files.readAllBytes(new File(tools, "s3proxy.classpath").toPath())).trim()
                + File.pathSeparator + new File(tools, "s3proxy/gson-2.11.0.jar").getAbsolutePath();
        File log = new File(mBaseDir.getParentFile(), mBaseDir.getName() + ".log");
        // Runs the java executable of the current JVM; output and errors go to the log file so
        // that a failed start can report them.
        mProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(),
                "-cp", classpath, "org.gaul.s3proxy.Main", "--properties", propertiesFile.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 60 seconds, checking every 100 ms. If the process dies or time runs out, the
        // exception carries the whole log.
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (!mProcess.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("s3proxy did not start: " + new String(Files.readAllBytes(log.toPath())));
            }
            Thread.sleep(100);
        }
        // Set only after the port answers, so the code under test never gets an endpoint that is
        // not yet listening.
        System.setProperty("aws.s3.endpoint", "http://127.0.0.1:" + mPort);
    }

    private boolean listening() {
        // A connection that opens is closed at once; any IOException, such as a refused
        // connection, counts as not yet listening.
        try (Socket ignored = new Socket("127.0.0.1", mPort)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void after() {
        System.clearProperty("aws.s3.endpoint");
        // mProcess is still null if before() failed before starting the process.
        if (mProcess != null) {
            mProcess.destroy();
        }
    }

    /** The folder of a bucket, created when missing. */
    public File bucket(String name) {
        File bucket = new File(mBaseDir, name);
        // mkdirs leaves an existing folder as it is, and its result is ignored.
        bucket.mkdirs();
        return bucket;
    }
}

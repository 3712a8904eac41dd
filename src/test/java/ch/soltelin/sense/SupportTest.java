/*
 * Tests SDK support pieces: the logging factory's level filter and the upload and removal of logs
 * through a session, the crash handler, the clipboard guard, root, debuggable and licence checks,
 * and TLS certificate pinning in a socket factory and a local proxy. The log test enrolls against
 * the server stub. The pinning test runs a loopback TLS server whose self-signed EC key is made by
 * keytool in a temporary folder for each run. The logger factory's private fields are read by
 * reflection so the tests can poll until its log file is open before logging or reporting.
 */
package ch.soltelin.sense;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.server.SenseServerStub;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.slf4j.LoggerFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import static ch.soltelin.sense.SenseClientTest.DEVICE;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Waits until the appender of the SDK's logger factory has its log file open. */
    private static void waitForLogStream(SenseLoggerFactory factory) throws InterruptedException {
        // "appender" and "logStream" are private field names, so renaming either of them in the
        // SDK breaks this helper.
        Object appender = ReflectionHelpers.getField(factory, "appender");
        // Polls at most 100 times with 100 ms pauses, about 10 seconds, and then returns without
        // failing.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(appender, "logStream") == null; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Starts an upload and waits up to about 10 seconds for the stub to hold count reports, then
     * returns the count-th one (counting from 1). If it never arrives, get throws
     * IndexOutOfBoundsException.
     */
    private static String report(SenseServerStub server, SenseLoggerFactory factory, SenseClient client,
                                 SenseSession session, int count) throws InterruptedException {
        waitForLogStream(factory);
        factory.reportLogs(client, (AndroidSession) session);
        for (int i = 0; i < 100 && server.getLogReports().size() < count; i++) {
            Thread.sleep(100);
        }
        return new String(server.getLogReports().get(count - 1), StandardCharsets.UTF_8);
    }

    @Test
    public void logsAtTheLevelSetAreUploadedThenDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The cast relies on SLF4J resolving to SenseLoggerFactory on the test classpath.
        SenseLoggerFactory factory = (SenseLoggerFactory) LoggerFactory.getILoggerFactory();
        factory.init(app);
        waitForLogStream(factory);
        // At INFO, the info line below is kept and the debug line is dropped.
        factory.setLevel(Log.INFO);
        LoggerFactory.getLogger("support-test").info("visible {}", 1);
        LoggerFactory.getLogger("support-test").debug("hidden");
        // Initializing with empty properties logs the missing "sec-server-url" key, which the
        // first upload must contain.
        SenseInitializer.initialize(app, new Properties(), false);

        try (SenseServerStub server = new SenseServerStub()) {
            server.addUser("alice", "secret", "temporary");
            SenseClient client = new SenseClient(app.getPackageName(), server.getUrl(), new KeychainFileStorage(app), app,
                    new HashMap<>(), null, new SsoOtpStorage(app));
            SenseSession session = client.enrollUser("alice", "secret".toCharArray(), "temporary".toCharArray(), DEVICE);
            String logs = report(server, factory, client, session, 1);
            assertTrue(logs.contains("visible 1"));
            assertTrue(logs.contains("Key \"sec-server-url\" missing"));
            assertFalse(logs.contains("hidden"));
            // The second upload lacks the first one's line, so logs are removed once they have
            // been uploaded.
            assertFalse(report(server, factory, client, session, 2).contains("visible 1"));
        }
    }

    @Test
    public void crashReportIsWrittenAndHandedOn() {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        IllegalStateException crash = new IllegalStateException("boom");
        // The handler receives the previous handler as a lambda and must pass the very same
        // Throwable on to it.
        new CrashHandler(app, (thread, error) -> handedOn.set(error)).uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get());
        // Exactly one report is expected, so the crash_reports directory must hold no earlier
        // reports that the filter accepts.
        File[] reports = app.getDir("crash_reports", Context.MODE_PRIVATE).listFiles(new CrashReportFilter());
        assertEquals(1, reports.length);
    }

    @Test
    public void clipboardGuardSwapsTheClips() {
        Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipboardGuard guard = new ClipboardGuard(app);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "outside"));
        // Blocking stores the outside clip, and unblocking swaps the inside clip back out; each
        // call restores the clip the other one saved.
        guard.blockClipboard();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "inside"));
        guard.unblockClipboard();
        assertEquals("outside", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        guard.blockClipboard();
        assertEquals("inside", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceTrustAndLicence() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A TAGS value that contains "test-keys" makes the device count as rooted.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        assertTrue(DeviceInfo.isDeviceRooted());
        // The probe runs on a daemon thread joined for 10 seconds, so a hanging probe cannot keep
        // the JVM alive after the assertion fails.
        Thread suProbe = new Thread(DeviceInfo::hasSuCommand);
        suProbe.setDaemon(true);
        suProbe.start();
        suProbe.join(10000);
        assertFalse("the su probe ends even where a shell waits for input", suProbe.isAlive());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(DebuggableCheck.isDebuggable(app));
        // A null licence and an empty licence are both invalid.
        assertFalse(LicenseValidator.isLicenseValid(app, null));
        assertFalse(LicenseVerifier.isLicenseValid(app, ""));
    }

    /** A TLS server on 127.0.0.1 with a new self-signed key, made by the JDK's keytool. */
    private KeyStore selfSignedKeyStore() throws Exception {
        File store = new File(folder.getRoot(), "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    @Test
    public void pinningSocketFactoryAndPinnedProxy() throws Exception {
        KeyStore keyStore = selfSignedKeyStore();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the self-signed certificate is trusted and
        // only the pin decides whether a connection is accepted.
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLServerSocket serverSocket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Handshakes with each connection and writes one byte, until the server socket is closed.
        // Refused handshakes are ignored.
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (SSLSocket accepted = (SSLSocket) serverSocket.accept()) {
                    accepted.startHandshake();
                    accepted.getOutputStream().write(1);
                } catch (Exception e) {
                    // the client may refuse the handshake
                }
            }
        });
        acceptor.start();
        try {
            // The pin is the Base64 of the SHA-256 of the public key's encoded form, which for a
            // Java public key is its X.509 SubjectPublicKeyInfo.
            String pin = Base64Util.encode(Sha256Util.sha256Bytes(keyStore.getCertificate("server").getPublicKey().getEncoded()));
            // "AAAA" cannot match the real key's pin, so every connection made with this map must
            // fail the handshake check.
            Map<String, Set<String>> wrongPin = CertificatePinParser.parse("localhost:AAAA");
            assertThrows(SSLException.class, () -> new PinningSocketFactory(wrongPin, tls.getSocketFactory())
                    .createSocket("localhost", serverSocket.getLocalPort()));
            Map<String, Set<String>> pinned = CertificatePinParser.parse("localhost:sha256/" + pin);
            new PinningSocketFactory(pinned, tls.getSocketFactory()).createSocket("localhost", serverSocket.getLocalPort()).close();
            HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:" + serverSocket.getLocalPort() + "/").openConnection();
            https.setSSLSocketFactory(new PinningSocketFactory(wrongPin, tls.getSocketFactory()));
            // The hostname verifier accepts every host, so the pin is the only check that can fail
            // this connection.
            https.setHostnameVerifier((host, session) -> true);
            assertThrows("a connection that makes its own socket is pinned too", SSLException.class, https::getInputStream);

            PinnedProxyServer proxy = new PinnedProxyServer(new PinningSocketFactory(pinned, tls.getSocketFactory()));
            proxy.start();
            // The proxy's port is read from its configured address. The fallback port 0 cannot be
            // connected to.
            try (Socket client = new Socket("127.0.0.1", proxy.getProxyConfig().getProxy().address() instanceof java.net.InetSocketAddress
                    ? ((java.net.InetSocketAddress) proxy.getProxyConfig().getProxy().address()).getPort() : 0)) {
                // The CONNECT target is a host with no pin in the map, so the proxy answers 403.
                // The answer is read until the proxy closes the socket.
                client.getOutputStream().write("CONNECT elsewhere.example:443 HTTP/1.1\r\nHost: elsewhere.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String answer = new String(IOUtils.toByteArray(client.getInputStream()), StandardCharsets.US_ASCII);
                assertTrue(answer, answer.startsWith("HTTP/1.0 403"));
            } finally {
                proxy.stop();
            }
        } finally {
            // Closing the server socket makes accept throw and ends the acceptor loop.
            serverSocket.close();
        }
    }
}

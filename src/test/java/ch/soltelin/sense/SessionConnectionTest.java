/*
 * Runs an enrolled SDK client against an in-process server stub and checks what the stub records.
 * Before each test, a fresh stub holds one user with an account password and a second credential
 * that enrollment takes, and a client enrolls through it to give the shared session. The stub is
 * closed after every test. The tests cover a service connection and its refusal once the session
 * is closed, the update check, a password change under the stub's policy with offline access,
 * crash and log uploads, the session's local proxy to a loopback HTTP server, and the reachability
 * probe.
 */
package ch.soltelin.sense;

import android.app.Application;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.common.server.exception.PasswordPolicyException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.server.SenseServerStub;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import static ch.soltelin.sense.SenseClientTest.DEVICE;
import static org.junit.Assert.*;

/**
 * Robolectric supplies the Application whose package name and storage the client and its key
 * storages are built on.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionConnectionTest {

    private SenseServerStub server;
    private SenseClient client;
    /**
     * The password test replaces this with a newly opened session, and tearDown closes only the
     * server, not the session.
     */
    private SenseSession session;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new SenseServerStub();
        // The second value is the account password and the third is the credential that enrollUser
        // takes below.
        server.addUser("alice", "secret", "temporary");
        client = new SenseClient(app.getPackageName(), server.getUrl(), new KeychainFileStorage(app), app,
                new HashMap<>(), null, new SsoOtpStorage(app));
        // Enrollment returns a live session, so every test starts already logged in.
        session = client.enrollUser("alice", "secret".toCharArray(), "temporary".toCharArray(), DEVICE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void connectionRoundTripWithTheClientTime() throws Exception {
        // The handler answers with the authenticated user, a colon and the payload, so
        // "alice:hello" proves that both the caller's identity and the body reached the service.
        server.addService("echo", null, (user, context, payload) -> (user + ":" + new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        SenseConnection connection = client.getSenseConnectionFactory("echo", session).openConnection("say");
        // The try block closes the output stream before getInputStream, so the whole request body
        // is written before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("alice:hello", new String(IOUtils.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8));
        // The newest recorded context belongs to this request, and the test checks that the client
        // added its own clock value to it.
        assertTrue(server.getRequestContexts().get(server.getRequestContexts().size() - 1)
                .containsKey("sense.context.request.clientTime"));

        client.closeSession(session);
        // Once the session is closed, opening a connection fails with an IOException whose cause
        // is the SessionException.
        IOException closed = assertThrows(IOException.class, () -> client.getSenseConnectionFactory("echo", session).openConnection("say"));
        assertTrue(closed.getCause() instanceof SessionException);
    }

    @Test
    public void updateCheck() throws Exception {
        // The stub announces version 5. The version string "4" gets the download location back,
        // and the equal version "5" gets null.
        server.setUpdate(5, "https://updates.example/app-5.apk");
        assertEquals("https://updates.example/app-5.apk", client.updateApplication("4", session));
        assertNull(client.updateApplication("5", session));
    }

    @Test
    public void changePasswordThroughPasswordService() throws Exception {
        // These session-context settings take effect only on a session opened afterwards, so the
        // enrollment session is closed and a new one is opened by password.
        server.getSessionContext().setLocalStorageEnabled(true);
        server.getSessionContext().setOfflineAccessEnabled(true);
        server.getSessionContext().setOfflineAccessValidity(3600);
        client.closeSession(session);
        session = client.openSession("alice", "secret".toCharArray(), DEVICE);
        // "no" breaks the stub's password policy, and the refused change leaves "secret" in place
        // for the next call.
        assertThrows(PasswordPolicyException.class, () -> client.changePassword(session, "secret".toCharArray(), "no".toCharArray()));
        client.changePassword(session, "secret".toCharArray(), "changed".toCharArray());
        client.closeSession(session);
        // The stub's stored password shows the change reached the server, not only the client's
        // local state.
        assertEquals("changed", server.getUser("alice").password);
        // A successful offline open with the new password shows that the client's offline
        // credentials were moved to it too.
        assertTrue("offline access follows the new password", client.openOfflineSession("alice", "changed".toCharArray()).isValid());
        assertTrue(client.openSession("alice", "changed".toCharArray(), DEVICE).isValid());
    }

    @Test
    public void crashReportsAndLogsReachTheServer() throws Exception {
        // Both casts rely on the session that enrollUser returned being a SessionManager.
        client.sendCrashReport((SessionManager) session, new ByteArrayInputStream("crash".getBytes(StandardCharsets.UTF_8)));
        client.sendLogs((SessionManager) session, new ByteArrayInputStream("logs".getBytes(StandardCharsets.UTF_8)));
        assertEquals("crash", new String(server.getCrashReports().get(0), StandardCharsets.UTF_8));
        assertEquals("logs", new String(server.getLogReports().get(0), StandardCharsets.UTF_8));
    }

    @Test
    public void localProxyTunnelsThroughTheSession() throws Exception {
        // Port 0 binds a free loopback port, which is read back from getAddress below.
        HttpServer target = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        target.createContext("/", exchange -> {
            byte[] body = ("target saw " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        target.start();
        try {
            // The stub's proxy forwards the requests it accepts to this target.
            server.setProxyTarget(target.getAddress());
            URL url = new URL("http", "127.0.0.1", target.getAddress().getPort(), "/page");

            HttpURLConnection anonymous = (HttpURLConnection) url.openConnection(session.getProxyConfig().getProxy());
            // Without a Proxy-Authorization header, the session proxy answers 407.
            assertEquals(407, anonymous.getResponseCode());

            // A second connection is needed because an HttpURLConnection cannot take new request
            // properties after its response code has been read.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(session.getProxyConfig().getProxy());
            PasswordAuthentication credentials = session.getProxyConfig().getPasswordAuthentication();
            // The credentials use the Basic scheme: Base64 of "user:password" taken from the
            // session's proxy configuration.
            connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64Util.encode(
                    (credentials.getUserName() + ":" + new String(credentials.getPassword())).getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, connection.getResponseCode());
            assertEquals("target saw /page", new String(IOUtils.toByteArray(connection.getInputStream()), StandardCharsets.UTF_8));
        } finally {
            target.stop(0);
        }
    }

    @Test
    public void serverReachability() throws Exception {
        client.testServerReachability();
        // With answer 1 the stub makes the probe fail, whereas its default answer let the first
        // call pass.
        server.setReachabilityAnswer(1);
        assertThrows(IOException.class, () -> client.testServerReachability());
    }
}

/*
 * Drives the client's wire-level request classes directly against the server stub over HTTP POST,
 * without Robolectric. Enrollment runs a key exchange with the enrollment credential, checks the
 * password, enrolls a device and fetches a pre-shared key. Later logins run a key exchange with
 * that key and then authenticate with the token and shared key it returns. Other tests check which
 * exception each server refusal raises, that altered responses fail, and that the transport's
 * encoding of streamed data, null arguments and element content reads back intact.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.server.SenseServerStub;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import static org.junit.Assert.*;

public class TransportTest {

    private SenseServerStub server;

    @Before
    public void startServer() throws IOException {
        server = new SenseServerStub();
        server.addUser("alice", "secret", "temporary");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Each request needs its own POST connection with output enabled.
     */
    private URLConnection post() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) server.getUrl().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    /** Enrolls alice on device-1 as the client does and returns the pre-shared key. */
    private byte[] enroll() throws Exception {
        EnrollmentKeyExchangeTransport exchange = new EnrollmentKeyExchangeTransport("alice", "temporary".toCharArray());
        exchange.sendRequest(post());
        // The token and shared key from the exchange authenticate this request. "group" is passed
        // through unchanged.
        AuthenticateUserRequest login = new AuthenticateUserRequest(exchange.getToken(), exchange.getSharedKey(), "secret".toCharArray(), "group");
        login.sendRequest(post());
        assertEquals(0, login.getStatus());
        new DeviceEnrollmentTransport(exchange.getToken(), exchange.getSharedKey(), "device-1", OperatingSystem.ANDROID).sendRequest(post());
        SharedKeyRequest sharedKeyRequest = new SharedKeyRequest(exchange.getToken(), exchange.getSharedKey(), "alice", "device-1");
        sharedKeyRequest.sendRequest(post());
        // A freshly enrolled device is told an update of its key is required.
        assertTrue(sharedKeyRequest.isUpdateRequired());
        return sharedKeyRequest.getSharedKey();
    }

    private AuthenticateUserRequest login(byte[] preSharedKey, String password) throws Exception {
        KeyExchangeTransport exchange = new KeyExchangeTransport("alice", "device-1", preSharedKey);
        exchange.sendRequest(post());
        AuthenticateUserRequest login = new AuthenticateUserRequest(exchange.getToken(), exchange.getSharedKey(), password.toCharArray(), "group");
        login.sendRequest(post());
        return login;
    }

    @Test
    public void enrollThenLoginWithTheSharedKey() throws Exception {
        AuthenticateUserRequest login = login(enroll(), "secret");
        assertEquals(0, login.getStatus());
        assertFalse(login.getResolvedUsername().isEmpty());

        // Each enroll call enrolls device-1 again with a new key, and the wrong password then
        // fails in authentication.
        assertThrows(AuthenticationException.class, () -> login(enroll(), "wrong"));
    }

    @Test
    public void oneByteStatusesEndInTheirExceptions() throws Exception {
        byte[] preSharedKey = enroll();
        KeyExchangeTransport exchange = new KeyExchangeTransport("alice", "device-1", preSharedKey);
        exchange.sendRequest(post());
        String token = exchange.getToken();
        byte[] secret = exchange.getSharedKey();

        // An anonymous request naming a command the stub does not know ends in ServerException.
        ServerRequest unknown = new ServerRequest(token, secret) {
            @Override
            protected String commandName() {
                return "unknownOperation";
            }
        };
        assertThrows(ServerException.class, () -> unknown.sendRequest(post()));

        new LogoutRequest(token, secret).sendRequest(post());
        // The first logout ends the session, so a second logout with the same token raises
        // SessionException.
        assertThrows(SessionException.class, () -> new LogoutRequest(token, secret).sendRequest(post()));

        assertThrows(AuthenticationException.class,
                () -> new EnrollmentKeyExchangeTransport("alice", "wrong".toCharArray()).sendRequest(post()));

        // The locked flag is cleared before disallowed is set, so each assertion tests exactly one
        // flag.
        server.getUser("alice").locked = true;
        assertThrows(AccountLockedException.class, () -> new KeyExchangeTransport("alice", "device-1", preSharedKey).sendRequest(post()));
        server.getUser("alice").locked = false;
        server.getUser("alice").disallowed = true;
        assertThrows(AccessDeniedException.class, () -> new KeyExchangeTransport("alice", "device-1", preSharedKey).sendRequest(post()));
    }

    @Test
    public void changedResponsesAreRefused() throws Exception {
        byte[] preSharedKey = enroll();
        // Only the next response is altered. An altered key-exchange answer gives
        // AuthenticationException, and an altered authentication answer gives an IOException.
        server.tamperNextResponse();
        assertThrows(AuthenticationException.class,
                () -> new KeyExchangeTransport("alice", "device-1", preSharedKey).sendRequest(post()));

        KeyExchangeTransport exchange = new KeyExchangeTransport("alice", "device-1", preSharedKey);
        exchange.sendRequest(post());
        server.tamperNextResponse();
        AuthenticateUserRequest login = new AuthenticateUserRequest(exchange.getToken(), exchange.getSharedKey(), "secret".toCharArray(), "group");
        assertThrows(IOException.class, () -> login.sendRequest(post()));
    }

    @Test
    public void streamedDataAndEmptyArgumentsReadBack() throws Exception {
        byte[] data = new byte[10000];
        // The fixed seed 7 makes the 10000 bytes the same on every run.
        new Random(7).nextBytes(data);
        // Each read returns at most 1000 bytes, so streamData must keep reading: 10000 bytes take
        // at least 10 reads.
        InputStream shortReads = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        DelegatingTransport out = new DelegatingTransport();
        // The writer gets a null input and the buffer as output, and the reader below gets the
        // reverse.
        out.transfer(null, written);
        out.streamData(shortReads, data.length);
        out.writeDate(null);
        out.writeCharArray(null);
        out.writeCharsArgument("end");
        out.close();

        DelegatingTransport in = new DelegatingTransport();
        in.transfer(new ByteArrayInputStream(written.toByteArray()), null);
        // Values come back in the order they were written: the streamed bytes, two nulls, then
        // "end".
        assertArrayEquals(data, in.getBase64());
        assertNull(in.getDateArgument());
        assertNull(in.getCharArray());
        assertEquals("end", in.getArgument());
    }

    @Test
    public void elementStreamStopsAtItsEndTag() throws Exception {
        // The content "a<b</ar" contains "<" and a partial "</ar", so the stream may stop only at
        // the full "</arg>" and must not return "rest". size="3" is just an attribute and is not a
        // length.
        byte[] xml = "<arg size=\"3\">a<b</ar</arg>rest".getBytes(StandardCharsets.UTF_8);
        ElementInputStream whole = new ElementInputStream(new ByteArrayInputStream(xml), "arg");
        assertEquals("3", whole.getAttribute("size"));
        assertEquals("a<b</ar", new String(IOUtils.toByteArray(whole), StandardCharsets.UTF_8));
        // A second stream read byte by byte must give the same content as the bulk read.
        ElementInputStream bytes = new ElementInputStream(new ByteArrayInputStream(xml), "arg");
        StringBuilder read = new StringBuilder();
        for (int b; (b = bytes.read()) != -1; ) {
            read.append((char) b);
        }
        assertEquals("a<b</ar", read.toString());
    }
}

/*
 * Serves one client socket of a local HTTP proxy. Each request must carry Basic proxy credentials
 * matching the configured ones; it is then forwarded over a Sense connection opened for the
 * target's host and port, and the parsed reply is passed to filterResponse. The loop keeps reading
 * further requests from the same client while filterResponse returns true, and a missing or wrong
 * credential gets a 407 and ends the loop. Whatever happens, the client socket is closed when
 * handleRequest returns.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one client of the session's local proxy: checks the proxy credentials of the session,
 * then tunnels each plain HTTP request through a Sense connection, whose service is the target's
 * "host:port", and hands the answer back.
 */
public class AuthenticatingProxyHandler extends RequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticatingProxyHandler.class);

    private final SenseConnectionFactory connectionFactory;
    private final ProxyConfig proxyConfig;

    public AuthenticatingProxyHandler(final Socket clientSocket, final SenseConnectionFactory connectionFactory,
                                      final ProxyConfig proxyConfig) throws SocketException {
        super(clientSocket);
        this.connectionFactory = connectionFactory;
        this.proxyConfig = proxyConfig;
    }

    @Override
    protected void handleRequest(final HttpRequest request) {
        try {
            HttpRequest currentRequest = request;
            HttpResponse response;
            do {
                // The first pass uses the request handed in; later passes read the next request
                // from the client.
                if (currentRequest == null) {
                    currentRequest = readRequest(clientInput); // continue serving requests
                }
                if (!isAuthorized(currentRequest)) {
                    HttpResponse denied = new BasicHttpResponse(HttpVersion.HTTP_1_1, 407, "Proxy Authentication Required");
                    denied.addHeader("Proxy-Authenticate", "Basic realm=\"Sense\"");
                    denied.addHeader("Content-Length", "0");
                    sendResponse(denied);
                    // There is no retry on the same socket: after the 407 the finally block closes
                    // it, so the client must reconnect with credentials.
                    break;
                }
                URI target = new URI(currentRequest.getRequestLine().getUri());
                SenseConnection connection = connectionFactory.openConnection(
                        target.getHost() + ":" + (target.getPort() == -1 ? 80 : target.getPort()));
                OutputStream upstreamOutput = connection.getOutputStream();
                sendRequest(currentRequest, upstreamOutput);
                // The request is written in full and its stream closed before the response stream
                // is read.
                upstreamOutput.close();
                response = readResponse(connection.getInputStream());
                currentRequest = null;
            } while (filterResponse(response));
        } catch (URISyntaxException | IOException | HttpException e) {
            logger.debug("Error while tunnelling the HTTP request", e);
            try {
                // Any failure while tunnelling is answered with a 502; if even that cannot be
                // sent, the error is dropped.
                sendResponse(new BasicHttpResponse(HttpVersion.HTTP_1_0, 502, "Proxy Error"));
            } catch (IOException | HttpException e1) {
                // the socket is closed below anyway
            }
        } finally {
            IOUtils.closeQuietly(clientSocket);
        }
    }

    private boolean isAuthorized(final HttpRequest request) {
        Header header = request.getFirstHeader("Proxy-Authorization");
        if (header == null || !header.getValue().startsWith("Basic ")) {
            return false;
        }
        PasswordAuthentication authentication = proxyConfig.getPasswordAuthentication();
        String expected = authentication.getUserName() + ":" + new String(authentication.getPassword());
        // Strips the six characters of "Basic " and decodes the rest as UTF-8. The result must
        // equal user:password exactly, so with user a and password b the decoded text must be a:b.
        String given = new String(Base64Util.decode(header.getValue().substring(6).trim()), StandardCharsets.UTF_8);
        return expected.equals(given);
    }
}

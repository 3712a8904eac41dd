/*
 * Serves one client request for a proxy that only reaches listed hosts. A CONNECT request is
 * checked against the whitelist keys and the target's pins, then bridged to the target by two
 * StreamPipe threads that copy bytes in each direction. Any other request is forwarded in clear to
 * the host in its URI, and follow-up requests are relayed while the client asks for keep-alive.
 * sendError turns failures into an HTTP/1.0 error response, after which both sockets are closed.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.client.proxy.ProxyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhitelistProxyHandler extends ProxyHandler {

    private final static Logger LOG = LoggerFactory.getLogger(WhitelistProxyHandler.class);

    /**
     * Shared with the StreamPipe threads, which close it when either direction ends.
     */
    private Socket upstreamSocket = null;
    private Map<String, Set<String>> whitelist = null;

    public WhitelistProxyHandler(Socket clientSocket, Map<String, Set<String>> whitelist, ProxyConfig proxyConfig) throws SocketException {
        super(clientSocket);
        this.whitelist = whitelist;
    }

    @Override
    protected void processRequest(HttpRequest request) {

        if ("CONNECT".equalsIgnoreCase(request.getRequestLine().getMethod())) {

            // Handle HTTPS Request (initiate TLS connection)

            final HostPort target = HostPort.parse(request.getRequestLine().getUri());

            // Only the presence of the host key is checked here; the pin sets stored as values are
            // not read by this class.
            if (!whitelist.containsKey(target.getHost())) {
                LOG.warn("Hostname : {} is not part of the whitelist", target.getHost());
                sendError(new SSLException("Hostname not allowed"));
                return;
            } else {
                /*
                Use of the PinningSSLSocketFactory below which takes care of checking the SPKI hashes
                in the certificate chain presented by the upstream SSL server. Throws an exception in case of not matching.
                 */
                try {
                    // This connection only proves that the target presents a pinned key. It is
                    // then closed, and a separate plain TCP socket to the same address and port
                    // carries the client's raw tunnel bytes.
                    final SSLSocket upstreamSSLocket = (SSLSocket) PinningSSLSocketFactory.getInstance().createSocket(target.getHost(), target.getPort());
                    upstreamSocket = new Socket(upstreamSSLocket.getInetAddress(), upstreamSSLocket.getPort());
                    IOUtils.closeQuietly(upstreamSSLocket);

                    StreamPipe from = new StreamPipe(upstreamSocket.getInputStream(), this.clientOutput);
                    StreamPipe to = new StreamPipe(this.clientInput, upstreamSocket.getOutputStream());

                    from.start();
                    to.start();

                    // The 200 answer tells the client the tunnel is open.
                    writeResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"));

                } catch (IOException | HttpException e) {
                    // A pin mismatch arrives here as an SSLException, which sendError maps to 403
                    // with the mismatch message; an unresolvable host maps to 502.
                    LOG.error("Pinning validation failed.", e);
                    sendError(e);
                    return;
                }
            }

        } else {
            //   --- Handle standard HTTP request  (SSL Pinning not used !!) ---

            try {
                java.net.URI requestUri = new URI(request.getRequestLine().getUri());
                upstreamSocket = new Socket(requestUri.getHost(), requestUri.getPort() == -1 ? 80 : requestUri.getPort());

                HttpRequest internalReq = null;
                do {
                    // The first pass forwards the request already parsed by run; later passes read
                    // the next request from the client.
                    internalReq = internalReq == null ? request : this.readRequest(this.clientInput);
                    this.writeRequest(internalReq, upstreamSocket.getOutputStream());
                    // Returns only when the upstream input stream ends, so the keep-alive check
                    // runs after upstream has closed its side.
                    IOUtils.copy(upstreamSocket.getInputStream(), this.clientOutput);
                } while (isKeepAlive(internalReq));

                IOUtils.closeQuietly(upstreamSocket);
                IOUtils.closeQuietly(clientSocket);

            } catch (URISyntaxException | IOException | HttpException e) {
                LOG.error("Error while forwarding clear HTTP request", e);
                sendError(e);
            }
        }
    }

    private void sendError(Throwable error) {
        final BasicHttpResponse errorResponse;
        // UnknownHostException and SSLException each get their own reply; everything else becomes
        // a generic 502.
        if (error instanceof UnknownHostException) {
            errorResponse = new BasicHttpResponse(HttpVersion.HTTP_1_0, 502, "Unknown host error. Host name couldn't be resolved.");
        } else if (error instanceof SSLException) {
            errorResponse = new BasicHttpResponse(HttpVersion.HTTP_1_0, 403, error.getMessage());
        } else {
            errorResponse = new BasicHttpResponse(HttpVersion.HTTP_1_0, 502, "Proxy Error");
        }

        try {
            writeResponse(errorResponse);
        } catch (IOException | HttpException e) {
            // no-op => There is already an exception in this method is called
        } finally {
            // Both sockets are closed whether or not the reply was written.
            IOUtils.closeQuietly(clientSocket);
            IOUtils.closeQuietly(upstreamSocket);
        }
    }

    class StreamPipe extends Thread implements Runnable {
        private InputStream input = null;
        private OutputStream output = null;

        StreamPipe(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void run() {
            try {
                IOUtils.copy(input, output);
            } catch (IOException e) {
                LOG.warn("Error while piping streams : {}", e.getMessage());
            } finally {
                // Whichever direction finishes first closes both sockets, which also ends the
                // other pipe's copy.
                IOUtils.closeQuietly(clientSocket);
                IOUtils.closeQuietly(upstreamSocket);
            }
        }
    }
}

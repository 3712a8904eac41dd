/*
 * Handles one client request for the proxy. A CONNECT target must be a key of the factory's
 * pinned-host map and must pass a pinned TLS handshake; after that a plain TCP tunnel is opened
 * and two StreamPiper threads copy bytes both ways. Other requests are forwarded as clear-text
 * HTTP to the host in their URI, and responses are streamed back while the filter accepts them.
 * Failures on either path end in sendErrorResponse.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinnedRequestHandler extends RequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(PinnedRequestHandler.class);
    // connection to the upstream server
    private Socket upstreamSocket = null;
    private final PinningSocketFactory socketFactory;

    public PinnedRequestHandler(final Socket sock, final PinningSocketFactory socketFactory) throws SocketException {
        super(sock);
        this.socketFactory = socketFactory;
    }

    @Override
    protected void handleRequest(final HttpRequest request) {
        if ("CONNECT".equalsIgnoreCase(request.getRequestLine().getMethod())) {
            HostPort hostPort;
            hostPort = HostPort.parse(request.getRequestLine().getUri());
            logger.debug("Request for host \"{}\", port \"{}\" intercepted.", hostPort.getHost(), hostPort.getPort());

            // The lookup uses the host text exactly as it appears in the CONNECT target, so an
            // unlisted host gets a 403 before any network connection is made.
            if (!socketFactory.getPinnedHosts().containsKey(hostPort.getHost())) {
                logger.error("Hostname : {} is not part of the whitelist", hostPort.getHost());
                sendErrorResponse(new SSLException("Hostname not allowed"));
                return;
            }

            try {
                // establish connection with the upstream server
                SSLSocket serverSocket = (SSLSocket) socketFactory.createSocket(hostPort.getHost(), hostPort.getPort());
                // The pinned TLS socket only validates the peer. The tunnel itself is a new plain
                // TCP connection to the same peer host and port, over which the client's bytes
                // pass unchanged.
                upstreamSocket = new Socket(serverSocket.getSession().getPeerHost(), serverSocket.getSession().getPeerPort());
                IOUtils.closeQuietly(serverSocket);

                final StreamPiper upstreamToClient = new StreamPiper(upstreamSocket.getInputStream(), clientOutput);
                final StreamPiper clientToUpstream = new StreamPiper(clientInput, upstreamSocket.getOutputStream());

                // Each direction copies on its own thread until its input ends. Either thread
                // finishing closes both sockets, which also stops the other.
                upstreamToClient.start();
                clientToUpstream.start();
                sendResponse(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"));

            } catch (IOException | HttpException e) {
                logger.error("Pinning validation failed.", e);
                sendErrorResponse(e);
            }
        } else { // clear text HTTP request
            logger.debug("Clear HTTP Request. Forwarding to the destination \"{}\"", request.getRequestLine().getUri());
            try {
                URI httpUri = new URI(request.getRequestLine().getUri());
                // establish connection with the upstream server
                upstreamSocket = new Socket(httpUri.getHost(), httpUri.getPort() == -1 ? 80 : httpUri.getPort());
                HttpRequest currentRequest = null;
                // The first pass forwards the request already parsed by run(), and later passes
                // read the next request from the same client connection. The loop continues only
                // while the filter accepts the response just streamed back.
                do {
                    if (currentRequest == null) {
                        currentRequest = request;
                    } else {
                        currentRequest = readRequest(clientInput); // continue serving requests
                    }
                    sendRequest(currentRequest, upstreamSocket.getOutputStream());
                } while (filterResponse(readResponse(upstreamSocket.getInputStream())));
                IOUtils.closeQuietly(upstreamSocket);
                IOUtils.closeQuietly(clientSocket);
            } catch (URISyntaxException | IOException | HttpException e) {
                logger.debug("Error while forwarding clear HTTP request", e);
                sendErrorResponse(e);
            }
        }
    }

    private void sendErrorResponse(Throwable e) {
        HttpResponse response;
        // Maps the failure to a status. An unresolvable host gives 502 with a fixed reason, an
        // SSLException (whitelist or pin rejection) gives 403 with its message, and anything else
        // gives 502 "Proxy Error".
        if (e instanceof UnknownHostException) {
            response = new BasicHttpResponse(HttpVersion.HTTP_1_0, 502,
                    "Unknown host error. Host name couldn't be resolved.");
        } else if (e instanceof SSLException) {
            response = new BasicHttpResponse(HttpVersion.HTTP_1_0, 403,
                    e.getMessage());
        } else {
            response = new BasicHttpResponse(HttpVersion.HTTP_1_0, 502, "Proxy Error");
        }
        try {
            sendResponse(response);
        } catch (IOException | HttpException e1) {
            // the sockets are closed below anyway
        } finally {
            // closeQuietly ignores a null upstreamSocket, as when the failure came before any
            // upstream connection was made.
            IOUtils.closeQuietly(clientSocket);
            IOUtils.closeQuietly(upstreamSocket);
        }
    }

    class StreamPiper extends Thread implements Runnable {
        private InputStream input = null;
        private OutputStream output = null;

        StreamPiper(final InputStream in, final OutputStream out) {
            this.input = in;
            this.output = out;
        }

        @Override
        public void run() {
            try {
                IOUtils.copy(input, output);
            } catch (IOException e) {
                logger.error("Error while piping streams : {}", e.getMessage());
            } finally {
                IOUtils.closeQuietly(clientSocket);
                IOUtils.closeQuietly(upstreamSocket);
            }
        }
    }
}

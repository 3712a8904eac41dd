/*
 * Runs the base proxy server with handlers that only tunnel to pinned hosts. Each accepted client
 * gets a PinnedRequestHandler, and all of them share this server's single PinningSocketFactory,
 * whose host-to-pin map is logged at debug level on construction.
 */
package ch.soltelin.sense;

import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinnedProxyServer extends ProxyServer {
    private static final Logger logger = LoggerFactory.getLogger(PinnedProxyServer.class);
    private final PinningSocketFactory socketFactory;

    public PinnedProxyServer(final PinningSocketFactory pinningSocketFactory) {
        this.socketFactory = pinningSocketFactory;
        logger.debug("Proxy created with following configuration : {}", socketFactory.getPinnedHosts());
    }

    @Override
    protected RequestHandler createHandler(final Socket clientSocket) throws SocketException {
        return new PinnedRequestHandler(clientSocket, socketFactory);
    }
}

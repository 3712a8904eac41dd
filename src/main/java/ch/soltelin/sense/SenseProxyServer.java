/*
 * Proxy server that hands each accepted client to an AuthenticatingProxyHandler built from the
 * given connection factory.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.net.Socket;
import java.net.SocketException;

public class SenseProxyServer extends ProxyServer {
    private final SenseConnectionFactory connectionFactory;

    public SenseProxyServer(final SenseConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;

    }

    @Override
    protected RequestHandler createHandler(final Socket clientSocket) throws SocketException {
        // Runs on the accept thread after the started latch is released, so getProxyConfig() does
        // not block here.
        return new AuthenticatingProxyHandler(clientSocket, connectionFactory, getProxyConfig());
    }
}

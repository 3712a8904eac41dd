package ch.soltelin.sense;

import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.net.Socket;
import java.net.SocketException;

public class SenseProxyServer extends ProxyServer {

    private final SenseConnectionFactory connectionFactory;

    public SenseProxyServer(SenseConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    @Override
    protected ProxyHandler createHandler(Socket clientSocket) throws SocketException {
        return new SenseProxyHandler(clientSocket, connectionFactory, getProxyConfig());
    }
}

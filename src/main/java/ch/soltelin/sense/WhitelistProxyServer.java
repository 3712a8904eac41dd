/*
 * Supplies proxy handlers that enforce a host whitelist. Each client socket passed to
 * createHandler gets its own WhitelistProxyHandler, and all of them share the one whitelist map
 * and the proxy settings from getProxyConfig.
 */
package ch.soltelin.sense;

import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhitelistProxyServer extends ProxyServer {

    private final static Logger LOG = LoggerFactory.getLogger(WhitelistProxyServer.class);

    private final Map<String, Set<String>> whitelist;

    public WhitelistProxyServer(Map<String, Set<String>> whitelist) {

        this.whitelist = whitelist;
    }

    @Override
    protected ProxyHandler createHandler(final Socket clientSocket) throws SocketException {
        return new WhitelistProxyHandler(clientSocket, whitelist, getProxyConfig());
    }

}

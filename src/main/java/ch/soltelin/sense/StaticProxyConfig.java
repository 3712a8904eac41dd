/*
 * Fixed ProxyConfig holding an HTTP proxy address and its credentials, both built once in the
 * constructor and returned by the getters.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.client.proxy.ProxyConfig;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

public final class StaticProxyConfig implements ProxyConfig {
    private Proxy proxy;
    private PasswordAuthentication credentials;

    public StaticProxyConfig(String host, int port, String username, char[] password) {
        // createUnresolved skips the DNS lookup, so a host such as "localhost" is kept as a name
        // and not resolved here.
        this.proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
        this.credentials = new PasswordAuthentication(username, password);
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return credentials;
    }

    @Override
    public Proxy getProxy() {
        return proxy;
    }
}

package ch.soltelin.sense;

import org.apache.http.HttpHost;

/**
 * The host and port of a CONNECT request's target ("host:port").
 */
public class HostPort {

    private final HttpHost host;

    private HostPort(HttpHost host) {
        this.host = host;
    }

    public static HostPort parse(String hostPort) {
        // If the text has no port, getPort returns -1.
        return new HostPort(HttpHost.create(hostPort));
    }

    public String getHost() {
        return host.getHostName();
    }

    public int getPort() {
        return host.getPort();
    }
}

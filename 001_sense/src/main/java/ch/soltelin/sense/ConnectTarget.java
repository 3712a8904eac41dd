package ch.soltelin.sense;

import org.apache.http.HttpHost;

/**
 * The CONNECT target under its 001 name.
 */
public class ConnectTarget extends HostPort {

    private ConnectTarget(HttpHost host) {
        super(host);
    }

    public static ConnectTarget parse(String hostPort) {
        return new ConnectTarget(HttpHost.create(hostPort));
    }
}

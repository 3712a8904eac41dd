package ch.soltelin.sense;

import ch.soltelin.sense.client.proxy.ProxyConfig;

/**
 * The local proxy of a 001 session.
 */
public interface ConnectionHandler {

	void start();

	void stop();

	ProxyConfig getProxyConfig();
}

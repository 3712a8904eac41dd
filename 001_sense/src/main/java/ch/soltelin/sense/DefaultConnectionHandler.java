package ch.soltelin.sense;

import ch.soltelin.sense.sdk.SenseConnectionFactory;

/**
 * The local proxy of a 001 session: the Sense proxy server.
 */
public class DefaultConnectionHandler extends SenseProxyServer implements ConnectionHandler {

	public DefaultConnectionHandler(SenseConnectionFactory connectionFactory) {
		super(connectionFactory);
	}
}

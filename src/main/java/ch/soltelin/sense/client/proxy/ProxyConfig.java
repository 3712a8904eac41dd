package ch.soltelin.sense.client.proxy;

import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * Configuration of a proxy
 * <p>
 * This interface defines the configuration of a proxy and potentially the credentials for
 * proxy auth.
 * </p>
 * 
 */
public interface ProxyConfig {
	/**
	 * Returns a {@link Proxy} object based on the configured variables
	 * @return A {@link Proxy} which can be associated to a specific connection
	 */
	public Proxy getProxy();

	/**
	 * Returns the configured proxy authentication credentials
	 * @return The {@link PasswordAuthentication} used for proxy auth.
	 */
	public PasswordAuthentication getPasswordAuthentication();
}

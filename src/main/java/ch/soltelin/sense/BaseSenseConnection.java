/*
 * Gives Sense connections a helper that prepares a URL connection for one request carrying the
 * given headers, without connecting it yet.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.sdk.SenseConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Base of the Sense connections: opens the POST connection that carries one request.
 */
public abstract class BaseSenseConnection implements SenseConnection {

	protected URLConnection openUrlConnection(URL url, Map<String, String> httpHeaders) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		// Only HTTP connections, HTTPS included, get the POST method, and other URL schemes keep
		// their defaults. A null header map adds no headers.
		if (connection instanceof java.net.HttpURLConnection) {
			((java.net.HttpURLConnection) connection).setRequestMethod("POST");
		}
		if (httpHeaders != null) {
			for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}
}

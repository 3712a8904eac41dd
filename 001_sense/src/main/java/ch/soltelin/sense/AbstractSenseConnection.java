package ch.soltelin.sense;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * The connection base under its 001 name.
 */
public abstract class AbstractSenseConnection extends BaseSenseConnection {

	protected URLConnection createConnection(URL url, Map<String, String> headers) throws IOException {
		return openUrlConnection(url, headers);
	}
}

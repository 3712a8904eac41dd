package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Sense connection over a URL connection, with an encrypting output stream
 * and a lazily decrypting input stream.
 */
@Deprecated
public class UrlSenseConnection extends BaseSenseConnection {

	/** The input stream. */
	private final InputStream inputStream;
	
	/** The output stream. */
	private final OutputStream outputStream;
	
	/**
	 * Instantiates a new url sense connection.
	 *
	 * @param pid the pid
	 * @param service the service
	 * @param session the session
	 * @param URL the URL
	 * @param httpHeaders the http headers
	 * @param requestContext the request context
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Deprecated
	public UrlSenseConnection(String pid, String service,
			SessionManager session, URL URL, Map<String, String> httpHeaders,
			Map<String, String> requestContext) throws IOException {
		// The output stream and input stream share this single connection; the request body must
		// be written before the response is read.
		URLConnection rawConnection = openUrlConnection(URL, httpHeaders);
		this.outputStream = new SenseSessionOutputStream(rawConnection, pid, service, session, requestContext);
		// The output stream is passed as the preparer so the input stream can finish the request
		// before it opens the response.
		this.inputStream = new LazyDecryptingInputStream(rawConnection, session, (Preparable) this.outputStream);
	}

	@Override
	@Deprecated
	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	@Override
	@Deprecated
	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

}

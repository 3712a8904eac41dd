/*
 * Pairs a lazily encrypting request stream and a lazily decrypting response stream over one URL
 * connection opened with the given headers.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

@Deprecated
public class HttpConnection extends BaseSenseConnection {
	private final InputStream inputStream;
	private final OutputStream outputStream;

	@Deprecated
	public HttpConnection( String clientName, String serviceName, SenseSessionImpl session,
			URL url, Map<String, String> headers, boolean trustAll,
			Map<String, String> extraHeaders ) throws IOException {

		URLConnection connection = openUrlConnection( url, headers );

		outputStream = new LazyEncryptingOutputStream( connection,
				clientName, serviceName, session, extraHeaders );
		// The cast holds because LazyEncryptingOutputStream implements OutputCloser; both streams
		// share the same connection and session.
		inputStream = new LazyDecryptingInputStream( connection, session,
				(OutputCloser)outputStream );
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

/*
 * Routes every exchange to "SecurityService" and wraps both streams in session-aware codecs, with
 * the session id carried on requests.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SecurityServiceHandler extends AbstractTransportHandler {

	private String sessionId;

	public SecurityServiceHandler(
			String sessionId) throws IOException {
		this.sessionId = sessionId;
	}

	@Override
	protected OutputStream getRequestStream() throws IOException {
		// Each call wraps the current raw stream afresh, so it must only be called after the raw
		// stream field has been set for the exchange.
		return new SenseRequestOutputStream(super.getRequestStream(), sessionId, false);
	}

	@Override
	protected InputStream getResponseStream() throws IOException {
		return new SenseRequestInputStream(super.getResponseStream());
	}

	@Override
	protected String serviceName() {
		return "SecurityService";
	}
}

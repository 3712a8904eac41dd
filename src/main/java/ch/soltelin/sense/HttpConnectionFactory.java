/*
 * Opens one HttpConnection per service call on a shared session, URL and header set, and refuses
 * once the session is no longer valid.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@Deprecated
public class HttpConnectionFactory implements SenseConnectionFactory {
	private final String clientName;
	private final URL url;
	private final Map <String, String> headers;
	private final boolean trustAll;
	private final SenseSessionImpl session;

	@Deprecated
	public HttpConnectionFactory( String clientName, SenseSessionImpl session,
			URL url, Map<String, String> headers, boolean trustAll ) {
		this.clientName = clientName;
		this.url = url;
		this.headers = headers;
		this.trustAll = trustAll;
		this.session = session;
	}

	@Override
	@Deprecated
	public SenseConnection openConnection( String serviceName )
				throws IOException {
		// Each successful open calls updateSessionInactivityTimer before the connection is built;
		// an invalid session instead yields an IOException whose cause is a SessionException.
		if( session.isValid() ) {
			session.updateSessionInactivityTimer();
			return new HttpConnection( clientName, serviceName, session,
					url, headers, trustAll, createContextHeaders() );
		} else {
			throw new IOException( new SessionException( "Session not valid anymore" ) );
		}
	}

	/**
	 * Built anew for each connection, so the clientTime header carries the moment of that open,
	 * formatted in the JVM default time zone; subclasses can override it to add headers.
	 */
	protected Map<String, String> createContextHeaders() {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("sense.context.request.clientTime",
				DateFormatter.format(new Date(), TimeZone.getDefault()));
		return extraHeaders;
	}
}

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

/**
 * Opens URL based Sense connections while the session is valid.
 */
@Deprecated
public class UrlSenseConnectionFactory implements SenseConnectionFactory {

	/** The pid. */
	private final String sessionId;
	
	/** The URL. */
	private final URL url;
	
	/** The headers. */
	private final Map<String, String> headers;

	/** The session. */
	private final SessionManager session;
	
	/**
	 * Instantiates a new url sense connection factory.
	 *
	 * @param sessionId the pid
	 * @param session the session
	 * @param URL the URL
	 * @param headers the headers
	 */
	@Deprecated 
	public UrlSenseConnectionFactory(String sessionId, SessionManager session, URL URL, Map<String, String> headers) {
    	this.sessionId = sessionId;
    	this.url = URL;
    	this.headers = headers;
    	this.session = session;
	}
	
	@Override
	@Deprecated
	public SenseConnection openConnection(String service) throws IOException {
		// Each opened connection counts as activity and restarts the session inactivity timer; an
		// expired session fails with a SessionException wrapped in an IOException.
		if (session.isValid()) {
			session.updateSessionInactivityTimer();
			return new UrlSenseConnection(sessionId, service, session, url, headers, buildRequestContext());
	    } else {
	        throw new IOException(new SessionException("Session not valid anymore"));
	    }
	}

	/**
	 * Builds the request context.
	 *
	 * @return the map
	 */
	protected Map<String, String> buildRequestContext() {
    	Map<String, String> requestContext = new HashMap<String, String>();
    	// The client time is formatted in the device's default time zone.
    	requestContext.put("sense.context.request.clientTime", DateFormatter.format(new Date(), TimeZone.getDefault()));
    	return requestContext;
	}
}

/*
 * Extends the base request context with the client's last known position whenever a location
 * tracker is supplied and has a fix.
 */
package ch.soltelin.sense;

import java.net.URL;
import java.util.Map;

public class ServiceConnectionFactory extends UrlSenseConnectionFactory {

    private final LocationTracker sessionService;

    public ServiceConnectionFactory(String clientTag, SessionManager sessionImpl, URL localServer, Map<String, String> defaultHeaders, LocationTracker sessionService) {
        super(clientTag, sessionImpl, localServer, defaultHeaders);
        this.sessionService = sessionService;
    }

    @Override
    protected Map<String, String> buildRequestContext() {
        Map<String, String> headers = super.buildRequestContext();
        if (sessionService != null && sessionService.getLastLocation() != null) {
            // The value is a geo URI. For example, latitude 46.5 and longitude 6.6 give
            // geo:46.5,6.6. A positive accuracy is appended as ;u= followed by that accuracy, and
            // a zero or negative accuracy leaves the suffix off.
            StringBuilder locValue = new StringBuilder("geo:");
            locValue.append(sessionService.getLastLocation().getLatitude());
            locValue.append(",");
            locValue.append(sessionService.getLastLocation().getLongitude());
            if (sessionService.getLastLocation().getAccuracy() > 0) {
                locValue.append(";u=");
                locValue.append(sessionService.getLastLocation().getAccuracy());
            }
            headers.put("sense.context.request.clientLocation", locValue.toString());
        }
        return headers;
    }
}

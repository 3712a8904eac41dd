package ch.soltelin.sense;

import ch.soltelin.sense.android.core.service.SenseSessionService;

import java.net.URL;
import java.util.Map;

public class ServiceConnectionFactory extends HttpConnectionFactory {

    private final SenseSessionService sessionService;

    public ServiceConnectionFactory(String clientTag, SenseSessionImpl sessionImpl, URL localServer, Map<String, String> defaultHeaders, boolean ignoreSSLError, SenseSessionService sessionService) {
        super(clientTag, sessionImpl, localServer, defaultHeaders, ignoreSSLError);
        this.sessionService = sessionService;
    }

    @Override
    protected Map<String, String> createContextHeaders() {
        Map<String, String> headers = super.createContextHeaders();
        if (sessionService != null && sessionService.getLastLocation() != null) {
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

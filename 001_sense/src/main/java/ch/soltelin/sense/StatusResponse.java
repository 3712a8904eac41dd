package ch.soltelin.sense;

import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpResponse;

/**
 * A response of the proxy itself: httpcore's BasicHttpResponse.
 */
public class StatusResponse extends BasicHttpResponse {

    public StatusResponse(ProtocolVersion version, int code, String reason) {
        super(version, code, reason);
    }
}

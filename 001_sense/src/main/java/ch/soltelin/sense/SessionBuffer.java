package ch.soltelin.sense;

import org.apache.http.impl.io.HttpTransportMetricsImpl;

/**
 * The output session buffer under its 001 name.
 */
public class SessionBuffer extends SessionOutputBuffer {

    public SessionBuffer(HttpTransportMetricsImpl metrics, int bufferSize) {
        super(metrics, bufferSize);
    }
}

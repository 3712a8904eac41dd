package ch.soltelin.sense;

import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionOutputBufferImpl;

/**
 * A buffer that HTTP messages are written to: httpcore's SessionOutputBufferImpl.
 */
public class SessionOutputBuffer extends SessionOutputBufferImpl {

    public SessionOutputBuffer(HttpTransportMetricsImpl metrics, int bufferSize) {
        super(metrics, bufferSize);
    }
}

package ch.soltelin.sense;

import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;

/**
 * A buffer that HTTP messages are parsed from: httpcore's SessionInputBufferImpl.
 */
public class SessionInputBuffer extends SessionInputBufferImpl {

    public SessionInputBuffer(HttpTransportMetricsImpl metrics, int bufferSize) {
        super(metrics, bufferSize);
    }
}

package ch.soltelin.sense;

import org.apache.http.impl.io.HttpTransportMetricsImpl;

/**
 * The transport metrics of a session buffer: httpcore's HttpTransportMetricsImpl.
 */
public class LineParser extends HttpTransportMetricsImpl {
}

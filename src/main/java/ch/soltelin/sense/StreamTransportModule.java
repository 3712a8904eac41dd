package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Communication interface for stream-based data exchange.
 *
 */
@Deprecated
public interface StreamTransportModule extends TransportModule, Closeable {

    /**
     * Transfers data using the given streams.
     *
     * @param source        The source data stream.
     * @param destination   The destination data stream.
     * @throws IOException  If an I/O error occurs.
     */
    @Deprecated
    void transfer(InputStream source, OutputStream destination) throws IOException;

    /**
     * Closes this transport module.
     */
    @Override
    @Deprecated
    void close() throws IOException;
}

/*
 * Deprecated contract exposing a connection's input and output byte streams; either getter may
 * throw IOException.
 */
package ch.soltelin.sense.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public interface SenseConnection {

    @Deprecated
    InputStream getInputStream() throws IOException;
    @Deprecated
    OutputStream getOutputStream() throws IOException;

}

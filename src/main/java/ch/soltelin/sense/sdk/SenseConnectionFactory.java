/*
 * Deprecated contract that opens a SenseConnection for an application reference and may throw
 * IOException.
 */
package ch.soltelin.sense.sdk;

import java.io.IOException;

@Deprecated
public interface SenseConnectionFactory {

    @Deprecated
    SenseConnection openConnection(String appRef) throws IOException;

}

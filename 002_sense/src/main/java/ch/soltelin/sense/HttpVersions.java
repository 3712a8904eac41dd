package ch.soltelin.sense;

import org.apache.http.HttpVersion;

/**
 * The HTTP versions of the proxy's own responses.
 */
public final class HttpVersions {

    public static final HttpVersion HTTP_1_0 = HttpVersion.HTTP_1_0;
    public static final HttpVersion HTTP_1_1 = HttpVersion.HTTP_1_1;

    private HttpVersions() {
    }
}

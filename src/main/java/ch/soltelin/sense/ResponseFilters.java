package ch.soltelin.sense;

import org.apache.http.impl.DefaultConnectionReuseStrategy;

/**
 * The response filters: the default keeps the connection as HTTP keep-alive says.
 */
public final class ResponseFilters {

    /**
     * Uses the shared keep-alive strategy directly, since its keepAlive method matches accept.
     */
    public static final ResponseFilter DEFAULT = DefaultConnectionReuseStrategy.INSTANCE::keepAlive;

    private ResponseFilters() {
    }
}

package ch.soltelin.sense;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import org.apache.http.util.Args;

/**
 * Utility class for rendering socket addresses.
 */
public final class AddressFormatter {

    /**
     * Appends to the buffer a formatted address.
     *
     * @param buf     the buffer
     * @param address the address
     */
    public static void appendAddress(final StringBuilder buf, final SocketAddress address) {
        Args.notNull(buf, "Buffer");
        Args.notNull(address, "Socket address");
        if (address instanceof InetSocketAddress) {
            final InetSocketAddress endpoint = (InetSocketAddress) address;
            final InetAddress inetaddress = endpoint.getAddress();
            // An unresolved address has no InetAddress, so StringBuilder appends "null", giving
            // e.g. "null:8080".
            final Object addrStr = inetaddress != null ? inetaddress.getHostAddress() : inetaddress;
            buf.append(addrStr);
            buf.append(':');
            // IPv6 is written without brackets, e.g. "0:0:0:0:0:0:0:1:443".
            buf.append(endpoint.getPort());
        } else {
            buf.append(address);
        }
    }

}

package ch.soltelin.sense;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the ssl-pinning setting and points the process's HTTPS traffic at the pinning proxy.
 */
public final class CertificatePinParser {

    private CertificatePinParser() {
    }

    /**
     * Parses entries "host:pin[,pin...]" separated by ';' or white space, where each pin is the
     * Base64 SHA-256 of a certificate's public key, optionally written "sha256/pin".
     *
     * @return the pins of each host
     */
    public static Map<String, Set<String>> parse(String spec) {
        Map<String, Set<String>> pins = new HashMap<>();
        // Leading separators give an empty first entry, which has no ':' and is skipped below. A
        // null spec throws.
        for (String entry : spec.split("[;\\s]+")) {
            // The last ':' splits host from pins, so "h:443:abc" gives host "h:443" and pin "abc".
            int separator = entry.lastIndexOf(':');
            // Entries without ':' or with an empty host are ignored.
            if (separator <= 0) {
                continue;
            }
            // Entries for the same host merge. The set keeps first-seen order and drops
            // duplicates: "a:x,sha256/y;a:x" gives a → [x, y].
            Set<String> hostPins = pins.computeIfAbsent(entry.substring(0, separator).trim(), host -> new LinkedHashSet<>());
            for (String pin : entry.substring(separator + 1).split(",")) {
                pin = StringUtils.removeStart(pin.trim(), "sha256/");
                if (!pin.isEmpty()) {
                    hostPins.add(pin);
                }
            }
        }
        return pins;
    }

    /**
     * Sends the process's HTTPS connections through the local pinning proxy.
     */
    public static void applyPins(Context context, Proxy proxy) {
        // The proxy must have an InetSocketAddress; Proxy.NO_PROXY has none and fails here. The
        // properties are process-wide.
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        System.setProperty("https.proxyHost", address.getHostString());
        System.setProperty("https.proxyPort", String.valueOf(address.getPort()));
    }
}

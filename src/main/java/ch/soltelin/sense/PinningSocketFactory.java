/*
 * Wraps an SSLSocketFactory, or the JVM default when none is given, and rejects TLS connections
 * whose peer is not pinned. Each connected-socket method lets the delegate create the socket and
 * then calls verifyPins on its session; reading the session forces the handshake. verifyPins
 * throws SSLException unless the peer host is in the map and one certificate in its chain has a
 * key hash in that host's set. Cipher-suite queries pass straight to the delegate.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinningSocketFactory extends SSLSocketFactory {

    /**
     * Keys are peer host names as the session reports them; values are the accepted pin strings,
     * compared verbatim in verifyPins.
     */
    private Map<String, Set<String>> pinnedHosts = null; // a map containing hostnames and their approved SPKI hashes
    private final SSLSocketFactory delegate;
    private final Logger logger = LoggerFactory.getLogger(PinningSocketFactory.class);

    public PinningSocketFactory(final Map<String, Set<String>> pinnedHosts) {
        this(pinnedHosts, null);
    }

    /**
     * Creates a pinning wrapper for the supplied factory.
     */
    public PinningSocketFactory(final Map<String, Set<String>> pinnedHosts, final SSLSocketFactory delegate) {
        this.pinnedHosts = pinnedHosts;
        this.delegate = delegate;
    }

    // Methods that create a SSLSocket.
    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket can't be pinned: SocketFactory's answer makes the caller connect a
        // plain socket and layer TLS over it through createSocket(Socket, String, int, boolean).
        return super.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket. The pin check runs before the socket is returned, so
        // the caller never receives a layered socket that skipped it.
        SSLSocket sslSocket = (SSLSocket) getDelegateFactory().createSocket(socket, host, port, autoClose);
        verifyPins(sslSocket.getSession());
        return sslSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return getDelegateFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return getDelegateFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        SSLSocket socket = (SSLSocket) getDelegateFactory().createSocket(host, port);
        // On a failed check this overload closes the new socket before rethrowing, so the
        // connection does not outlive the exception.
        try {
            verifyPins(socket.getSession());
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        SSLSocket socket = (SSLSocket) getDelegateFactory().createSocket(address, port);
        verifyPins(socket.getSession());
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException,
            UnknownHostException {
        SSLSocket socket = (SSLSocket) getDelegateFactory().createSocket(host, port, clientAddress, clientPort);
        verifyPins(socket.getSession());
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
        SSLSocket socket = (SSLSocket) (getDelegateFactory().createSocket(address, port, clientAddress, clientPort));
        verifyPins(socket.getSession());
        return socket;
    }

    private void verifyPins(final SSLSession session) throws IOException {
        // getPeerHost() supplies the lookup key, which must match a map key exactly. An unlisted
        // host is rejected without its certificates being read.
        if (pinnedHosts.containsKey(session.getPeerHost())) {
            logger.debug("Hostname \"{}\" allowed in the SSL Pinning configuration, validating certificate chain",
                    session.getPeerHost());

            X509Certificate[] peerCertificates = (X509Certificate[]) session.getPeerCertificates();

            // For every peer certificate in the chain, validate against the set of known
            // hashes using the SPKI sha256 hash
            for (X509Certificate peerCertificate : peerCertificates) {
                // A certificate's pin is its encoded public key run through Sha256Util.sha256Bytes
                // and then Base64Util.encode; the resulting string must appear verbatim in the
                // host's set.
                StringBuffer digest = new StringBuffer();
                byte[] rawPublicKey = peerCertificate.getPublicKey().getEncoded();
                digest.append(Base64Util.encode(Sha256Util.sha256Bytes(rawPublicKey)));

                logger.debug("Validating pin {}", digest.toString());
                if (pinnedHosts.get(session.getPeerHost()).contains(digest.toString())) {
                    logger.debug("Pin is valid");
                    return;
                }
            }
            // Reached only when no certificate in the chain matched.
            logger.error(
                    "SSL certificate chain verification failed for hostname \"{}\". Peer SPKI hashes are not allowed by pinning configuration ({})",
                    session.getPeerHost(), pinnedHosts.get(session.getPeerHost()));
            throw new SSLException("SSL certificate chain verification failed for hostname \""
                    + session.getPeerHost() + "\". Peer certificates are not allowed by the SSL pinning configuration");

        } else {
            logger.error("Hostname {} not allowed in the SSL Pinning configuration", session.getPeerHost());
            throw new SSLException("Hostname \"" + session.getPeerHost()
                    + "\" not allowed by the SSL pinning configuration");
        }
    }

    /**
     * Returns the map field itself, which PinnedProxyServer logs and PinnedRequestHandler uses as
     * its CONNECT whitelist.
     */
    public Map<String, Set<String>> getPinnedHosts() {
        return pinnedHosts;
    }

    /**
     * Without a delegate, SSLSocketFactory.getDefault() is consulted on each call.
     */
    private SSLSocketFactory getDelegateFactory() {
        if (delegate != null) {
            return delegate;
        }
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}

/*
 * Wraps a delegate SSLSocketFactory so that every connected socket it hands out has passed an SPKI
 * pin check. Each connecting createSocket variant asks the delegate for the socket, then
 * verifyPins compares the SHA-256 of each peer certificate's public key against the set configured
 * for the peer host. The delegate and the pin map are static, and both must be set before
 * getInstance is called, which then returns one shared instance. A host missing from the map is
 * rejected, and so is a host whose chain matches none of its pins.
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

public class PinningSSLSocketFactory extends SSLSocketFactory {

    private final Logger LOG = LoggerFactory.getLogger(PinningSSLSocketFactory.class);

    private static SSLSocketFactory defaultFactory;

    private static SSLSocketFactory instance;

    /**
     * Maps a peer host name to the Base64 SHA-256 SPKI hashes accepted for it. It stays null until
     * setPins is called, and getInstance refuses to run while it is null.
     */
    private static Map<String, Set<String>> pins = null;

    public static void setDefaultSocketFactory(SSLSocketFactory defaultFactory) {
        PinningSSLSocketFactory.defaultFactory = defaultFactory;
    }

    public static void setPins(Map<String, Set<String>> pins) {
        PinningSSLSocketFactory.pins = pins;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Both checks run on
     * every call, not just the first.
     */
    public static synchronized SSLSocketFactory getInstance() {

        if (defaultFactory == null) {
            throw new IllegalStateException("SSLSocketFactory not correctly initialized. Call PinningSSLSocketFactory.setDefaultSSLSocketFactory() first");
        }

        if (pins == null) {
            throw new IllegalStateException("SSLSocketFactory not correctly initialized. Call PinningSSLSocketFactory.setPins() first");
        }

        if (instance == null) {
            instance = new PinningSSLSocketFactory();
        }
        return instance;
    }


    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket can't be pinned: SocketFactory's answer makes the caller connect a
        // plain socket and layer TLS over it through createSocket(Socket, String, int, boolean).
        return super.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // TLS is layered on an existing socket here, and the pin check runs on the session of the
        // socket the delegate returns.
        SSLSocket sock = ((SSLSocket) defaultFactory.createSocket(socket, host, port, autoClose));
        verifyPins(sock.getSession());
        return sock;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return defaultFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return defaultFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // If the pin check fails, the fresh socket is closed before the exception is rethrown.
        SSLSocket sock = ((SSLSocket) defaultFactory.createSocket(host, port));
        try {
            verifyPins(sock.getSession());
        } catch (IOException e) {
            sock.close();
            throw e;
        }
        return sock;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket sock = ((SSLSocket) defaultFactory.createSocket(host, port));
        verifyPins(sock.getSession());
        return sock;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        SSLSocket sock = ((SSLSocket) defaultFactory.createSocket(host, port, localHost, localPort));
        verifyPins(sock.getSession());
        return sock;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket sock = ((SSLSocket) defaultFactory.createSocket(address, port, localAddress, localPort));
        verifyPins(sock.getSession());
        return sock;
    }

    private void verifyPins(final SSLSession session) throws IOException {

        // A host absent from the map is not allowed through; it falls to the rejection at the end
        // of the method.
        if (pins.containsKey(session.getPeerHost())) {

            // Any certificate in the chain may match, whether leaf, intermediate or root. The
            // first match accepts the connection and skips the rest.
            for (X509Certificate x509 : (X509Certificate[]) session.getPeerCertificates()) {
                // SPKI pin: Base64 of the hashed encoded public key
                String pinBase64 = Base64Util.encode(Sha256Util.sha256Bytes(x509.getPublicKey().getEncoded()));

                if (pins.get(session.getPeerHost()).contains(pinBase64.toString())) {
                    return;
                }
            }
            LOG.error("SSL certificate chain verification failed for hostname \"{}\". Peer SPKI hashes are not allowed by pinning configuration ({})", session.getPeerHost(), pins.get(session.getPeerHost()));
            throw new SSLException("SSL certificate chain verification failed for hostname \"" + session.getPeerHost() + "\". Peer certificates are not allowed by the SSL pinning configuration");
        }
        LOG.warn("Hostname {} not allowed in the SSL Pinning configuration", session.getPeerHost());
        throw new SSLException("Hostname \"" + session.getPeerHost() + "\" not allowed by the SSL pinning configuration");
    }
}

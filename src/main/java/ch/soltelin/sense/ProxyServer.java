/*
 * Serves a loopback-only proxy on a random high port. start() launches run() on a daemon thread,
 * which binds the port, builds a StaticProxyConfig with random credentials and releases the
 * started latch. It then accepts clients and starts one thread per handler from the subclass's
 * createHandler. getProxyConfig() blocks on that latch, and stop() clears the running flag and
 * closes the listening socket to end the loop.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ServerSocketFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local HTTP proxy listening on a random port, handing every accepted client connection to a
 * {@link RequestHandler} running in its own thread.
 */
public abstract class ProxyServer implements Runnable
{
    private static final Logger logger = LoggerFactory.getLogger(ProxyServer.class);

    private Thread thread;
    private boolean running = false;
    /**
     * Counted down once run() has a bound socket and a config. stop() replaces it, so a later
     * getProxyConfig() waits for the next start.
     */
    private CountDownLatch startedLatch = new CountDownLatch(1);
    private ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private StaticProxyConfig proxyConfig;

    public synchronized void start() {
        if (running) {
            // Restarting stops the previous listener first; the old thread exits once its socket
            // is closed.
            stop();
        }
        thread = new Thread(this);
        thread.setDaemon(true);
        running = true;
        thread.start();
    }

    public void stop() {
        if (running) {
            running = false;
            startedLatch = new CountDownLatch(1);

            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    logger.debug("Error while stopping proxy ", e);
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = openServerSocket();
            logger.debug("Proxy started on port {}", serverSocket.getLocalPort());
            proxyConfig = new StaticProxyConfig("localhost", serverSocket.getLocalPort(), generatePassword(),
                    generatePassword().toCharArray());
            startedLatch.countDown();
            while (running) {
                // accept() blocks. Closing serverSocket in stop() makes it throw, which ends the
                // loop through the outer catch.
                Socket socket = serverSocket.accept();
                try {
                    Runnable handler = createHandler(socket);
                    new Thread(handler).start();
                } catch (SocketException e) {
                    logger.error("Error while handling request", e);
                    // A socket whose handler can't be built is closed, and the server keeps
                    // accepting.
                    IOUtils.closeQuietly(socket);
                }
            }
        } catch (IOException e) {
            logger.debug("Error while waiting on a request ", e);
        }
        logger.debug("Proxy stopped");
    }

    protected abstract Runnable createHandler(Socket clientSocket) throws SocketException;

    private ServerSocket openServerSocket() throws IOException {
        while (true) {
            try {
                // Pick a port in the range 49152, 65535
                int port = random.nextInt((65535 - 49152) + 1) + 49152;
                // Binds only to the loopback address; a backlog of 0 leaves the queue length to
                // the default.
                return ServerSocketFactory.getDefault().createServerSocket(port, 0, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                // loop, trying another port.
            }
        }
    }

    private String generatePassword() {
        // 130 random bits written in base 32 give a string of at most 26 characters.
        return new BigInteger(130, random).toString(32);
    }

    public StaticProxyConfig getProxyConfig() {
        if (!running) {
            throw new IllegalStateException("Proxy server is not running");
        }
        try {
            if (!startedLatch.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Could not get proxy started after 30 seconds.");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("Could not get proxy started after 30 seconds.");
        }
        return proxyConfig;
    }
}

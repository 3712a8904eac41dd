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

public abstract class ProxyServer implements Runnable {

    private final static Logger LOG = LoggerFactory.getLogger(ProxyServer.class);

    private Thread thread;
    private boolean running = false;
    private CountDownLatch startLatch = new CountDownLatch(1);
    private ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private ProxyConfigImpl proxyConfig;

    public synchronized void start2() {

        if (running) {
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
            startLatch = new CountDownLatch(1);
            if (serverSocket != null)
                try {
                    serverSocket.close();
                } catch (IOException ignore) {
                }
        }
    }

    public void run() {
        try {
            serverSocket = createServerSocket2();

            proxyConfig = new ProxyConfigImpl("localhost", serverSocket.getLocalPort(), randomPassword(), randomPassword().toCharArray());

            startLatch.countDown();

            while (running) {
                Socket clientSocket = serverSocket.accept();

                try {
                    ProxyHandler hw = createHandler(clientSocket);
                    new Thread(hw).start();
                } catch (SocketException e) {
                    LOG.error("Error while handling request", e);
                }
            }
        } catch (IOException e) {
            LOG.error("Error while waiting on a request ", e);
        }
    }

    protected abstract ProxyHandler createHandler(final Socket clientSocket) throws SocketException;

    private ServerSocket createServerSocket2() throws IOException {
        ServerSocket socket = null;

        while (true) {
            try {
                //Use any free port between 49152 and 65535
                int freePort = random.nextInt(16384) + 49152;

                socket = javax.net.ServerSocketFactory.getDefault().createServerSocket(freePort, 0, InetAddress.getLoopbackAddress());
                return socket;
            } catch (IOException ignore) {
            }
        }
    }

    private String randomPassword() {
        return new BigInteger(130, random).toString(32);
    }

    public ProxyConfigImpl getProxyConfig() {

        if (!running) {
            throw new IllegalStateException("Proxy server is not running");
        }

        try {
            //startLatch is released as soon as the server socket has been created.
            startLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException("Could not get proxy started after 30 seconds.");
        }

        return proxyConfig;
    }
}

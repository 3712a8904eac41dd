/*
 * Base for a per-connection proxy worker that runs as a Runnable. run takes the accepted client
 * socket's streams, parses one HTTP request and passes it to the subclass's processRequest.
 * Subclasses use readRequest to pull further requests, writeRequest to forward a request with its
 * body to an upstream stream, and writeResponse to send a status line and headers back to the
 * client. The clientInput and clientOutput fields are only set once run has obtained them, so the
 * helpers that use them depend on run having got that far.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.io.DefaultHttpRequestWriter;
import org.apache.http.impl.io.DefaultHttpResponseWriter;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionOutputBufferImpl;
import org.apache.http.io.HttpMessageWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProxyHandler implements Runnable {

    private final Logger LOG = LoggerFactory.getLogger(ProxyHandler.class);

    protected Socket clientSocket = null;

    protected InputStream clientInput = null;
    protected OutputStream clientOutput = null;

    public ProxyHandler(Socket clientSocket) throws SocketException {
        this.clientSocket = clientSocket;

        this.clientSocket.setTcpNoDelay(true);
        // 30 * 1000 = 30000 ms, so a read from an idle client fails with a timeout after 30
        // seconds instead of blocking the thread forever.
        this.clientSocket.setSoTimeout(30 * 1000); // Set 30 seconds timeout

    }

    public void run() {

        // A socket already closed before the thread runs is skipped without logging.
        if (clientSocket.isClosed()) {
            return;
        }

        try {
            clientInput = clientSocket.getInputStream();
            clientOutput = clientSocket.getOutputStream();
        } catch (IOException e) {
            LOG.error("Error while getting client streams", e);
            // No direct exception is send. The client might wait indefinitely for the TCP socket timeout.
            IOUtils.closeQuietly(clientSocket);
            return;
        }

        try {
            // Only the first request is read here; any later keep-alive requests are left to
            // processRequest.
            processRequest(readRequest(clientInput));
        } catch (HttpException | IOException e) {
            LOG.error("Error while processing request ", e);
            // No direct exception is send. The client might wait indefinitely for the TCP socket timeout.
            IOUtils.closeQuietly(clientSocket);
        }
    }

    abstract protected void processRequest(HttpRequest request);

    /**
     * True only when the first Connection header equals keep-alive, ignoring case. For example,
     * "Keep-Alive" gives true, while "close" or no header at all gives false.
     */
    protected boolean isKeepAlive(HttpRequest request) {
        if (request.getFirstHeader("Connection") != null) {
            return "keep-alive".equalsIgnoreCase(request.getFirstHeader("Connection").getValue());
        } else {
            return false;
        }
    }

    protected HttpRequest readRequest(InputStream clientInputStream) throws IOException, HttpException {
        HttpRequest clientRequest = null;
        try {
            // The parser is built from clientSocket, so the request is read from that socket
            // whatever stream is passed in.
            RequestParser parser = RequestParserFactory.INSTANCE.createParser(this.clientSocket);

            clientRequest = parser.parse();

            if (clientRequest instanceof HttpEntityEnclosingRequest) {
                // Read and parse the body, as otherwise the stream will not be able to be reused
                parser.receiveRequestEntity((HttpEntityEnclosingRequest) clientRequest);
            }

            if (LOG.isDebugEnabled()) {
                String requestLog = clientRequest.getRequestLine().toString() + '\n';
                for (Header h : clientRequest.getAllHeaders()) {
                    requestLog += h.getName() + ":" + h.getValue() + '\n';
                }
            }
            return clientRequest;
        } catch (HttpException | IOException e) {
            LOG.error("Error while parsing request from client ", e);
            throw e;
        }
    }

    protected void writeRequest(HttpRequest request, final OutputStream outputStream) throws HttpException, IOException {
        try {
            // Headers go through a 2048-byte session buffer that is flushed before the body is
            // copied straight to the raw stream, so the body bytes always follow the header block.
            final SessionOutputBufferImpl buffer = new SessionOutputBufferImpl(new HttpTransportMetricsImpl(), 2048);
            final HttpMessageWriter<HttpRequest> writer = new DefaultHttpRequestWriter(buffer);

            buffer.bind(outputStream);

            writer.write(request);
            buffer.flush();

            if (request instanceof HttpEntityEnclosingRequest) {
                IOUtils.copy(((HttpEntityEnclosingRequest) request).getEntity().getContent(), outputStream);
            }
            outputStream.flush();
        } catch (HttpException | IOException e) {
            this.LOG.error("Error while send request to the server ", e);
            throw e;
        }
    }

    protected void writeResponse(HttpResponse response) throws IOException, HttpException {
        // Before run has fetched the client streams, this does nothing and reports no error.
        if (clientOutput != null) {
            try {

                if (LOG.isDebugEnabled())
                    logResponse(response);

                final SessionOutputBufferImpl buffer = new SessionOutputBufferImpl(new HttpTransportMetricsImpl(), 2048);
                final HttpMessageWriter<HttpResponse> writer = new DefaultHttpResponseWriter(buffer);

                buffer.bind(clientOutput);

                // Only the status line and headers are written; any entity on the response is not
                // sent.
                writer.write(response);
                buffer.flush();

                clientOutput.flush();

            } catch (HttpException | IOException e) {
                LOG.error("Error while responding to CONNECT request ", e);
                throw e;
            }
        }
    }


    protected void logResponse(HttpResponse response) {
        String responseHeader = response.getStatusLine().toString() + '\n';
        for (Header h : response.getAllHeaders()) {
            responseHeader += h.getName() + ":" + h.getValue() + '\n';
        }
    }
}

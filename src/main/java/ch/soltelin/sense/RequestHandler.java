/*
 * Base of the per-connection proxy handlers, each run on its own thread. run() takes the client
 * socket's streams, parses one request and passes it to the subclass's handleRequest. The other
 * methods are helpers for that work: reading further client requests, writing requests upstream,
 * parsing upstream responses while copying them verbatim to the client, writing the proxy's own
 * responses and asking the filter whether to continue. readRequest and filterResponse share the
 * context that holds the latest request.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.TeeInputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.io.DefaultHttpRequestWriter;
import org.apache.http.impl.io.DefaultHttpResponseWriter;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.apache.http.impl.io.SessionOutputBufferImpl;
import org.apache.http.io.HttpMessageWriter;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RequestHandler implements Runnable
{
    private final Logger logger = LoggerFactory.getLogger(RequestHandler.class);

    // policy deciding whether a response from the server is accepted
    private final ResponseFilter filter = ResponseFilters.DEFAULT;
    /**
     * Holds the most recent client request under "http.request", and is the context passed to the
     * filter with each response.
     */
    private final HttpContext context = new BasicHttpContext();

    // connection to the client and its streams
    protected Socket clientSocket = null;
    /**
     * Set by run(); the subclass's handleRequest and these helpers use them for the client side.
     */
    protected InputStream clientInput = null;
    protected OutputStream clientOutput = null;

    public RequestHandler(final Socket clientSocket) throws SocketException
    {
        this.clientSocket = clientSocket;
        // Disables Nagle batching so small header and tunnel writes go out at once. Reads on the
        // client socket time out after 30000 ms with a SocketTimeoutException.
        this.clientSocket.setTcpNoDelay(true);
        this.clientSocket.setSoTimeout(30000);
    }

    @Override
    public void run()
    {
        // A socket that was closed before this thread started is dropped without reading.
        if (clientSocket.isClosed()) {
            return;
        }

        // get a reference to the streams of the TCP socket to the Client
        try {
            clientInput = clientSocket.getInputStream();
            clientOutput = clientSocket.getOutputStream();
        } catch (IOException e) {
            logger.error("Error while getting client streams", e);
            IOUtils.closeQuietly(clientSocket);
            return;
        }

        try {
            final HttpRequest request = readRequest(clientInput);
            handleRequest(request);
        } catch (HttpException | IOException e) {
            logger.error("Error while processing request ", e);
            // Only the client socket is closed here; any upstream connection belongs to the
            // subclass.
            IOUtils.closeQuietly(clientSocket);
        }
    }

    protected abstract void handleRequest(HttpRequest request);

    /**
     * Checks if the specified response is accepted by the response filter.
     */
    protected boolean filterResponse(final HttpResponse response)
    {
        return filter.accept(response, context);
    }

    protected HttpRequest readRequest(final InputStream clientInput) throws IOException, HttpException
    {
        try {
            // The parser is built from the client socket itself by RequestParserFactory.INSTANCE.
            final RequestParser requestParser = RequestParserFactory.INSTANCE.createParser(clientSocket);
            final HttpRequest request = requestParser.parse();

            // Make sure to read any entity data that was sent
            if (request instanceof HttpEntityEnclosingRequest) {
                requestParser.receiveRequestEntity((HttpEntityEnclosingRequest) request);
            }

            if (logger.isTraceEnabled()) {
                logger.trace("------------  REQUEST  ------------");
                logger.trace(request.getRequestLine().toString());
                for (Header header : request.getAllHeaders()) {
                    logger.trace(header.getName() + ":" + header.getValue());
                }
            }
            context.setAttribute("http.request", request);
            return request;
        } catch (SocketTimeoutException | HttpRequestException e) {
            logger.trace("Error while parsing request from client ", e);
            throw e;
        } catch (HttpException | IOException e) {
            logger.error("Error while parsing request from client ", e);
            throw e;
        }
    }

    protected HttpResponse readResponse(final InputStream upstreamInput) throws IOException,
            HttpException
    {
        // Every byte read from upstream is also written to the client, so the client receives the
        // server's response unchanged while the proxy parses it.
        final TeeInputStream continueStream = new TeeInputStream(upstreamInput, clientOutput);
        final HttpResponse response = parseResponse(continueStream);

        // drain the remaining data of the response so it is not treated as part of the next one
        IOUtils.copy(continueStream, new NullOutputStream());
        return response;
    }

    private HttpResponse parseResponse(final InputStream is) throws IOException, HttpException
    {
        try {
            // Bytes this 2048-byte buffer reads ahead past the response head still reach the
            // client, because the tee copies them as they are read.
            final SessionInputBufferImpl inputBuffer = new SessionInputBufferImpl(new HttpTransportMetricsImpl(), 2048);
            final ResponseParser parser = new DefaultResponseParser(inputBuffer);
            inputBuffer.bind(is);
            final HttpResponse response = (HttpResponse) parser.parse();

            if (logger.isDebugEnabled()) {
                logResponse(response);
            }

            return response;
        } catch (SocketTimeoutException | HttpRequestException e) {
            logger.trace("Error while parsing response from server ", e);
            throw e;
        } catch (HttpException | IOException e) {
            logger.error("Error while parsing response from server ", e);
            throw e;
        }
    }

    protected void sendRequest(final HttpRequest request, final OutputStream serverOutput)
            throws HttpException, IOException
    {
        try {
            // writer to write to the server
            final SessionOutputBufferImpl outputBuffer = new SessionOutputBufferImpl(new HttpTransportMetricsImpl(), 2048);
            final HttpMessageWriter<HttpRequest> writer = new DefaultHttpRequestWriter(outputBuffer);
            outputBuffer.bind(serverOutput);
            writer.write(request);

            // need to flush the writer to send all data
            outputBuffer.flush();

            // send the entity content of the request in raw
            if (request instanceof HttpEntityEnclosingRequest) {
                // The body is copied straight to serverOutput after the header buffer was flushed;
                // writing it before that flush would put body bytes ahead of buffered header
                // bytes.
                final InputStream httpInputStream = ((HttpEntityEnclosingRequest) request).getEntity().getContent();
                IOUtils.copy(httpInputStream, serverOutput);
            }
            serverOutput.flush();
        } catch (HttpException | IOException e) {
            logger.error("Error while send request to the server ", e);
            throw e;
        }
    }

    protected void sendResponse(HttpResponse response) throws IOException, HttpException
    {
        // Returns silently when run() has not yet obtained the client's output stream.
        if (clientOutput == null) {
            return;
        }
        try {
            if (logger.isTraceEnabled()) {
                logResponse(response);
            }

            final SessionOutputBufferImpl sessionOutputBuffer = new SessionOutputBufferImpl(new HttpTransportMetricsImpl(), 2048);
            final HttpMessageWriter<HttpResponse> responseWriter = new DefaultHttpResponseWriter(sessionOutputBuffer);
            sessionOutputBuffer.bind(clientOutput);
            // The writer serialises only the status line and headers, so any entity set on the
            // response is not sent.
            responseWriter.write(response);
            sessionOutputBuffer.flush();
            clientOutput.flush();
        } catch (HttpException | IOException e) {
            logger.error("Error while responding to CONNECT request ", e);
            throw e;
        }
    }

    protected void logResponse(final HttpResponse response)
    {
        logger.trace("------------  RESPONSE  ------------");
        logger.trace(response.getStatusLine().toString());
        for (Header h : response.getAllHeaders()) {
            logger.trace(h.getName() + ":" + h.getValue());
        }
    }
}

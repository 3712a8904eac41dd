package ch.soltelin.sense;

import java.io.IOException;
import java.net.Socket;

/**
 * Makes the request parser bound to a client socket.
 */
public class RequestParserFactory {

    public static final RequestParserFactory INSTANCE = new RequestParserFactory();

    public RequestParser createParser(Socket socket) throws IOException {
        // Each call makes a new 8 KiB buffer. Bytes read ahead by an earlier parser on the same
        // socket are not seen here.
        RequestParser parser = new RequestParser(8 * 1024);
        parser.bind(socket);
        return parser;
    }
}

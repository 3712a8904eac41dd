package ch.soltelin.sense;

import java.io.IOException;
import java.net.Socket;

/**
 * The request parser factory under its 001 name.
 */
public class HttpCodecs {

    public static final HttpCodecs DEFAULT = new HttpCodecs();

    public RequestParser createRequestParser(Socket socket) throws IOException {
        return RequestParserFactory.INSTANCE.createParser(socket);
    }
}

package ch.soltelin.sense;

/**
 * The position of a TokenReader within its text: httpcore's ParserCursor.
 */
public class TokenCursor extends org.apache.http.message.ParserCursor {

    public TokenCursor(int lowerBound, int upperBound) {
        super(lowerBound, upperBound);
    }
}

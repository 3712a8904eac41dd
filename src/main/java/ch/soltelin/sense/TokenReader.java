/*
 * Reads whitespace-separated tokens from a TextSource between a ParserCursor's position and upper
 * bound, and advances the cursor past what it consumed. Runs of whitespace between tokens collapse
 * to one space, and reading stops before the first delimiter without consuming it. The quote-aware
 * variant also reads double-quoted tokens with backslash escapes. The class holds no per-call
 * state, so INSTANCE can be shared.
 */
package ch.soltelin.sense;

import java.util.BitSet;
import org.apache.http.message.ParserCursor;

public class TokenReader {
    /**
     * Builds a delimiter set from character codes, for example toBitSet(';', ',').
     */
    public static BitSet toBitSet(int... chars) {
        BitSet bs = new BitSet();
        for (int c : chars) {
            bs.set(c);
        }
        return bs;
    }

    public static boolean isWhitespace(final char c) {
        return (c == ' ') || (c == '\t') || (c == '\r') || (c == '\n');
    }

    public static final TokenReader INSTANCE = new TokenReader();

    public String readTokens(final TextSource textSource, final ParserCursor cursor, final BitSet tokenDelims) {
        StringBuilder dest = new StringBuilder();
        // Set after skipped whitespace so that a separating space is added only between two
        // tokens. For example, "  a  b;c" with ';' as a delimiter gives "a b" and leaves the
        // cursor on ';'.
        boolean previousValid = false;
        while (!cursor.atEnd()) {
            final char current = textSource.charAt(cursor.getPos());
            if (tokenDelims != null && tokenDelims.get(current)) {
                break;
            }
            if (isWhitespace(current)) {
                skipWhitespace(textSource, cursor);
                previousValid = true;
            } else {
                if (previousValid && dest.length() > 0) {
                    dest.append(' ');
                }
                readUnquotedToken(textSource, cursor, tokenDelims, dest);
                previousValid = false;
            }
        }
        return dest.toString();
    }

    public String readTokensWithQuotes(final TextSource textSource, final ParserCursor cursor, final BitSet tokenDelims) {
        StringBuilder dest = new StringBuilder();
        // An unquoted token stops at a quote and previousValid stays false, so ab"cd" yields
        // "abcd" with no space between the parts.
        boolean previousValid = false;
        while (!cursor.atEnd()) {
            final char current = textSource.charAt(cursor.getPos());
            if (tokenDelims != null && tokenDelims.get(current)) {
                break;
            }
            if (isWhitespace(current)) {
                skipWhitespace(textSource, cursor);
                previousValid = true;
            } else if (current == '\"') {
                if (previousValid && dest.length() > 0) {
                    dest.append(' ');
                }
                readQuotedToken(textSource, cursor, dest);
                previousValid = false;
            } else {
                if (previousValid && dest.length() > 0) {
                    dest.append(' ');
                }
                readUnquotedTokenNoQuote(textSource, cursor, tokenDelims, dest);
                previousValid = false;
            }
        }
        return dest.toString();
    }

    public void skipWhitespace(final TextSource textSource, final ParserCursor cursor) {
        int pos = cursor.getPos();
        final int lowerBound = cursor.getPos();
        final int higherBound = cursor.getUpperBound();
        // Stops at the first non-whitespace character or at the upper bound, so the cursor may end
        // at the bound.
        for (int i = lowerBound; i < higherBound; i++) {
            if (!isWhitespace(textSource.charAt(i))) {
                break;
            }
            pos++;
        }
        cursor.updatePos(pos);
    }

    public void readUnquotedToken(final TextSource textSource, final ParserCursor cursor, final BitSet tokenDelims,
                                  final StringBuilder dest) {
        int pos = cursor.getPos();
        final int lowerBound = cursor.getPos();
        final int higherBound = cursor.getUpperBound();
        for (int i = lowerBound; i < higherBound; i++) {
            final char current = textSource.charAt(i);
            if (tokenDelims != null && tokenDelims.get(current)) {
                break;
            }
            if (isWhitespace(current)) {
                break;
            }
            pos++;
            dest.append(current);
        }
        cursor.updatePos(pos);
    }

    public void readUnquotedTokenNoQuote(final TextSource textSource, final ParserCursor cursor,
                                         final BitSet tokenDelims, final StringBuilder dest) {
        int pos = cursor.getPos();
        final int lowerBound = cursor.getPos();
        final int higherBound = cursor.getUpperBound();
        for (int i = lowerBound; i < higherBound; i++) {
            final char current = textSource.charAt(i);
            if (tokenDelims != null && tokenDelims.get(current)) {
                break;
            }
            if (isWhitespace(current)) {
                break;
            }
            // Stopping here lets readTokensWithQuotes pass the quote to readQuotedToken.
            if (current == '\"') {
                break;
            }
            pos++;
            dest.append(current);
        }
        cursor.updatePos(pos);
    }

    public void readQuotedToken(final TextSource textSource, final ParserCursor cursor, final StringBuilder dest) {
        if (cursor.atEnd()) {
            return;
        }
        int pos = cursor.getPos();
        final int lowerBound = cursor.getPos();
        final int higherBound = cursor.getUpperBound();
        char current = textSource.charAt(pos);
        // If the cursor is not on a quote, nothing is read and the cursor does not move.
        if (current != '\"') {
            return;
        }
        pos++;
        boolean escaped = false;
        // A backslash keeps itself unless it escapes a quote or another backslash, and unescaped
        // CR and LF are dropped. For example, "a\"b\c" yields a"b\c. Without a closing quote, the
        // cursor goes to the upper bound.
        for (int i = lowerBound + 1; i < higherBound; i++) {
            current = textSource.charAt(i);
            if (escaped) {
                if (current != '\"' && current != '\\') {
                    dest.append('\\');
                }
                dest.append(current);
                escaped = false;
            } else if (current == '\"') {
                // The closing quote is consumed but not copied.
                pos++;
                break;
            } else if (current == '\\') {
                escaped = true;
            } else if (current != '\r' && current != '\n') {
                dest.append(current);
            }
            pos++;
        }
        cursor.updatePos(pos);
    }
}

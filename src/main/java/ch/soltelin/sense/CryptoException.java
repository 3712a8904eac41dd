/*
 * Unchecked base exception for crypto failures that carries only a message.
 */
package ch.soltelin.sense;

public class CryptoException extends RuntimeException {

    public CryptoException(final String msg) {
        super(msg);
    }

}

/*
 * Argument checks that throw IllegalStateException. checkNotNull appends " is null", so "Key"
 * becomes "Key is null".
 */
package ch.soltelin.sense;

public class Preconditions {

    public static void checkState(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalStateException(errorMessage);
        }
    }

    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new IllegalStateException(errorMessage + " is null");
        }
    }
}

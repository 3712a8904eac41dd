package ch.soltelin.sense;

/**
 * Text that a TokenReader reads by index.
 */
public interface TextSource {

    /**
     * TokenReader calls this only with indexes below the cursor's upper bound.
     */
    char charAt(int index);
}

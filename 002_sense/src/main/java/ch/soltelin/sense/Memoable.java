package ch.soltelin.sense;

/**
 * A digest state that can be copied and restored.
 */
public interface Memoable extends org.bouncycastle.util.Memoable {
}

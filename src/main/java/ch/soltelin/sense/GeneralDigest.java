/*
 * Buffers input into 4-byte words and passes each full word to processBlock while counting every
 * byte fed in. finish pads the data and hands the length and final padding to subclasses.
 * copyState and the copy constructor clone the buffer, offset and count so that a digest can be
 * forked partway through.
 */
package ch.soltelin.sense;

import org.bouncycastle.util.Memoable;

public abstract class GeneralDigest implements ExtendedDigest, Memoable {


    private final byte[] buffer = new byte[4];
    private int bufferOffset;
    private long byteCount;

    protected GeneralDigest() {
        bufferOffset = 0;
    }

    protected GeneralDigest(final GeneralDigest t) {
        copyState(t);
    }

    protected void copyState(final GeneralDigest i) {
        System.arraycopy(i.buffer, 0, buffer, 0, i.buffer.length);
        this.bufferOffset = i.bufferOffset;
        this.byteCount = i.byteCount;
    }

    public void update(final byte in) {
        buffer[bufferOffset++] = in;
        if (bufferOffset == buffer.length) {
            processBlock(buffer, 0);
            bufferOffset = 0;
        }
        byteCount++;
    }

    @Override
    public void update(final byte[] in, final int inOff, final int len) {
        // A negative len is treated as zero, so only byteCount's unchanged value shows such a
        // call.
        int length = Math.max(0, len);
        int i = 0;
        if (bufferOffset != 0) {
            while (i < length) {
                buffer[bufferOffset++] = in[inOff + i++];
                if (bufferOffset == 4) {
                    processBlock(buffer, 0);
                    bufferOffset = 0;
                    break;
                }
            }
        }
        // Whole words are taken straight from the input. For example, with bufferOffset 3 and len
        // 10, one byte completes the buffer (i=1), limit becomes ((10-1)&~3)+1 = 9, words start at
        // inOff+1 and inOff+5, and the last byte is buffered, leaving bufferOffset at 1.
        final int limit = (length - i & ~3) + i;
        for (; i < limit; i += 4) {
            processBlock(in, inOff + i);
        }
        while (i < length) {
            buffer[bufferOffset++] = in[inOff + i++];
        }
        byteCount += length;
    }

    public void finish() {
        // The length is captured before padding, because the single-byte update calls below also
        // increase byteCount.
        final long bitLength = byteCount << 3;
        update((byte) 128);
        // Zero bytes are added until the 0x80 marker ends a full word, then the subclass appends
        // the length and final padding.
        while (bufferOffset != 0) {
            update((byte) 0);
        }
        processLength(bitLength);
        processPadding();
    }

    @Override
    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    @Override
    public int getByteLength() {
        return 64;
    }

    protected abstract void processPadding();

    protected abstract void processLength(long bitLength);

    protected abstract void processBlock(byte[] in, int inOff);
}

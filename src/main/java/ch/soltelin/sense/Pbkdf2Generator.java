/*
 * Derives key bytes from a password, salt and iteration count with HMAC-SHA-256 as the
 * pseudo-random function, following PBKDF2. deriveParameters asks generateBytes for whole blocks,
 * which fills each by computeBlock from the inherited key, iv and rounds fields used as password,
 * salt and count, then trims the result to the requested length. The single prf instance is
 * re-initialised for every HMAC.
 */
package ch.soltelin.sense;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF complying with the PBKDF2 specification.
 *
 */
public class Pbkdf2Generator extends PasswordKeyGenerator {

    private Mac prf = new HMac(new SHA256Digest());

    private void computeBlock(
            byte[] password,
            byte[] salt,
            int iterationCount,
            byte[] blockIndex,
            byte[] outputBlock,
            int outOff) {

        int hLen = prf.getMacSize();
        byte[] tempBuffer = new byte[hLen];

        KeyParameter key = new KeyParameter(password);

        prf.init(key);

        if (salt != null) {
            prf.update(salt, 0, salt.length);
        }

        prf.update(blockIndex, 0, blockIndex.length);

        prf.doFinal(tempBuffer, 0);

        System.arraycopy(tempBuffer, 0, outputBlock, outOff, tempBuffer.length);

        if (iterationCount == 0) {
            throw new IllegalArgumentException("iteration count must be at least 1.");
        }

        // Each further round hashes the previous U and XORs it into the block, so a count of 1
        // leaves just U_1.
        for (int iteration = 1; iteration < iterationCount; iteration++) {
            prf.init(key);
            prf.update(tempBuffer, 0, tempBuffer.length);
            prf.doFinal(tempBuffer, 0);

            for (int index = 0; index != tempBuffer.length; index++) {
                // U_j ⊕ U_{j+1}
                outputBlock[outOff + index] ^= tempBuffer[index];
            }
        }
    }

    private void writeInt(byte[] buf, int i) {
        buf[0] = (byte) (i >>> 24);
        buf[1] = (byte) (i >>> 16);
        buf[2] = (byte) (i >>> 8);
        buf[3] = (byte) (i);
    }

    /**
     * @return  the derived key (dk) bytes, rounded up to whole blocks.
     */
    private byte[] generateBytes(int dkLen) {
        int hLen = prf.getMacSize();

        // Ceiling division: with hLen 32, dkLen 32 gives one block and dkLen 33 gives two, 64
        // bytes.
        int l = (dkLen + hLen - 1) / hLen;    // = ⎡dkLen/hLen⎤     - number of blocks

        byte[] blockIndex = new byte[4];
        byte[] outputBlock = new byte[l * hLen];

        for (int blockNumber = 1; blockNumber <= l; blockNumber++) {

            // Big-endian block number, e.g. block 1 as 00 00 00 01, appended after the salt.
            writeInt(blockIndex, blockNumber);

            computeBlock(key, iv, rounds, blockIndex, outputBlock, (blockNumber - 1) * hLen);
        }

        return outputBlock;
    }

    @Override
    public CipherParameters deriveParameters(int keySize) {
        byte[] dk = generateBytes(keySize / 8);

        // Keeps only the first keySize/8 bytes, e.g. 32 of them for 256 bits.
        return new KeyParameter(dk, 0, keySize / 8);
    }
}

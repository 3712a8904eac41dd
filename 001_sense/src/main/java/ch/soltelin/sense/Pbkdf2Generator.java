package ch.soltelin.sense;

/**
 * PBKDF2 generator based on HMAC-SHA256.
 */
public class Pbkdf2Generator extends PbeParametersGenerator {

	private Mac2 mac = new HMac(new Sha256Digest());

	private void computeBlock(byte[] password, byte[] salt, int iterationCount,
			byte[] dispatch, byte[] output, int outOff) {

		byte[] inbuf = new byte[mac.a()];

		KeyParameter param = new KeyParameter(password);
		
		mac.a(param);
		
		if (salt != null)
		{
			mac.a(salt,0,salt.length);
		}

		mac.a(dispatch, 0, dispatch.length);
		mac.a(inbuf, 0);

		System.arraycopy(inbuf, 0, output, outOff, inbuf.length);

		if (iterationCount == 0) {
			throw new IllegalArgumentException("iteration count must be at least 1.");
		}

		for (int count = 1; count < iterationCount; count++) {
			mac.a(param);
			mac.a(inbuf, 0, inbuf.length);
			mac.a(inbuf, 0);

			for (int j = 0; j != inbuf.length; j++) {
				output[outOff + j] ^= inbuf[j];
			}
		}
	}

	private void writeInt(byte[] buf, int i) {
		buf[0] = (byte) (i >>> 24);
		buf[1] = (byte) (i >>> 16);
		buf[2] = (byte) (i >>> 8);
		buf[3] = (byte) (i >>> 0);
	}

	private byte[] generateBytes(int dkLen) {

		int hLen = mac.a();

		int l = (dkLen + hLen - 1) / hLen;

		int l2 = 4;

		byte[] dispatch = new byte[l2];
		byte[] output = new byte[l * hLen];

		for (int i = 1; i <= l; i++) {
			writeInt(dispatch, i);
			computeBlock(this.a, b, c, dispatch,
					output, (i - 1) * hLen);
		}

		return output;
	}


	@Override
	public CipherParameters a(int keySize) {
		keySize = keySize / 8;
		byte[] dispatch = generateBytes(keySize);
		return new KeyParameter(dispatch, 0, keySize);
	}

}

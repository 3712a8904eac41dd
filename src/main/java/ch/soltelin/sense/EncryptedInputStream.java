package ch.soltelin.sense;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import org.apache.commons.codec.binary.Base64InputStream;

/**
 * EncryptedInputStream is used for decrypting other inputStreams.
 * 
 */
public class EncryptedInputStream extends FilterInputStream {

  private CipherInputStream cis;

  /**
   * Constructor of EncryptedInputStream.
   * 
   * @param in
   *          the underlying InputStream
   * @param key
   *          the encryption key
   * @throws IOException
   *           in case of I/O exception
   * @throws InvalidKeyException
   *           in case of wrong encryption key
   * @throws InvalidAlgorithmParameterException
   */
  public EncryptedInputStream(InputStream in, byte[] key) throws IOException, InvalidKeyException,
      InvalidAlgorithmParameterException {
    super(in);
    
    ElementInputStream eis = new ElementInputStream(in, "EncryptedRequest");
    byte[] iv = Base64Util.decode(eis.getAttribute("iv"));
    // The IV comes from the iv attribute of the EncryptedRequest element. It must be the one the
    // encrypting side produced with this key.
    Cipher cipher = AesUtil.gcmCipher.createDecryptor(key, iv);
    // Ciphertext is Base64 inside the element, so the Base64 decoding runs before the decryption.
    cis = new CipherInputStream(new Base64InputStream(eis), cipher);
  }

  @Override
  public int read() throws IOException {
    ensureOpen();
    return cis.read();
  }

  @Override
  public int read(byte[] b) throws IOException {
    ensureOpen();
    return cis.read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    ensureOpen();
    return cis.read(b, off, len);
  }

  /**
   * Allow reading of data.
   * 
   * @throws IOException
   *           in case the stream has been closed
   */
  private void ensureOpen() throws IOException {
    if (cis == null) {
      throw new IOException("Stream closed");
    }
  }

  @Override
  public long skip(long n) throws IOException {
    if (cis != null) {
      return cis.skip(n);
    }

    return 0;
  }

  @Override
  public int available() throws IOException {
    if (cis != null) {
      return cis.available();
    }

    return 0;
  }

  @Override
  public void close() throws IOException {
    if (cis != null) {
      cis.close();
      // Nulling the stream makes close idempotent. Any later read fails through ensureOpen, while
      // skip and available return 0.
      cis = null;
    }
  }

  @Override
  public boolean markSupported() {
    return false;
  }

}

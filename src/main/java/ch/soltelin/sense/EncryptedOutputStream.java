package ch.soltelin.sense;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import org.apache.commons.codec.binary.Base64OutputStream;

/**
 * EncryptedOutputStream is used for encrypting other outputStreams.
 * 
 */
public class EncryptedOutputStream extends FilterOutputStream {

  private CipherOutputStream cos;
  private final boolean cdata = true;

  /**
   * Constructor of EncryptedOutputStream.
   * 
   * @param out
   *          the underlying OutputStream
   * @param key
   *          the encryption key
   * @throws InvalidKeyException
   *           in case of wrong key
   * @throws IOException
   *           in case of I/O exception
   * @throws InvalidAlgorithmParameterException
   * 
   */
  public EncryptedOutputStream(OutputStream out, byte[] key) throws InvalidKeyException,
      IOException, InvalidAlgorithmParameterException {
    this(out, AesUtil.gcmCipher.createEncryptor(key));
  }
  
  EncryptedOutputStream(OutputStream out, Cipher cipher)
      throws InvalidKeyException, IOException, InvalidAlgorithmParameterException {
    super(out);

    // The cipher generates its own IV. It is written in clear into the element so the reader can
    // build the matching decrypt cipher.
    byte[] iv = cipher.getIV();

    StringBuilder prefix = new StringBuilder();
    prefix.append("<![CDATA[");
    prefix.append("<EncryptedRequest iv=\"");
    prefix.append(Base64Util.encode(iv));
    prefix.append("\">");

    
    byte[] prefixBytes = prefix.toString().getBytes();

    StringBuilder suffix = new StringBuilder();
    suffix.append("</EncryptedRequest>");
    suffix.append("]]>");
    
    byte[] suffixBytes = suffix.toString().getBytes();

    PrefixSuffixOutputStream psos = new PrefixSuffixOutputStream(out, prefixBytes, suffixBytes);
    
    /*
     * Note: encrypted bytes are piped through an additional Base64 stream.
     */
    this.cos = new CipherOutputStream(new Base64OutputStream(psos, true, -1, null), cipher);
  }

  @Override
  public void write(int b) throws IOException {
    ensureOpen();
    cos.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    ensureOpen();
    cos.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    ensureOpen();
    cos.write(b, off, len);
  }

  /**
   * Allow writing operations.
   * 
   * @throws IOException in case the stream has been closed
   */
  private void ensureOpen() throws IOException {
    if (cos == null) {
      throw new IOException("Stream closed");
    }
  }

  @Override
  public void close() throws IOException {
    if (cos != null) {
      cos.close();
      // A second close does nothing. Writes after close throw.
      cos = null;
    }
  }
}

/*
 * Offers two ways to use one pair of streams: raw stream access, or typed argument reads and
 * writes that go through an XmlTransport created lazily over those streams. transfer must be
 * called first, since the XML module is built from whatever streams are held at its first use.
 * Once any typed method has run, the object stays in XML mode for good, and getInputStream and
 * getOutputStream throw from then on. close affects only the XML module.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.io.output.NullOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

@Deprecated
public class DelegatingStreamTransport implements StreamTransportModule {

	/**
	 * Set only by transfer and null until then; in stream mode they are handed out unchanged.
	 */
	private InputStream is = null;
	private OutputStream os = null;
	/**
	 * Null means stream mode; once getOrCreateXmlModule sets it, nothing resets it.
	 */
	@Deprecated
	private XmlTransport xmlModule = null;

	public DelegatingStreamTransport() {
		super();
	}

	/**
	 * Swaps a null input for an empty stream, so reads see end of stream at once, and a null
	 * output for a discarding stream. It only stores the streams, so an XML module created earlier
	 * keeps the streams it was built with.
	 */
	@Override
	@Deprecated
	public void transfer(InputStream is, OutputStream os) throws IOException {
		if (is != null) {
			this.is = is;
		} else {
			this.is = new NullInputStream(0L);
		}
		if (os != null) {
			this.os = os;
		} else {
			this.os = new NullOutputStream();
		}
	}

	/**
	 * Closes only the XML module, if one was created; the raw streams are left open for their
	 * owner.
	 */
	@Override
	@Deprecated
	public void close() throws IOException {
		if (xmlModule != null) {
			xmlModule.close();
		}
	}

	/**
	 * Fails once a typed method has built the XML module over the same stream, which keeps raw and
	 * XML reads from interleaving.
	 */
	@Override
	@Deprecated
	public InputStream getInputStream() throws IOException {
		if (xmlModule != null) {
			throw new IOException("Cannot use streams when in XML mode");
		}
		return is;
	}

	@Override
	@Deprecated
	public OutputStream getOutputStream() throws IOException {
		if (xmlModule != null) {
			throw new IOException("Cannot use streams when in XML mode");
		}
		return os;
	}

	/**
	 * This and every typed read or write method below delegate to the lazily created XML module;
	 * the first such call fixes which streams it uses.
	 */
	@Override
	@Deprecated
	public String getArgument() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getArgument();
	}

	@Override
	@Deprecated
	public byte[] getBase64() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getBase64();
	}

	@Override
	@Deprecated
	public boolean getBooleanArgument() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getBooleanArgument();
	}

	@Override
	@Deprecated
	public double getDoubleArgument() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getDoubleArgument();
	}

	@Override
	@Deprecated
	public float getFloatArgument() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getFloatArgument();
	}

	@Override
	@Deprecated
	public int getIntArgument() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getIntArgument();
	}

	@Override
	@Deprecated
	public long getLongArgument() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getLongArgument();
	}

	@Override
	@Deprecated
	public Date getDateArgument() {
		return getOrCreateXmlModule().getDateArgument();
	}

	@Override
	@Deprecated
	public String[] getStringArray() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getStringArray();
	}

	@Override
	@Deprecated
	public char[] getCharArray() {
		TransportModule xmlModule = getOrCreateXmlModule();
		return xmlModule.getCharArray();
	}

	@Override
	@Deprecated
	public List<String> getStringList() {
		return getOrCreateXmlModule().getStringList();
	}

	@Override
	@Deprecated
	public void writeCDataArgument(Object value) {
		getOrCreateXmlModule().writeCDataArgument(value);
	}

	@Override
	@Deprecated
	public void writeList(List<? extends Object> l) {
		TransportModule xmlModule = getOrCreateXmlModule();
		xmlModule.writeList(l);
	}

	@Override
	@Deprecated
	public void writeCharArray(char[] result) {
		TransportModule xmlModule = getOrCreateXmlModule();
		xmlModule.writeCharArray(result);
	}

	@Override
	@Deprecated
	public void writeArray(Object[] result) {
		TransportModule xmlModule = getOrCreateXmlModule();
		xmlModule.writeArray(result);
	}

	@Override
	@Deprecated
	public void writeBase64(byte[] ret, int lengthBytes) {
		TransportModule xmlModule = getOrCreateXmlModule();
		xmlModule.writeBase64(ret, lengthBytes);
	}

	@Override
	@Deprecated
	public void writeBase64(InputStream ret, int lengthBytes) {
		TransportModule xmlModule = getOrCreateXmlModule();
		xmlModule.writeBase64(ret, lengthBytes);
	}

	@Override
	@Deprecated
	public void writeDate(Date date) {
		TransportModule xmlModule = getOrCreateXmlModule();
		xmlModule.writeDate(date);
	}

	@Override
	@Deprecated
	public void writeBase64(File ret, int lengthBytes) {
		TransportModule xmlModule = getOrCreateXmlModule();
		xmlModule.writeBase64(ret, lengthBytes);
	}

	@Override
	@Deprecated
	public void streamData(InputStream fis, int totalLengthBytes) {
		TransportModule xmlModule = getOrCreateXmlModule();
		xmlModule.streamData(fis, totalLengthBytes);
	}

	@Override
	@Deprecated
	public void writeCharsArgument(String value) {
		getOrCreateXmlModule().writeCharsArgument(value);
	}

	@Override
	@Deprecated
	public void writeCharsArgument(Object value) {
		getOrCreateXmlModule().writeCharsArgument(value);
	}

	@Override
	@Deprecated
	public void sendException(String exceptionName, String exceptionMessage) {
		getOrCreateXmlModule().sendException(exceptionName, exceptionMessage);
	}

	/**
	 * Builds the XmlTransport from is and os as they stand at the first call, so without an
	 * earlier transfer it gets null streams. The constructor's IOException is rethrown unchecked
	 * because the typed methods declare no checked exceptions.
	 */
	@Deprecated
	private TransportModule getOrCreateXmlModule() {
		if (xmlModule == null) {
			try {
				xmlModule = new XmlTransport(is, os);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return xmlModule;
	}
}

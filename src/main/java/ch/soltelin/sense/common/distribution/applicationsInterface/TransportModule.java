/*
 * Deprecated extension of SenseConnection with typed getters for incoming arguments and typed
 * writers for outgoing values. Binary data goes out either as Base64 text or as a chunked stream,
 * and a failure is reported to the other side as an exception type and message.
 */
package ch.soltelin.sense.common.distribution.applicationsInterface;

import ch.soltelin.sense.sdk.SenseConnection;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

@Deprecated
public interface TransportModule extends SenseConnection {
	@Deprecated
	public Date getDateArgument();
	@Deprecated
	public String[] getStringArray();
	@Deprecated
	public char[] getCharArray();
	@Deprecated
	public List<String> getStringList();
	
	@Deprecated
	public String getArgument();
	@Deprecated
	public int getIntArgument();
	@Deprecated
	public long getLongArgument();
	@Deprecated
	public float getFloatArgument();
	@Deprecated
	public double getDoubleArgument();
	@Deprecated
	public boolean getBooleanArgument();
	@Deprecated
	public byte[] getBase64();
	
	@Deprecated
	public void writeArray(Object[] obj);
	@Deprecated
	public void writeList(List<? extends Object> list);
	@Deprecated
	public void writeCDataArgument(Object obj);
	@Deprecated
	public void writeCharArray(char[] obj);
	@Deprecated
	public void writeDate(Date date);
	
	/**
	 * Overload choice happens at compile time: a String argument binds to the String version, any
	 * other static type to the Object version.
	 */
	@Deprecated
	public void writeCharsArgument(Object obj);
	@Deprecated
	public void writeCharsArgument(String obj);
	
	/**
	 * These three overloads take the same line length with data drawn from a file, a byte array or
	 * an open stream.
	 */
	@Deprecated
	public void writeBase64(File file, int lineLength);
	@Deprecated
	public void writeBase64(byte[] bytes, int lineLength);
	@Deprecated
	public void writeBase64(InputStream stream, int lineLength);

	@Deprecated
	public void streamData(InputStream stream, int chunkSize);
	
	@Deprecated
	public void sendException(String type, String message);
}

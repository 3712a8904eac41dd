/*
 * Writes call arguments as XML elements through a pull-parser serializer and reads them back from
 * an input stream with a pull parser, one element per argument. Plain values become arg, string
 * lists arglist, binary data argbase64 split into Base64 fragments, and remote errors exception.
 * The input is wrapped in an xmlroot element so a series of top-level argument elements parses as
 * one document. Readers must be called in the order the writer wrote: each expects the parser on
 * its element's start tag and leaves it on the event after its end tag. close writes noarg when
 * nothing was written.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * An implementation of {@link TransportModule} that uses XML.
 */
@Deprecated
public class XmlTransport implements TransportModule, Closeable {
	private final Logger logger = LoggerFactory.getLogger(XmlTransport.class);

	/**
	 * This InputStream "wraps" an given Stream. It adds the 'xmlroot' tags.
	 */
	static final class XmlRootWrapperStream extends SequenceInputStream {
		/**
		 * 
		 * @param xmlInput If NULL, an empty InputStream will be used.
		 */
		public XmlRootWrapperStream( InputStream xmlInput ) {

			// Supplies the three parts to SequenceInputStream in order: the opening root tag, the
			// caller's input, then the closing root tag, each read to its end before the next
			// starts.
			super( new Enumeration() {

				final InputStream streams[] = new InputStream[] {
						new ByteArrayInputStream( "<xmlroot>".getBytes() ),
						xmlInput == null ? new NullInputStream( 0L ) : xmlInput,
						new ByteArrayInputStream( "</xmlroot>".getBytes() )
				};
				int index = 0;

				@Override
				public boolean hasMoreElements()
				{
					return this.index < this.streams.length;
				}

				public InputStream nextStream()
				{
					if( this.hasMoreElements() )
					{
						// Post-increment hands out the current part and advances, so after the
						// third call hasMoreElements is false and a further call throws.
						return this.streams[ this.index++ ];
					}
					else
					{
						throw new NoSuchElementException();
					}
				}

				@Override
				public Object nextElement()
				{
					return this.nextStream();
				}

			} );
		}

	}

	private final InputStream xmlInput;
	private final CountingOutputStream xmlOutput;
	private XmlSerializer _serializer;
	private XmlPullParser _parser;

	/**
	 * Shared by all instances; SimpleDateFormat is not thread-safe, so every format and parse here
	 * locks on it.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	static {
		// GMT+0 makes dates written and parsed here independent of the JVM default zone, so an
		// instant shows as its UTC wall time.
		TimeZone tz = TimeZone.getTimeZone( "GMT+0" );
		dateFormat.setTimeZone( tz );
	}

	public XmlTransport( InputStream xmlInput, OutputStream xmlOutput ) throws IOException {
		// A null input reads as an empty body and a null output discards everything, so neither
		// direction needs a null check later.
		if( xmlInput != null ) {
			this.xmlInput = new XmlRootWrapperStream( xmlInput );
		} else {
			this.xmlInput = new XmlRootWrapperStream( new NullInputStream( 0L ) );
		}
		if( xmlOutput != null ) {
			this.xmlOutput = new CountingOutputStream( xmlOutput );
		} else {
			this.xmlOutput = new CountingOutputStream( new NullOutputStream() );
		}
		try {
			_parser = XmlPullParserFactory.newInstance().newPullParser();
			_parser.setInput( this.xmlInput, "UTF-8" );
			// Requires a document start, then the xmlroot start tag that the wrapper supplies,
			// then steps once more so the parser sits on the first event inside the root.
			_parser.require( XmlPullParser.START_DOCUMENT, null, null );
			_parser.next();
			_parser.require( XmlPullParser.START_TAG, null, "xmlroot" );
			// Now go to first argument
			_parser.next();

			_serializer = XmlPullParserFactory.newInstance().newSerializer();
			_serializer.setOutput( this.xmlOutput, "UTF-8" );
		}
		catch (XmlPullParserException e) {
			throw new IOException( e );
		}
	}

	@Override
	@Deprecated
	public void writeCDataArgument( Object arg ) {
		writeCharsArgument( arg );
	}

	@Override
	public void writeCharsArgument( String arg ) {
		try
		{
			_serializer.startTag( null, "arg" );
			// A null value leaves the arg element empty, which getArgument reads back as null.
			if( arg != null )
			{
				_serializer.text( arg );
			}
			_serializer.endTag( null, "arg" );
		}
		catch (IOException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	@Deprecated
	public void writeCharsArgument( Object arg ) {
		writeCharsArgument( arg != null ? arg.toString() : null );
	}
	
	// yyyy-MM-dd HH:mm:ss
	@Override
	public void writeDate( Date arg ) {
		// Null writes an empty arg, matching getDateArgument, which returns null for it.
		if( arg != null )
		{
			synchronized( dateFormat )
			{
				writeCharsArgument( XmlTransport.dateFormat.format( arg ) );
			}
		}
		else
		{
			writeCharsArgument( null );
		}
	}
	
	@Override
	public void writeCharArray( char[] argArray ) {
		try
		{
			_serializer.startTag( null, "arg" );
			if( argArray != null )
			{
				_serializer.text( argArray, 0, argArray.length );
			}
			_serializer.endTag( null, "arg" );
		}
		catch (IOException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	public void writeArray( Object[] argArray ) {
		try
		{
			_serializer.startTag( null, "arglist" );
			// The size attribute tells getStringArray how many arg elements follow; each element
			// goes through toString, so nulls stay empty arg elements.
			_serializer.attribute( null, "size", String.valueOf( argArray.length ) );
			for(int i=0;i<argArray.length;++i) {
				writeCharsArgument( argArray[ i ] );
			}
			_serializer.endTag( null, "arglist" );
		}
		catch (IOException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	public void writeList( List<? extends Object> argArray ) {
		if( argArray != null )
		{
			writeArray( argArray.toArray() );
		}
		else
		{
			writeArray( EMPTY_OBJECT_ARRAY );
		}
	}

	@Override
	public void writeBase64( InputStream argStream, int arraySize ) {
		try
		{
			// Reads the whole stream into memory before fragmenting, so its size is known for the
			// size attribute.
			writeBase64(IOUtils.toByteArray( argStream ),arraySize);
		}
		catch (IOException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	public void writeBase64( File argStream, int arraySize ) {
		FileInputStream in = null;
		try
		{
			in = new FileInputStream( argStream );
			// The file length is cast to int, and the stream is closed in finally whether or not
			// writing succeeds.
			writeBase64Fragments( in,(int)argStream.length(), arraySize );
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException( e );
		}
		finally
		{
			IOUtils.closeQuietly( in );
		}
	}

	@Override
	public void writeBase64( byte[] argArray, int arraySize ) {
		writeBase64Fragments(new ByteArrayInputStream( argArray ),argArray.length, arraySize );
	}

	@Override
	public void streamData( InputStream argStream, int size ) {
		// Uses fixed 4096-byte fragments; size is the byte count announced and read.
		writeBase64Fragments( argStream, size, 4096 );
	}

	private void writeBase64Fragments(InputStream s, int length,	int fragmentSize) {
		try
		{
			_serializer.startTag( null, "argbase64" );
			_serializer.attribute( null, "size", String.valueOf( length ) );
			// size is the raw byte count, not the Base64 length. Example: 10000 bytes with
			// fragments of 4096 gives ceil(2.44) = 3 fragments of 4096, 4096 and 1808 bytes.
			final int nfragments = (int)Math.ceil( (double)length / fragmentSize );
			_serializer.attribute( null, "nfragments", String.valueOf( nfragments ) );

			byte[] buffer = new byte[fragmentSize];
			int read;
			int remaining = length;
			// Each pass asks for at most the bytes still announced, so no more than length bytes
			// are consumed; the loop also stops when the stream yields nothing, and then fewer arg
			// elements are written than nfragments says.
			while( remaining > 0 && ( read = IOUtils.read( s, buffer, 0, Math.min( fragmentSize, remaining ) ) ) > 0) {
				remaining -= read;
				// Copies just the bytes read, so a short last fragment is not padded with stale
				// buffer data.
				byte b[] = ArrayUtils.subarray( buffer, 0, read );
				_serializer.startTag( null, "arg" );
				// Each fragment is Base64-encoded on its own with its own padding, which lets
				// getBase64 decode the fragments one by one and concatenate them.
				_serializer.text( Base64Util.encode( b ) );
				_serializer.endTag( null, "arg" );
			}

			_serializer.endTag( null, "argbase64" );
		} catch( IOException ex ) {
			throw new RuntimeException( ex );
		}
	}

	@Override
	public String getArgument() {
		try
		{
			// An exception element sent by the peer turns into an error here instead of a parse
			// mismatch.
			checkForException();			
			String ret;
			try
			{
				_parser.require( XmlPullParser.START_TAG, null, "arg" );
				_parser.next();

				// An end tag straight after the start tag means an empty element, the form
				// writeCharsArgument produces for null.
				if( _parser.getEventType() == XmlPullParser.END_TAG )
				{
					ret = null;
				}
				else
				{
					_parser.require( XmlPullParser.TEXT, null, null );
					ret = _parser.getText();
					_parser.next();
				}
				// Steps past the end tag so the parser rests on the next argument's start tag for
				// the following read.
				_parser.require( XmlPullParser.END_TAG, null, "arg" );
				_parser.next();
			}
			catch (XmlPullParserException ex)
			{
				// Rethrows with the text or tag name the parser stopped at, to show where the
				// stream left the expected shape.
				logger.error( "Error reading XML argument", ex );
				if( _parser.getEventType() == XmlPullParser.TEXT )
				{
					throw new XmlPullParserException("Exception occurs while reading argument at text */"
								+ _parser.getText() +"/*. Exception :" + ex);
				}
				else if (_parser.getEventType() == XmlPullParser.START_TAG)
				{
					throw new XmlPullParserException("Exception occurs while reading argument at local name */"
								+ _parser.getName() +"/*. Exception :" + ex);
				}
				else
				{
					throw new XmlPullParserException("Exception occurs while reading argument at unknown type. Exception :" + ex);
				}
			}
			return ret;
		}
		catch( XmlPullParserException ex2 ) {
			throw new RuntimeException( ex2 );
		}catch( IOException ex3 ) {
			throw new RuntimeException( ex3 );
		}
	}

	@Override
	public char[] getCharArray() {
		try
		{
			checkForException();
			char ret[];
			try
			{
			_parser.require( XmlPullParser.START_TAG, null, "arg");
			_parser.next();
			if( _parser.getEventType() == XmlPullParser.END_TAG )
			{
				// Unlike getArgument, this empty-element path returns at once, having already
				// stepped past the end tag.
				_parser.next();
				return null;
			}
			_parser.require( XmlPullParser.TEXT, null, null);

			// getTextCharacters fills start and length into the holder and may return the parser's
			// own buffer, so the range is copied before next() reuses it.
			int[] startAndLength = new int[ 2 ];
			ret = Arrays.copyOfRange( _parser.getTextCharacters( startAndLength ),
					startAndLength[ 0 ], startAndLength[ 0 ] + startAndLength[ 1 ] );
			_parser.next();
			_parser.require( XmlPullParser.END_TAG, null, "arg" );
			_parser.next();
			}
			catch (XmlPullParserException ex)
			{
				logger.error( "Error reading XML argument", ex );
				if( _parser.getEventType() == XmlPullParser.TEXT )
				{
					throw new XmlPullParserException("Exception occurs while reading argument at text */"
								+ _parser.getText() +"/*. Exception :" + ex);
				}
				else if (_parser.getEventType() == XmlPullParser.START_TAG)
				{
					throw new XmlPullParserException("Exception occurs while reading argument at local name */"
								+ _parser.getName() +"/*. Exception :" + ex);
				}
				else
				{
					throw new XmlPullParserException("Exception occurs while reading argument at unknown type. Exception :" + ex);
				}
			}
			return ret;
		}
		catch( XmlPullParserException ex2 ) {
			throw new RuntimeException( ex2 );
		}catch( IOException ex3 ) {
			throw new RuntimeException( ex3 );
		}
	}

	@Override
	public boolean getBooleanArgument() {
		// Null or any text other than true, ignoring case, yields false rather than an error.
		return Boolean.parseBoolean( getArgument() );
	}

	@Override
	public double getDoubleArgument() {
		try
		{
			return Double.parseDouble( getArgument() );
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	public float getFloatArgument() {
		try
		{
			return Float.parseFloat( getArgument() );
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	public int getIntArgument() {
		try
		{
			// A missing value (null) makes parseInt throw NumberFormatException, which becomes a
			// RuntimeException like any other malformed number.
			return Integer.parseInt( getArgument() );
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	public long getLongArgument() {
		try
		{
			return Long.parseLong( getArgument() );
		}
		catch (NumberFormatException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	public Date getDateArgument() {
		try
		{
			try
			{
				String argument = this.getArgument();
				// An empty arg element reads as a null date, mirroring writeDate.
				if( argument == null )
				{
					return null;
				}
				synchronized( dateFormat )
				{
					return dateFormat.parse( argument );
				}
			}
			catch (ParseException e)
			{
				// Parse failures report the expected pattern and surface as a RuntimeException
				// like the other readers.
				throw new XmlPullParserException(
							"Invalid osmosys date: " + e.getMessage() +
							" Date must format must be: " + dateFormat.toPattern() );
			}
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException( e );
		}
	}

	@Override
	public String[] getStringArray() {
		try
		{
			checkForException();			
			_parser.require( XmlPullParser.START_TAG, null, "arglist" );
			// The count comes from the size attribute, so exactly that many arg elements are read,
			// each possibly null; the closing arglist tag must follow right after.
			final int nbArgs = Integer.parseInt( _parser.getAttributeValue( null, "size" ) );
			final Integer deliveredSize = Integer.valueOf(nbArgs);
			_parser.next();
			String[] ret = new String[ nbArgs ];
			for( int i=0; i<nbArgs; ++i) {
				ret[ i ] = getArgument();
			}
			_parser.require( XmlPullParser.END_TAG, null, "arglist" );
			_parser.next();
			return ret;
		} catch( XmlPullParserException e )
		{
			logger.error( "getStringArray failed", e );
			throw new RuntimeException( e );
		}catch( IOException ex2 ) {
			throw new RuntimeException( ex2 );
		}
	}

	@Override
	public List<String> getStringList() {
		String[] a = getStringArray();
		List<String> stringList = new LinkedList<String>();
		for( int i=0; i<a.length; ++i ) {
			stringList.add( a[ i ] );
		}
		return stringList;
	}

	@Override
	public byte[] getBase64() {
		try
		{
			// Runs the same exception-element check as checkForException, with its own log
			// message.
			if( this._parser.getEventType() == XmlPullParser.START_TAG)
			{
				if( this._parser.getName().equals("exception") )
				{
					String sender = this._parser.getAttributeValue( null, "sender" );
					String type = this._parser.getAttributeValue( null, "type" );
					String msgX = this._parser.getAttributeValue( null, "message" );
					throw new XmlPullParserException( type + " Exception received from : " + sender + " : " + msgX );
				}
			}
		}catch( XmlPullParserException e )
		{
			logger.error( "checkForException failed", e );
			throw new RuntimeException( e );
		}
		try
		{
			_parser.require( XmlPullParser.START_TAG, null, "argbase64");
			final int base64Length = Integer.parseInt( _parser.getAttributeValue( null, "size" ) );
			final int nfragments = Integer.parseInt( _parser.getAttributeValue( null, "nfragments" ) );
			_parser.next();
			// The buffer starts at the announced byte count, which writeBase64Fragments set to the
			// raw data length.
			GrowableByteBuffer retB64 = new GrowableByteBuffer( base64Length );
			for( int i=0; i<nfragments; ++i) {					
				// Decoding each fragment on its own works because the writer encoded each
				// separately, so every fragment ends on its own padding.
				byte[] b64s = Base64Util.decode( getArgument() );
				retB64.write( b64s, 0, b64s.length );
			}
			_parser.require( XmlPullParser.END_TAG, null, "argbase64");
			_parser.next();
			return retB64.toByteArray();
		}catch( XmlPullParserException ex2 ) {
			logger.error( "getBase64 failed", ex2 );
			throw new RuntimeException( ex2 );
		}catch( IOException ex3 ) {
			throw new RuntimeException( ex3 );
		}
	}
	
	/**
	 * 	 Exception structure
	 * 	 <exception sender="" type="" message=""/>
	 *	 Attributes are :
	 *	 			  sender : The sender of exception
	 *	 			  type : The type of exception
	 *	 			  message : exception message if any
	 */
	@Override
	@Deprecated
	public void sendException(String type, String message) {
		try {
			// The sender is always ServerService; the null checks leave out the type or message
			// attribute when absent, and the receiving checkForException then prints them as null.
			Object[] args = new Object[]{ "ServerService", type, message };
			_serializer.startTag( null, "exception" );
			if( args[ 0 ] != null ) {
				_serializer.attribute( null , "sender", (String)args[ 0 ] );
			}
			if( args[ 1 ] != null ) {
				_serializer.attribute( null , "type", (String)args[ 1 ] );
			}
			if( args[ 2 ] != null ) {
				_serializer.attribute( null , "message", (String)args[ 2 ] );
			}
			_serializer.endTag( null, "exception" );
		}
		catch (IOException e)
		{
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Only inspects the current event, so it catches an exception element only where the reader
	 * expects its next argument; the thrown message combines type, sender and message.
	 */
	private void checkForException() throws XmlPullParserException {
		if( this._parser.getEventType() == XmlPullParser.START_TAG ) {
			if( this._parser.getName().equals("exception") )
			{
				String sender = this._parser.getAttributeValue( null, "sender" );
				String type = this._parser.getAttributeValue( null, "type" );
				String msgX = this._parser.getAttributeValue( null, "message" );
				throw new XmlPullParserException( type + " Exception received from : " + sender + " : " + msgX );
			}
		}
	}
	
	@Override
	public void close() throws IOException {
		Long processedBytes = xmlOutput != null ? xmlOutput.getByteCount() : null;
		
		try
		{
			if( _serializer != null ) {
				// Flushing first makes the byte count reflect everything serialized so far.
				_serializer.flush();
				
				// If the protocol didn't require to write any arguments, this means that
				// the written document is empty
				if( xmlOutput.getCount() == 0 ) {
					// treat this as the 'noarg' special-case
					_serializer.startTag( null, "noarg" );
					_serializer.endTag( null, "noarg" );
				}
				
				// The second flush pushes the noarg element out; the document is not ended and the
				// underlying streams are not closed here.
				_serializer.flush();
			}
		}
		catch( IOException ex ) {
			// Write errors here are logged, not thrown.
			logger.warn( "Error closing XML stream writer", ex );
		}
	}

	/**
	 * Shared empty array for writeList's null case, yielding an arglist of size 0.
	 */
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[] { };

	@Override
	public InputStream getInputStream() throws IOException {
		// Stream access always fails, so callers must use the typed read and write methods.
		throw new UnsupportedOperationException( "Access to the streams is disabled on this implementation" );
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException( "Access to the streams is disabled on this implementation" );
	}
}

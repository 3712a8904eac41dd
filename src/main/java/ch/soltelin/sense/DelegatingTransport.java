/*
 * Carries call arguments as XML over a pair of raw streams, while still allowing the raw streams
 * to be used directly until the first argument call. transfer stores the streams, and the stream
 * getters hand them out. The first read or write of an argument lazily builds an XmlTransport on
 * those same streams, and from then on the stream getters throw. XmlTransport reads with a pull
 * parser over the input wrapped in an xmlroot element, and writes arg, arglist, argbase64 and
 * exception elements with a serializer. Each getter consumes exactly one element in order, so
 * reads must follow the order in which the peer wrote its values.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
 * The Class DelegatingTransport.
 */
@Deprecated
public class DelegatingTransport implements StreamTransportModule {

	/** The input stream. */
	private InputStream inputStream = null;
	
	/** The output stream. */
	private OutputStream outputStream = null;
	
	/** The XML transport, created lazily on first argument access. */
	@Deprecated
	private XmlTransport transport = null;
	
	/**
	 * Instantiates a new delegating transport.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public DelegatingTransport() throws IOException {
	}
	
	/**
	 * A null stream is replaced by an empty one, so later code never sees null. Only calls made
	 * before the first argument access matter, because the XmlTransport keeps the streams it was
	 * built with.
	 */
	@Override
	@Deprecated
	public void transfer(InputStream inputStream, OutputStream outputStream)
			throws IOException {
		if (inputStream != null) {
			this.inputStream = inputStream;
		} else {
			this.inputStream = new NullInputStream(0);
		}
		if (outputStream != null) {
			this.outputStream = outputStream;
		} else {
			this.outputStream = new NullOutputStream();
		}
	}
	
	/**
	 * Closes only when XML mode was entered. The raw streams given to transfer are never closed
	 * here.
	 */
	@Override
	@Deprecated
	public void close() throws IOException {
		if (transport != null) {
			transport.close();
		}
	}

	/**
	 * Once the XML transport exists, its parser owns the input, so direct reads would interleave
	 * with parsing and are refused.
	 */
	@Override
	@Deprecated
	public InputStream getInputStream() throws IOException {
		if (transport != null) {
			throw new IOException("Cannot use streams when in XML mode");
		}
		return inputStream;
	}

	/**
	 * Refused for the same reason as getInputStream, since the serializer writes to this output.
	 */
	@Override
	@Deprecated
	public OutputStream getOutputStream() throws IOException {
		if (transport != null) {
			throw new IOException("Cannot use streams when in XML mode");
		}
		return outputStream;
	}


	/**
	 * Gets the transport module.
	 *
	 * @return the transport module
	 */
	@Deprecated
	private TransportModule getTransport() {
		// This is the single point where XML mode begins, and any read or write call below
		// triggers it. Construction already pulls the first event past the xmlroot start tag from
		// the input, so even a first write may block on reading. A setup failure is rethrown
		// unchecked because these argument methods declare no checked exceptions.
		if (transport == null) {
			try {
				transport = new XmlTransport(inputStream, outputStream);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return transport;
	}
	
	/**
	 * Every method from here down forwards unchanged to the lazily created XmlTransport.
	 */
	@Override
	@Deprecated
	public String getArgument() {
		return getTransport().getArgument();
	}

	@Override
	@Deprecated
	public byte[] getBase64() {
		return getTransport().getBase64();
	}

	@Override
	@Deprecated
	public boolean getBooleanArgument() {
		return getTransport().getBooleanArgument();
	}

	@Override
	@Deprecated
	public double getDoubleArgument() {
		return getTransport().getDoubleArgument();
	}

	@Override
	@Deprecated
	public float getFloatArgument() {
		return getTransport().getFloatArgument();
	}

	@Override
	@Deprecated
	public int getIntArgument() {
		return getTransport().getIntArgument();
	}

	@Override
	@Deprecated
	public long getLongArgument() {
		return getTransport().getLongArgument();
	}

	@Override
	@Deprecated
	public Date getDateArgument() {
		return getTransport().getDateArgument();
	}

	@Override
	@Deprecated
	public String[] getStringArray() {
		return getTransport().getStringArray();
	}

	@Override
	@Deprecated
	public char[] getCharArray() {
		return getTransport().getCharArray();
	}

	@Override
	@Deprecated
	public List<String> getStringList() {
		return getTransport().getStringList();
	}

	@Override
	@Deprecated
	public void writeCDataArgument(Object argument) {
		getTransport().writeCDataArgument(argument);
	}

	@Override
	@Deprecated
	public void writeList(List<?> argument) {
		getTransport().writeList(argument);
	}

	@Override
	@Deprecated
	public void writeCharArray(char[] argument) {
		getTransport().writeCharArray(argument);
	}

	@Override
	@Deprecated
	public void writeArray(Object[] argument) {
		getTransport().writeArray(argument);
	}

	@Override
	@Deprecated
	public void writeBase64(byte[] argument, int fragmentSize) {
		getTransport().writeBase64(argument, fragmentSize);
	}

	@Override
	@Deprecated
	public void writeBase64(InputStream argument, int fragmentSize) {
		getTransport().writeBase64(argument, fragmentSize);
	}

	@Override
	@Deprecated
	public void writeDate(Date argument) {
		getTransport().writeDate(argument);
	}

	@Override
	@Deprecated
	public void writeBase64(File file, int fragmentSize) {
		getTransport().writeBase64(file, fragmentSize);
	}

	/**
	 * Sends the data as base64 in fragments of 4096 bytes; see writeBase64Fragments.
	 */
	@Override
	@Deprecated
	public void streamData(InputStream source, int totalBytes) {
		getTransport().streamData(source, totalBytes);
	}
	
	@Override
	@Deprecated
	public void writeCharsArgument(String argument) {
		getTransport().writeCharsArgument(argument);
	}

	@Override
	@Deprecated
	public void writeCharsArgument(Object argument) {
		getTransport().writeCharsArgument(argument);
	}

	@Override
	@Deprecated
	public void sendException(String sender, String message) {
		getTransport().sendException(sender, message);
	}
	
	/**
	 * The Class XmlTransport.
	 */
	static final class XmlTransport implements TransportModule, Closeable {

	    /** The logger. */
    	private final Logger logger = LoggerFactory.getLogger(XmlTransport.class);
    	
    	/**
    	 * Input stream that wraps its content in an xmlroot element.
    	 */
    	static final class XmlRootInputStream extends SequenceInputStream {
    		/**
    		 * Instantiates a new xml root input stream.
    		 *
    		 * @param input the input
    		 */
    		public XmlRootInputStream(final InputStream input) {
    			// Enumerates three streams in order: an opening xmlroot tag, the caller's input,
    			// and a closing tag. The concatenation is a single well-formed document even when
    			// the input holds several top-level elements, and empty input becomes an empty
    			// xmlroot.
    			super(new Enumeration<InputStream>() {
					
    				private final InputStream[] streams = {
    					new ByteArrayInputStream("<xmlroot>".getBytes()),
    					(input == null) ? new NullInputStream(0) : input,
    					new ByteArrayInputStream("</xmlroot>".getBytes())
    				};
    				
    				// Index of the next stream to hand out, advanced only by nextStream.
    				private int i = 0;
    				
					@Override
					public boolean hasMoreElements() {
						return i < streams.length;
					}

					/**
					 * Next stream.
					 *
					 * @return the input stream
					 */
					public InputStream nextStream() {
						// Yields each of the three streams once; asking again after the last one
						// throws.
						if (hasMoreElements()) {
							return streams[i++];
						}
						throw new NoSuchElementException();
					}
					
					@Override
					public InputStream nextElement() {
						return nextStream();
					}

    			});
			}
    	}
    	
    	
    	/** The input. */
    	private final InputStream input;
    	
    	/** The output. */
    	private final CountingOutputStream output;
    	
    	/** The serializer. */
    	private XmlSerializer serializer;
    	
    	/** The parser. */
    	private XmlPullParser parser;
		
    	/** The Constant dateFormat. */
		public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		static {
			// Dates are formatted and parsed in GMT, regardless of the device time zone; for
			// example, epoch zero is always "1970-01-01 00:00:00".
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		}
    	
		/**
		 * Instantiates a new xml transport.
		 *
		 * @param inputStream the input stream
		 * @param outputStream the output stream
		 * @throws IOException Signals that an I/O exception has occurred.
		 */
		public XmlTransport(InputStream inputStream, OutputStream outputStream) throws IOException {
			// XmlRootInputStream itself also maps null to an empty stream, so both checks lead to
			// the same wrapping.
			if (inputStream != null) {
				this.input = new XmlRootInputStream(inputStream);
			} else {
				this.input = new XmlRootInputStream(new NullInputStream(0));
			}
			if (outputStream != null) {
				// The counting wrapper lets close tell whether anything at all has been written.
				this.output = new CountingOutputStream(outputStream);
			} else {
				this.output = new CountingOutputStream(new NullOutputStream());
			}
			// After these steps the parser sits on the first event after the xmlroot start tag.
			// Every reader requires a start tag at the current event, so elements are expected
			// back to back with no text between them.
			try {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(input, "UTF-8");
				parser.require(XmlPullParser.START_DOCUMENT, null, null);
				parser.next();
				parser.require(XmlPullParser.START_TAG, null, "xmlroot");
				parser.next();
				// startDocument is never called, so the output is a bare sequence of elements
				// without an XML declaration.
				serializer = XmlPullParserFactory.newInstance().newSerializer();
				serializer.setOutput(output, "UTF-8");
			} catch (XmlPullParserException e) {
				// Parser setup errors surface as IOException, which getTransport then rethrows
				// unchecked.
				throw new IOException(e);
			}
		}
    	
		@Override
		@Deprecated
		public void writeCDataArgument(Object argument) {
			// written as plain text, not as CDATA
			writeCharsArgument(argument);
		}
		
        @Override
        public void writeCharsArgument(String argument) {
        	// Each value becomes one arg element. For null no text is written, so it reads back
        	// through getArgument as null. An empty string also yields no text event and reads
        	// back as null.
        	logger.trace("writeCharacters with value: {}", argument);
			try {
				serializer.startTag(null, "arg");
				if (argument != null) { 
					serializer.text(argument);
				}
				serializer.endTag(null, "arg");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }

		@Override
		@Deprecated
		public void writeCharsArgument(Object argument) {
			// Non-string values are sent by their toString result; null stays null.
			writeCharsArgument(argument != null ? argument.toString() : null);
		}
        
		@Override
		public void writeDate(Date date) {
        	logger.trace("writeDate with value: {}", date);
			if (date != null) {
				// The formatter is shared and static, so every format call holds its lock.
				synchronized (dateFormat) {
					writeCharsArgument(dateFormat.format(date));
				}
			} else {
				// A null date becomes an empty arg, which getDateArgument returns as null.
				writeCharsArgument((String) null);
			}
		}

		@Override
		public void writeCharArray(char[] argument) {
        	logger.trace("writeCharArray with value: {}", argument);
			try {
				serializer.startTag(null, "arg");
				if (argument != null) { 
					// Writes the chars directly, without building a String; layout is the same as
					// writeCharsArgument.
					serializer.text(argument, 0, argument.length);
				}
				serializer.endTag(null, "arg");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
        
        @Override
        public void writeArray(Object[] argument) {
        	// The size attribute tells the reader how many arg children follow. For example, {"a",
        	// 5} is written as <arglist size="2"><arg>a</arg><arg>5</arg></arglist>.
        	logger.trace("writeArrayArgument with value: {}", argument);
			try {
				serializer.startTag(null, "arglist");
				serializer.attribute(null, "size", String.valueOf(argument.length));
				for (int i = 0; i < argument.length; i++) {
        			writeCharsArgument(argument[i]);
				}
				serializer.endTag(null, "arglist");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }

        @SuppressWarnings("unchecked")
        @Override
        public void writeList(List<? extends Object> list) {
        	// A null list is written as an empty arglist of size 0, which reads back as an empty
        	// list, not null.
        	if (list != null) {
        		writeArray(list.toArray());
        	} else {
        		writeArray(new Object[]{});
        	}
        }
        
        @Override
        public void writeBase64(InputStream inputStream, int splitBy) {
            try {
                // The whole stream is buffered in memory first, because the total size must be
                // written before any fragment. The stream is not closed here.
                writeBase64(IOUtils.toByteArray(inputStream), splitBy);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeBase64(File file, int splitBy) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				// The file length supplies the size attribute up front, and the file is closed in
				// the finally block whatever happens.
				writeBase64Fragments(in, (int) file.length(), splitBy);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(in);
			}
        }

        @Override
        public void writeBase64(byte[] byteArray, int splitBy) {
            writeBase64Fragments(new ByteArrayInputStream(byteArray), byteArray.length, splitBy);
        }

        
        @Override
        public void streamData(InputStream source, int totalBytes) {
        	writeBase64Fragments(source, totalBytes, 4096);
        }
        
        /**
         * Write base64 fragments.
         *
         * @param inputStream the input stream
         * @param totalLength the total length
         * @param splitBy the split by
         */
        private void writeBase64Fragments(InputStream inputStream, int totalLength, int splitBy) {
            try {
                serializer.startTag(null, "argbase64");
                serializer.attribute(null, "size", String.valueOf(totalLength));
                // For example, 10000 bytes split by 4096 gives ceil(2.44) = 3 fragments, of 4096,
                // 4096 and 1808 bytes.
                int nFragments = (int) Math.ceil((double) totalLength / (double) splitBy);
                serializer.attribute(null, "nfragments", String.valueOf(nFragments));
                // Each fragment is read into this one reused buffer of splitBy bytes.
                byte[] buffer = new byte[splitBy];
                int readBytes;
                int remaining = totalLength;
                // Each arg element holds a full fragment, the last one the rest, and no more than
                // totalLength bytes are written, so the fragment count matches nfragments.
                while (remaining > 0 && (readBytes = IOUtils.read(inputStream, buffer, 0, Math.min(splitBy, remaining))) > 0) {
                    // IOUtils.read keeps reading until the requested count is filled or the stream
                    // ends, so a short read happens only at the end of the stream.
                    remaining -= readBytes;
                    serializer.startTag(null, "arg");
                    // Each fragment is base64-encoded on its own. The subarray copies only the
                    // bytes just read, so a short last fragment carries no leftover bytes from an
                    // earlier pass.
                    serializer.text(Base64Util.encode(ArrayUtils.subarray(buffer, 0, readBytes)));
                    serializer.endTag(null, "arg");
                }
                serializer.endTag(null, "argbase64");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getArgument() { 
			try {
				// If the peer sent an exception element where an argument was expected, its
				// attributes are turned into an error here, before the arg tag is required.
				checkForException();
				try {
					parser.require(XmlPullParser.START_TAG, null, "arg");
					parser.next();
					String currentArgString;
					// For an empty element the event right after the start tag is the end tag,
					// which means a null value.
					if (parser.getEventType() != XmlPullParser.END_TAG) {
						parser.require(XmlPullParser.TEXT, null, null);
						currentArgString = parser.getText();
						parser.next();
					} else {
						currentArgString = null;
					}
					logger.trace("getArgument value: {}", currentArgString);
					// Ends positioned on the next sibling's event, ready for the next getter.
					parser.require(XmlPullParser.END_TAG, null, "arg");
					parser.next();
					return currentArgString;		
				} catch (XmlPullParserException e) {	
					logger.error("Error reading XML argument", e);
					// Adds the current event's text or tag name to the message, to show where
					// parsing went wrong.
					if (parser.getEventType() == XmlPullParser.TEXT){
						throw new XmlPullParserException("Exception occurs while reading argument at text */"+parser.getText()+"/*. Exception :"+e);
					}else if (parser.getEventType() == XmlPullParser.START_TAG){
						throw new XmlPullParserException("Exception occurs while reading argument at local name */"+parser.getName()+"/*. Exception :"+e);
					}else {
						throw new XmlPullParserException("Exception occurs while reading argument at unknown type. Exception :"+e);
					}
				}
			} catch (XmlPullParserException e) {
				// Both parse and I/O failures leave as unchecked exceptions, matching the declared
				// signature.
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		}
        
        @Override
        public char[] getCharArray() { 
			try {
				checkForException();
				try {
					parser.require(XmlPullParser.START_TAG, null, "arg");
					parser.next();
					// An empty arg returns null, after moving past its end tag.
					if (parser.getEventType() == XmlPullParser.END_TAG) {
						parser.next();
						return null;
					}
					parser.require(XmlPullParser.TEXT, null, null);
					int[] holderForStartAndLength = new int[2];
					// getTextCharacters returns the parser's internal buffer and writes the start
					// and length into the holder. The range copy keeps only this text, because the
					// buffer may change on the next call to next.
					char[] currentArg = Arrays.copyOfRange(parser.getTextCharacters(holderForStartAndLength), holderForStartAndLength[0], holderForStartAndLength[0] + holderForStartAndLength[1]);
					logger.trace("getArgument value: {}", currentArg);
					parser.next();
					parser.require(XmlPullParser.END_TAG, null, "arg");
					parser.next();
					return currentArg;		
				} catch (XmlPullParserException e) {	
					logger.error("Error reading XML argument", e);
					if (parser.getEventType() == XmlPullParser.TEXT){
						throw new XmlPullParserException("Exception occurs while reading argument at text */"+parser.getText()+"/*. Exception :"+e);
					}else if (parser.getEventType() == XmlPullParser.START_TAG){
						throw new XmlPullParserException("Exception occurs while reading argument at local name */"+parser.getName()+"/*. Exception :"+e);
					}else {
						throw new XmlPullParserException("Exception occurs while reading argument at unknown type. Exception :"+e);
					}
				}
			} catch (XmlPullParserException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		}
        
        @Override
        public boolean getBooleanArgument() { 
            // Null, and any text other than "true" in any case, gives false, never an error.
            return Boolean.parseBoolean(getArgument());
        }
        
        @Override
        public double getDoubleArgument() {
            try {
                return Double.parseDouble(getArgument());
            } catch (NumberFormatException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public float getFloatArgument() {
            try {
                return Float.parseFloat(getArgument());
            } catch (NumberFormatException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getIntArgument() {
            try {
                // An empty arg gives null, which parseInt rejects with a NumberFormatException,
                // wrapped here like any malformed number.
                return Integer.parseInt(getArgument());
            } catch (NumberFormatException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public long getLongArgument() {
            try {
                return Long.parseLong(getArgument());
            } catch (NumberFormatException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Date getDateArgument() {
        	try {
        		try {
					// dateFormat is a shared static SimpleDateFormat, which is not thread safe: each use locks it.
					String argument = getArgument();
					// An empty arg yields a null Date without parsing.
					if (argument == null) {
						return null;
					}
					synchronized (dateFormat) {
						return dateFormat.parse(argument);
					}
				} catch (ParseException e) {
					// Recasts the parse error as the parser exception type, so the outer catch
					// wraps it the same way.
					throw new XmlPullParserException("Invalid osmosys date: "+e.getMessage()+" Date must format must be: "+dateFormat.toPattern());
				}
        	} catch (XmlPullParserException e) {
        		throw new RuntimeException(e);
        	}
        }

        @Override
        public String[] getStringArray(){
            try {
            	checkForException();
            	parser.require(XmlPullParser.START_TAG, null, "arglist");
				// Attributes can be read only while positioned on the start tag, so the count is
				// taken before advancing. It then fixes how many arg children are consumed.
				int numArgs = Integer.parseInt(parser.getAttributeValue(null, "size"));
				logger.debug("getStringArray of size: {}", numArgs);
				parser.next();
				List<String> strings = new LinkedList<String>();
				for (int i = 0; i < numArgs; i++) {
					strings.add(getArgument());
				}
				// Fails if the list holds more arg children than its size attribute states.
				parser.require(XmlPullParser.END_TAG, null, "arglist");
				parser.next();
				return strings.toArray(new String[strings.size()]);
			} catch (XmlPullParserException e) {
				logger.error("getStringArray failed", e);
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }
        
        @Override
        public List<String> getStringList() { 
            String[] stringArray = getStringArray();
            List<String> stringList = new LinkedList<String>();
            // Copies into a fresh LinkedList, which the caller can modify.
            for (int i = 0; i < stringArray.length; i++) {
            	stringList.add(stringArray[i]);
            }
            return stringList;
        }
        
        @Override
        public byte[] getBase64() {
        	try {
        		checkForException();
        	} catch (XmlPullParserException e) {
				logger.error("checkForException failed", e);
				throw new RuntimeException(e);
			}
            try {
            	parser.require(XmlPullParser.START_TAG, null, "argbase64");
            	// Both attributes are read on the start tag. Only nfragments decides how many arg
            	// elements are consumed; size is checked only for its sign.
            	int totalSize = Integer.parseInt(parser.getAttributeValue(null, "size"));
                int nFragments = Integer.parseInt(parser.getAttributeValue(null, "nfragments"));
				if (totalSize < 0) {
					throw new XmlPullParserException("Invalid base64 size: " + totalSize);
				}
				parser.next();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                for (int i = 0; i < nFragments; i++) {
                	// Each fragment is decoded separately and appended, mirroring the per-fragment
                	// encoding in writeBase64Fragments.
                	byte[] decoded = Base64Util.decode(getArgument());
                	byteArrayOutputStream.write(decoded, 0, decoded.length);
                }
                parser.require(XmlPullParser.END_TAG, null, "argbase64");
                parser.next();
                return byteArrayOutputStream.toByteArray();
            } catch (XmlPullParserException e) {
				logger.error("getBase64 failed", e);
				throw new RuntimeException(e);
			} catch (IOException e) {
            	throw new RuntimeException(e);
            }
        }
        
        @Override
        @Deprecated
        public void sendException(String sender, String message) {
            try {
            	// The sender attribute is always this fixed name, and the caller's sender goes
            	// into the type attribute. checkForException reads these back as "type Exception
            	// received from : ServerService : message".
            	String serverName = "ServerService";
				logger.debug("writeException with sender: {}, type: {}, message: {}", new Object[]{serverName, sender, message});
				serializer.startTag(null, "exception");
				// The name is always set, so only the type and message attributes can be left out.
				if (serverName != null) {
	            	serializer.attribute(null, "sender", serverName);
				}
				if (sender != null) {
	            	serializer.attribute(null, "type", sender);
				}
				if (message != null) {
	            	serializer.attribute(null, "message", message);
				}
				serializer.endTag(null, "exception");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
        }
        
		/**
		 * Check for exception.
		 *
		 * @throws XmlPullParserException the xml pull parser exception
		 */
		private void checkForException() throws XmlPullParserException {
			// Only inspects the current event and never advances, so the exception element stays
			// where it is.
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("exception")) {
				String sender = parser.getAttributeValue(null, "sender");
				String type = parser.getAttributeValue(null, "type");
				String message = parser.getAttributeValue(null, "message");
				throw new XmlPullParserException(type+" Exception received from : "+sender+" : "+message);
			}
		}

        @Override
        public void close() throws IOException {
        	// Reports how many bytes have passed through the counting wrapper so far.
        	logger.debug("Closing transport, with {} byte(s) written out.", output != null ? output.getByteCount() : "<no bytes - null stream>");
        	try {
                if (serializer != null) {
                    // The serializer may hold a start tag open or buffer text, so it is flushed
                    // before the byte count is trusted.
                    serializer.flush();
                	// When nothing at all was written, an empty noarg element is emitted, so the
                	// peer still receives some output.
                	if (output.getByteCount() == 0) {
                		// nothing was written: emit an empty marker element
                		serializer.startTag(null, "noarg");
                		serializer.endTag(null, "noarg");
                	}
                    // Pushes the marker out. The underlying output is flushed but never closed
                    // here.
                    serializer.flush();
        		}
			} catch (IOException e) {
				logger.warn("Error closing XML stream writer", e);
			}
        }

		@Override
		public InputStream getInputStream() throws IOException {
			// Direct stream access is refused here; DelegatingTransport answers the stream getters
			// itself and never forwards them to this class.
			throw new UnsupportedOperationException("Access to the streams is disabled on this implementation");
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new UnsupportedOperationException("Access to the streams is disabled on this implementation");
		}

	}

}

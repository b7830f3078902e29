package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsAsyncWriteListener;
import com.bradetec.blackbird.http.HTTPVersionUnsupportedException;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPMessage;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.resources.prMessageFormat;

/**
 * All HTTP messages (requests & responses) share the following BNF message form
 * 
 * generic-message = start-line
 * 	                 *(message-header CRLF)
 * 	                 CRLF
 * 	                 [message-body]
 * 	
 * start-line      =   Request-Line | Status-Line
 * 	
 * The message-header encapsulates the following headers, in no specific order (though they
 * are separate in the protocol, they are parsed and composed in the same manner) :
 * 
 *      General-Header | Response-Header | Entity-Header
 * 
 * Following the following BNF Grammar where  :
 *  	message-header = field-name ":" [field-value]
 *  	field-name     = token
 *      field-value    = *( field-content | LWS )
 *      field-content  = <the OCTETs making up the field-value
 *                         and consisting of either *TEXT or combinations
 *                         of token, separators, and quoted-string>
 * 
 * This base class encapsulates the base functionality of all HTTPMessages.   It
 * also supports the ability to pipeline message instances on a single 
 * IHTTPConnection.
 * 
 * Additionally this class supports the ability to reset all written message data,
 * so the writer can reattempt the transaction.
 * 
 * This class currently does not support trailers and can't be used to generate
 * requests using chunk-extensions, though it does support processing both
 * of them when reading.
 * 
 * 
 * Transport State Machine:
 *  TS_INIT -> TS_HEADER -> TS_BODY ->
 *     TS_WAIT_COMPLETE -> TS_COMPLETE
 *               or
 *  TS_INIT -> TS_HEADER -> TS_BODY -> TS_COMPLETE
 */
public abstract class HTTPMessage implements IHTTPMessage, IEvsAsyncWriteListener
{
	protected static final boolean DEBUG = HTTPConstants.DEBUG;
	protected static final boolean CHECKED = true;
	
	/** Initial transport state, ready for read/write */
	private static final int TS_INIT = 0;
	/** Header read/write state */
	private static final int TS_HEADER = 1;
	/** Body read/write state */
	private static final int TS_BODY = 2;
	/** Body written to transport, waiting completion message */
	private static final int TS_WAIT_COMPLETE = 3;
	/** finished with read or write operation */
	private static final int TS_COMPLETE = 4;
		
	/** header for switching HTTP Transfer into CHUNKED mode for sending */
	private static final HTTPHeader CHUNKED_TRANSFER_HEADER =
		new HTTPHeader("Transfer-Encoding", "chunked");		
		
	// lower-cased Header-Name -> Header Map
	protected final HashMap m_headers = new HashMap(10);	
	/** full HTTP version string, Ex: HTTP/1.1 */
	protected String m_version = "HTTP/1.1";
	/** HTTP Version's major version */
	protected short m_majVersion = 1;
	/** HTTP Version's dot version */
	protected short m_dotVersion = 1;

	// For request POST/PUT Support
	/** flag for if body data has been set via setBody() */
	private boolean m_bodySet = false;	
	/** The body data for the message */
	private ByteBuffer[] m_body = null;	
	/** Number of leading buffers for header data */
	private int m_bodyOffset = 0;	
	/** position of body data */
	private int[] m_bodyPositions = null;
	/** body data integrated with various encodings */
	private ByteBuffer[] m_encodedBody = null;	
	
	/** if true, in write mode**/
	protected final boolean m_inWriteMode;	
	/** Current state of TCP transport **/
	private int m_transportState = 0;
	/** flag for if this request has been processed */
	private boolean m_handled = false;
	/** number of times addToConnection() has started a transmission */
	private int m_transmissionAttempts = 0;

	/** transport data */
	
	/** length of message body data */
	private int m_contentLength = -1;
	/** length of message body data left */
	private int m_remainingBody = -1;
	/** length of remaining block (chunked, fixed, or EOF) for body **/
	private int m_nextProtocolBlock = 0;

	// Write options
	/** If true, input body data over chunk threshold will be chunked for transmission */
	private boolean m_enableWriteChunking = false;	
	/** Length threshold over which body data is chunked */
	private int m_chunkThreshold = -1;
	
	//Read Options
	/** Class for controlling reading chunked messages */
	private ChunkedReadController m_readController = null;
	
	
	/** state flag to indicate if header has been written to the connection **/
	private boolean m_headerAdded = false;
	
	private boolean m_startLineRead = false;
	
	private HTTPHeader m_lastHeaderRead = null;
	

    /** The connection this message is embedded in */
	protected final HTTPConnection m_connection;
	
	/** holder for any message implementor's data */
	private Object m_attachment;
	
	protected HTTPMessage(HTTPConnection connection, int transportMode)
	{
		super();
		m_connection = connection;
		// transport mode 0 is write mode
		m_inWriteMode = (transportMode == 0);
	}
	
	/**
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getHTTPConnection()
	 */
	public IHTTPConnection getHTTPConnection()
	{ return m_connection; }
	
	/**
	 * Expects the form "HTTP/x.y": the major number starts at index 5. Example: "HTTP/1.0" gives
	 * major 1 and minor 0; only major version 1 is accepted.
	 */
	protected void setHTTPVersion(String p_dotVersion)
		throws HTTPVersionUnsupportedException, IllegalArgumentException		
	{
		m_version = p_dotVersion.trim();
		
		try {
			int dot = m_version.indexOf('.', 5);
			m_majVersion = Short.parseShort(m_version.substring(5, dot));
			m_dotVersion = Short.parseShort(m_version.substring(dot + 1));	
		}
		catch(NumberFormatException nfe)
		{ throw new IllegalArgumentException("Malformed HTTP version: " + m_version); }
		catch(IndexOutOfBoundsException iobe)
		{ throw new IllegalArgumentException("Malformed HTTP version: " + m_version); }
			
		if (m_majVersion != 1)
		{
			throw new HTTPVersionUnsupportedException(	 
				"Http Version not supported: " + m_version);
		}
	}
	
	public final String getHTTPVersion()
	{	return m_version; }

	public short getHTTPMajorVersion()
	{ return m_majVersion; }
	
	public short getHTTPMinorVersion()
	{ return m_dotVersion; }

	
	/**
	 * Write mode rewinds the body buffers to their saved positions so the same message can be
	 * resent; read mode discards every parsed header and length so the message can be read again.
	 */
	public void reset()
	{		
		if (m_transportState == TS_INIT) return;
		m_transportState = TS_INIT;

		if (m_inWriteMode)
		{
			m_headerAdded = false;
		
			if (m_body != null)
			{
				for(int i = m_bodyOffset; i < m_body.length; i++)
				{
					// restore original position of body buffer
					m_body[i].position(m_bodyPositions[i - m_bodyOffset]);
				}
			}
			
			m_remainingBody = m_contentLength;
		}
		else
		{
			m_headers.clear();
			m_lastHeaderRead = null;
			m_contentLength = -1;
			m_remainingBody = -1;
			m_nextProtocolBlock = 0;

			m_readController = null;

			m_startLineRead = false;
		}

	}
	
	/**
	 * @see com.bradetec.blackbird.http.IHTTPMessage#setAttachment(Object)
	 */
	public void setAttachment(Object p_attachment)
	{ m_attachment = p_attachment; }
	
	/**
	 * @see com.bradetec.blackbird.http.IHTTPMessage#getAttachment()
	 */
	public Object getAttachment()
	{ return m_attachment; }

	/**
	 * Set's the body data for a write operation.  The buffer positions are
	 * remembered so the body can be repositioned on reset.
	 * 
	 * @throws IllegalStateException if called after data has been transported
	 */
	public final void setBody(ByteBuffer p_data)
	{
		if (p_data == null)
		{
			setBody((ByteBuffer[])null);
		}
		else
		{
			setBody(new ByteBuffer[] { p_data });
		}
	}

	/**
	 * Set's the body data for a write operation.  The buffer positions are
	 * remembered so the body can be repositioned on reset.
	 * 
	 * @throws IllegalStateException if called after data has been transported
	 */
	public final void setBody(ByteBuffer[] p_data)
	{
		if (m_transportState > TS_INIT)
		{ throw new IllegalStateException(prAccessor.getString("Illegal to set body after transport started"));}
			
		if (!m_inWriteMode)
		{ throw new IllegalStateException(prAccessor.getString("Illegal to set body with TRANSPORT_MODE_READ"));}
		
		m_bodySet = true;

		if (p_data != null)
		{
			m_body = p_data;
			m_contentLength = 0;
			
			m_bodyOffset = 0;
			// Positions are saved per buffer so reset() and getResetBodyCopy() can restore the
			// body to its state at setBody time.
			m_bodyPositions =
				new int[(p_data.length - m_bodyOffset) * 2];

			for(int i = m_bodyOffset; i < p_data.length; i++)
			{
				m_contentLength += p_data[i].remaining();
				m_bodyPositions[i-m_bodyOffset] = p_data[i].position();
			}	
		}
		else
		{
			m_contentLength = 0;
		}

		// Content-Length is always set here, even for an empty body where it is 0; chunked sending
		// removes it again later.
		setHeaderInternal(new HTTPHeader("Content-Length", Integer.toString(m_contentLength)));
		m_remainingBody = m_contentLength;
	}

	/**
	 * Read message body data and prepare it for chunked encoding
	 */
	private final void prepareChunkedBody()
	{
		// First encode the message data for chunking it
		LinkedList encoded = new LinkedList();
		int numChunks = (m_contentLength / m_chunkThreshold);
		
		if (m_contentLength % m_chunkThreshold != 0) numChunks++;
			
		int leftInChunk = m_chunkThreshold, chunkPos = 0;
			
		for(int i = m_bodyOffset ; i < m_body.length; i++)
		{
			ByteBuffer b = m_body[i];
			while(b.hasRemaining())
			{
				if (b.remaining() < leftInChunk) 
				{
					leftInChunk -= b.remaining();	
					// The whole rest of this buffer fits in the open chunk, so it is sliced and
					// marked consumed without closing the chunk.
					encoded.add(b.slice());
					b.position(b.limit());	

					continue;
				}
				
				int limit = b.limit();
					
				// Temporarily narrows the limit so the slice holds exactly the bytes that complete
				// the current chunk; the original limit is restored right after.
				b.limit(b.position() + leftInChunk);
				encoded.add(b.slice());

				b.position(b.limit());	
				b.limit(limit);				
				
				// once for the chunk header
				encoded.add(chunkPos, prepareChunkHeader(m_chunkThreshold, HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE));
				encoded.add(ByteBuffer.wrap(HTTPParseUtil.CRLF_BYTES));

				chunkPos = encoded.size();
				leftInChunk = m_chunkThreshold;
			}
		}
			
		
		// A partly filled final chunk gets its header sized to the bytes actually placed in it
		// rather than the threshold.
		if (leftInChunk < m_chunkThreshold)
		{
			encoded.add(chunkPos, prepareChunkHeader(
				m_chunkThreshold - leftInChunk, 
				HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE));
			encoded.add(ByteBuffer.wrap(HTTPParseUtil.CRLF_BYTES));
		}
		
		encoded.add(ByteBuffer.wrap(HTTPParseUtil.LAST_CHUNK_HEADER_BYTES));

		m_encodedBody = new ByteBuffer[encoded.size()];
		int c = 0;
		for(Iterator i = encoded.iterator(); i.hasNext();)
		{ m_encodedBody[c++] = (ByteBuffer)i.next(); }		
	}
	
	/**
	 * prepares a chunk header for use.  The blanks will be padded with zeros
	 * in order to meet the minimum header size provided by paddedSize
	 */
	private final ByteBuffer prepareChunkHeader(int p_length, int paddedSize)
	{ 
		ByteBuffer header = ByteBuffer.allocateDirect(paddedSize);
		
		byte[] chunkHeader = HTTPParseUtil.getAsciiBytes(
			Integer.toHexString(p_length) + "\r\n");
		
		int spaceToFill = paddedSize - chunkHeader.length;
		while(spaceToFill > 0)
		{
			header.put(HTTPParseUtil.HEX_0);
			spaceToFill -= HTTPParseUtil.HEX_0.length;
		}

		header.put(chunkHeader); 	
		header.flip();

		if (DEBUG)
		{
			byte[] headerBytes = new byte[paddedSize];
			header.slice().get(headerBytes);
		
			String headerString = null;
			try {
				headerString = new String(headerBytes, "US-ASCII").trim();
			} catch(UnsupportedEncodingException uee) {}
			System.out.println("Created chunk header: " + headerString + " = " +
				Integer.parseInt(headerString, 16));
		}
		return header;
	}
	
	/**
	 * Enables chunking of body data
	 */
	public final void setChunkThreshold(int p_length)
	{
		m_chunkThreshold = p_length;
		
		if (m_chunkThreshold > 0) m_enableWriteChunking = true;
		else m_enableWriteChunking = false;
	}

	/**
	 * Debugging Method allows access to body data
	 */
	public final ByteBuffer[] getBody()
	{
		return m_body;
	}

	/**
	 * Debugging Method allows access to reset duplicate body data
	 */
	public final ByteBuffer[] getResetBodyCopy()
	{
		if (m_body != null)
		{
			ByteBuffer[] copy = new ByteBuffer[m_body.length];
			for(int i = m_bodyOffset; i < m_body.length; i++)
			{
				copy[i] = m_body[i].duplicate();
				copy[i].position(m_bodyPositions[i - m_bodyOffset]);
			}
			
			return copy;
		}
		else
		{
			return null;
		}
	}
	
	public final boolean readMessageHeader(EvsNetworkLinkResult p_result)
		throws EEvsIOException
	{
		if (m_inWriteMode) throw new IllegalStateException(
			prAccessor.getString("Can't read message header while in TRANSPORT_MODE_WRITE"));

		switch(m_transportState)
		{
		// Falls through to TS_HEADER; the start line is read only once even if the header block
		// takes several calls to arrive.
		case TS_INIT:
			setState(TS_HEADER);
			
		case TS_HEADER:
			if (!m_startLineRead)
			{
				if (!readStartLine(p_result))
				{ 
					if (DEBUG) System.out.println("Unable to read start line: " + p_result);
					return false;
				}
				
				m_startLineRead = true;
			}
			
			if (!readHeaders(p_result))
			{ 
				if (DEBUG) System.out.println("Unable to read full message header: " + p_result);
				return false;
			}
			
			HTTPHeader te = getHeaderInternal("Transfer-Encoding");
			if (te != null)
			{ 
				// Only "chunked" is accepted as a transfer encoding, and it takes precedence over
				// any Content-Length header.
				if (te.getHeaderValue().trim().equals("chunked"))
				{
					m_readController = new ChunkedReadController();
					m_nextProtocolBlock = 0;
				}
				else throw new EEvsIOException(prMessageFormat.format(
					prAccessor.getString("Unrecognized Transfer Encoding: {0}"), new Object[] {te}));
			}
			else
			{
				HTTPHeader clHeader = getHeaderInternal("Content-Length");		
				int length = -1;
				if (clHeader != null)
				{
					try {
						length = Integer.parseInt(clHeader.getHeaderValue());
					}
					catch(NumberFormatException nfe)
					{ throw new EEvsIOException(
						"Corrupt Content-Length Header: " + clHeader); }
				}
				
				if (length >= 0)
				{
					m_contentLength = length;
					m_nextProtocolBlock = m_contentLength;
					m_remainingBody = m_contentLength;
				}
			}
	
			// A message with neither header keeps m_contentLength at -1 and goes to TS_BODY, to be
			// read until EOF.
			if (m_contentLength == 0)
			{ setState(TS_COMPLETE); }
			else
			{ setState(TS_BODY); }
				
			if (DEBUG) System.out.println("Read Message Headers for: " + this);
			break;

		default:
		}
		
		return true;
	}
	
	/**
	 * Reads the rest of the body into throwaway 512-byte buffers until the message is complete, so
	 * the connection is positioned at the next message.
	 */
	public boolean skipBody(EvsNetworkLinkResult p_result)
		throws EEvsIOException
	{
		// skip body in chunks of 512 bytes
		while(!isFinished())
		{
			if (!readBody(ByteBuffer.allocate(512), p_result))
			{ return false; }
		}

		return true;
	}

	/**
	 * Read's a message's body
	 */
	public final boolean readBody(ByteBuffer p_data, EvsNetworkLinkResult p_result)
		throws EEvsIOException
	{
		switch(m_transportState)
		{
		// Reading the body first finishes reading the header, so callers may call readBody
		// directly.
		case TS_INIT:
		case TS_HEADER:
			if (!readMessageHeader(p_result)) return false;
			setState(TS_BODY);

		case TS_BODY:
			break;
		
		case TS_COMPLETE:
			return true;
			
		default:
			throw new IllegalStateException(
				prMessageFormat.format(prAccessor.getString("Illegal state for readBody: {0}"), 
				new Object[] { Integer.toString(m_transportState)}));
		}

		if (m_readController != null)
		{
			if (!m_readController.read(p_data, p_result))
			{ return false; }

			if (m_readController.isComplete())
			{ 
				setState(TS_COMPLETE);
				return true;
			}
			
		} 

		if (m_contentLength >= 0)
		{
			
			// m_nextProtocolBlock counts the body bytes still expected under Content-Length; zero
			// means the body is done.
			if (m_nextProtocolBlock == 0)
			{
				setState(TS_COMPLETE);
				return true;
			}
			else if (m_nextProtocolBlock < p_data.remaining())
			{

				int limit = p_data.limit(); // preserve current data limit
				p_data.limit(p_data.position() + m_nextProtocolBlock); // read up to remaining
				
				try {
				if (!readBody(p_data, p_result))
				{ return false; }
				}
				finally
				{ p_data.limit(limit); } // reset limit

				// rerun readBody, with time to leave the logic above
				return readBody(p_data, p_result);
			}

			else
			{
				int pos = p_data.position();
				m_connection.read(p_data, p_result);

				int bytesRead = p_data.position() - pos;

				m_nextProtocolBlock -= bytesRead;
				// With no Content-Length m_remainingBody stays at -1 instead of counting down.
				if (m_contentLength > 0)
				{ m_remainingBody -= bytesRead; }

				if (m_nextProtocolBlock == 0)
				{
					setState(TS_COMPLETE);
					return true;
				}
				else if (!p_data.hasRemaining())
				{ return true; }

				// False means the buffer was not filled and the body is not complete, so the
				// caller must wait for more data.
				return false;
			}
		}

		// EOF delimited
		try {
			m_connection.read(p_data, p_result);
			if (!p_data.hasRemaining()) return true;
			else return false;
		} catch(EEvsEOFException eof) {
			setState(TS_COMPLETE);
			return true;
		}
	}

	/**
	 * Writes the message fully to the underlying TCP stream.  There is no
	 * guarantee that every part of this message will be sent accross the
	 * underlying TCP connection, only that it all has been added to the
	 * target socket channel (that it isn't currently partially on the wire).
	 * 
	 * The method will return true when the entire message has been added
	 * safely to the underlying TCP stream. 
	 * 
	 * @return true, if all message data has been added to the target 
	 * connectionm, false if more writing<br>
	 * @throws EEvsIOException if there is an error writing to the target connection
	 */
	public final boolean addToConnection(EvsNetworkLinkResult p_result)
		throws EEvsIOException		
	{
		switch(m_transportState)
		{
		// TS_INIT runs only once per transmission; reset() returns here so a retry re-encodes the
		// body and counts a new attempt.
		case TS_INIT:
			
			if (!m_bodySet) setBody((ByteBuffer[])null);
			
			// Only bodies longer than the threshold are chunked, and Content-Length is removed
			// because the two framings cannot both be sent.
			if (m_enableWriteChunking && m_contentLength > m_chunkThreshold)
			{
				setHeaderInternal(CHUNKED_TRANSFER_HEADER);
				removeHeaderInternal("Content-Length");
				prepareChunkedBody();
			}
			else
			{
				m_encodedBody = m_body;
			}
		
			m_transmissionAttempts++;

			setState(TS_HEADER);
		case TS_HEADER:	
		
			writeStartLine(p_result);	
			writeHeaders(p_result);
			m_headerAdded = true;

			setState(TS_BODY);
			
		case TS_BODY:
			if (m_encodedBody != null)
			{ 
				if (m_encodedBody.length == 1)
				{
					m_connection.addData(m_encodedBody[0], this);					
				}
				else
				{				
					for(int i = 0; i < m_encodedBody.length; i++)
					{
						// Only the last buffer carries this listener, so onAsyncWriteComplete
						// moves the message to TS_COMPLETE only after the whole body is written.
						m_connection.addData(m_encodedBody[i], i == m_encodedBody.length - 1 ? this : null);
					}
				}
			}
			// no body, only buffered header data to commit
			else if (!m_connection.commitBufferedData(this))
			{ return false; }
	
			setState(TS_WAIT_COMPLETE);
			break;
			
		case TS_WAIT_COMPLETE:
		case TS_COMPLETE:
			break;
			
		default:
			throw new IllegalStateException();
		}
		
		return true;
	}
	
	/**
	 * Asynchronous IO call back for completed writes
	 */
	public final void onAsyncWriteComplete(ByteBuffer p_data)
	{ m_transportState = TS_COMPLETE; }

	/**
	 * Helper method to write header lines to the connection.
	 */
	protected final void writeLine(String p_string, EvsNetworkLinkResult p_result)
		throws EEvsIOException
	{
		// Only header lines may be written line by line; they are buffered until the body or a
		// commit sends them.
		switch(m_transportState)
		{
		case TS_HEADER:
			m_connection.bufferedWrite(
				HTTPParseUtil.getAsciiBytes(p_string + "\r\n"), 
				p_result);
			break;
		default:
			throw new UnsupportedOperationException(
				prAccessor.getString("writeLine not supported for non header data!"));
		}
	}
	
	protected final String readLine(EvsNetworkLinkResult p_result)
		throws EEvsIOException
	{
		String ret = m_connection.readLine(8192, p_result);
		
		if (ret == null) return null;
		
		if (DEBUG) System.out.println("Read message line: " + ret.trim());
			
		return ret;
	}
	
	
	protected abstract void writeStartLine(EvsNetworkLinkResult p_result)
		throws EEvsIOException;
		
	protected abstract boolean readStartLine(EvsNetworkLinkResult p_result)
		throws EEvsIOException;
	
	private final void writeHeaders(EvsNetworkLinkResult p_result)
		throws EEvsIOException
	{
		for (Iterator i = m_headers.values().iterator(); i.hasNext(); )
		{
			HTTPHeader header = (HTTPHeader) i.next();
			writeLine(header.getHeaderName() + ":" + " " + header.getHeaderValue(), p_result);	
		}

		// The empty line writes the bare CRLF that ends the header block.
		writeLine("", p_result);
	}

	/**
	 * verifies the message has been fully transmitted, if not transmitted at
	 * the first call, the entire message will be written.
	 * 
	 * Once the message is fully written(or read), it becomes locked to prevent
	 * future modification.
	 **/
	public final boolean finish(EvsNetworkLinkResult p_result)
		throws EEvsIOException
	{
		if (m_transportState == TS_COMPLETE)
		{ return true; }

		if (m_inWriteMode)
		{
			// write until all written to underlying TCP connection, then write
			// until written or error
			
			// if all data hasn't been sent to TCP connection
			if (!addToConnection(p_result))
			{ return false; }
				
			// do until write out blocks or is finished
			m_connection.write(p_result);		
			// TS_COMPLETE is set by onAsyncWriteComplete, so this is false while written data is
			// still queued on the connection.
			return m_transportState == TS_COMPLETE ? true : false;
		}
		else
		{
			if (!readMessageHeader(p_result))
			{ return false; }
			
			if (!skipBody(p_result)) 
			{ return false; }
			
			setState(TS_COMPLETE);
			return true;			
		}
	}

	private final void setState(int state)
	{ 
		m_transportState = state;
	}
	

	/**
	 * @see com.bradetec.blackbird.http.IHTTPMessage#isFinished()
	 */
	public final boolean isFinished()
	{ return m_transportState == TS_COMPLETE; }

	/**
	 * @return true once all message data has been added to the connection
	 */
	public final boolean isAddedToConnection()
	{ return m_transportState >= TS_WAIT_COMPLETE; }
	
	/**
	 * Number of bytes remaining in message body
	 */
	public long getRemainingBody()
	{ return m_remainingBody; }
	
	/**
	 * Debug:  helper method return transmission attempts
	 */
	public final int getTransmissionAttempts()
	{ return m_transmissionAttempts; }

	/**
	 * Called to indicate the request message has been processed and is finished
	 */
	public void setHandled()
	{ m_handled = true; } 

	/**
	 * Called to check if the request message has been processed and is finished
	 */
	public boolean isHandled()
	{ return m_handled; }
	
	/**
	 * If the message transport is open (either request or response has been written
	 * it will be true
	 */
	public final boolean isTransportStarted()
	{
		if (m_transportState > TS_INIT)
		{ return true; }
		else
		{ return false; }
	}

	/**
	 * @return true once the message header has been fully read or written
	 */
	public final boolean isHeaderFinished()
	{ return m_transportState > TS_HEADER; }
	
	
	/**
	 * Header lines are read one per call until the empty line ending the block; returns false
	 * whenever a line is not yet fully available, and resumes on the next call because headers
	 * already parsed stay in the map.
	 */
	private final boolean readHeaders(EvsNetworkLinkResult p_result)
		throws EEvsIOException
	{	
		while(true)
		{
			String headerLine = readLine(p_result);
			
			if (headerLine == null) return false;
			else if (headerLine.length() == 0)
			{ m_lastHeaderRead = null; return true; }
			else
			{ 
				// Process multiline headers
				char firstChar = headerLine.charAt(0);
				// A line starting with space or tab continues the previous header's value; the
				// first line of a block can never be a continuation because m_lastHeaderRead is
				// cleared at each block end.
				if (m_lastHeaderRead != null && (firstChar == ' ' || firstChar == '\t'))
				{
					m_lastHeaderRead.appendToHeaderValue(headerLine.trim());
					continue;
				}

				
				//Parse out header line
				int hd = headerLine.indexOf(":");
				if (hd == -1)
				{
					throw new EEvsIOException(
	   						 prMessageFormat.format( prAccessor.getString("Malformed Header: {0} - expected: {1} -- {2}"),
							 new Object[] { headerLine, ":", toString() }), null);
				}
				
				m_lastHeaderRead = new HTTPHeader(
					headerLine.substring(0, hd), headerLine.substring(hd + 1).trim());

				addHeaderInternal(m_lastHeaderRead);
			}
		}
	}
	
	/**
	 * returns the value of the specified header.
	 * @param headerName - valid headerName of type <generic-header>,
	 *                     <request-header>, <response-header>, <entity-header>
	 * @throws IllegalStateException if header hasn't been read yet
	 */
	public final String getHeaderValue(String headerName)
	{
		// In read mode headers are only meaningful once the whole header block has been read,
		// which is when the state has passed TS_HEADER.
		if (!m_inWriteMode && m_transportState < TS_BODY)
		{ throw new IllegalStateException(
			prAccessor.getString("Unable to get header when message header hasn't been yet read")); }
			
		HTTPHeader header = getHeaderInternal(headerName);
		return (header == null ? null : header.getHeaderValue());
	}
	
	public final boolean getHeaderToken(String headerName, String token)
	{
		HTTPHeader header = getHeaderInternal(headerName);
		if (header == null) return false;
		else return header.containsToken(token);
	}


	private final HTTPHeader getHeaderInternal(String headerName)
	{
		return (HTTPHeader)m_headers.get(headerName.toLowerCase());
	}
	
	
	/**
	 * returns the header value interpreted as an int.  if value is not numeric,
	 * or the header is not set, -1 is returned.
	 */		
	public final int getHeaderAsInt(String headerName)
	{
		String header = getHeaderValue(headerName);
		if (header == null) return -1;
		else
		{
			try { return new Integer(header).intValue(); }
			catch(NumberFormatException nfee)
			{ return -1; }
		}		
	}
	
	/**
	 * With minor version 0 the connection closes unless Keep-Alive is listed; with later versions
	 * it closes only when "close" is listed.
	 */
	public boolean hasCloseHeader()
	{ 
		// for http 1.0 absence of Keep-Alive implies close
		HTTPHeader header = getHeaderInternal("Connection");
		if (header == null)
		{ 
			if (m_dotVersion == 0)
			{ return true; }
			else
			{ return false; }
		}
		else
		{
			// !HTTP10 && header = close 
			// HTTP10  && header = !Keep-Alive
			if (m_dotVersion == 0)
			{ return !header.containsToken("Keep-Alive"); }
			
			return header.containsToken("close");		
			}
		}
		
	public int getContentLength()
	{	
		return m_contentLength;
	}
	
	/**
	 * Set an HTTP header, a null value removes it
	 */
	public void setHeader(String header, String value)
	{
		if (m_transportState > TS_INIT)
		{ throw new IllegalStateException(
			prAccessor.getString("Unable to add header after transport has started"));}
		
		if (value == null) {
			removeHeaderInternal(header);
			return;
		}
		
		setHeaderInternal(new HTTPHeader(header, value));
	}
	
	private final void setHeaderInternal(HTTPHeader header)
	{ m_headers.put(header.getHeaderName().toLowerCase(), header); }

	/**
	 * Add's an HTTP header
	 */
	public void addHeader(String header, String value)
	{
		if (m_transportState > TS_INIT)
		{ throw new IllegalStateException(prAccessor.getString("Unable to add header after transport has started"));}
		
		addHeaderInternal(header, value);		
	}
	
	private final void addHeaderInternal(String header, String value)
	{ addHeaderInternal( new HTTPHeader(header, value)); }

	private final void addHeaderInternal(HTTPHeader header)
	{ 
		// Repeated headers with the same name, in any case, are merged into one entry through
		// addHeaderValue rather than replacing the earlier value.
		HTTPHeader oldHeader = (HTTPHeader) m_headers.put(
			header.getHeaderName().toLowerCase(), header);
		
		if (oldHeader != null)
		{ m_headers.put(header.getHeaderName().toLowerCase(), 
			oldHeader.addHeaderValue(header)); }
	}
	
	private final void removeHeaderInternal(String headerName)
	{
		m_headers.remove(headerName.toLowerCase());
	}
	
	public String toString()
	{
		String ret = "";
		for (Iterator i = m_headers.values().iterator(); i.hasNext(); )
		{
			ret += i.next() + "\n";
		}

		return ret + "Handled: " + m_handled + " state: " + m_transportState +
			" (" + m_transmissionAttempts + ")\n\n" ;
	}
	
	/**
	 * Parses the chunked framing when reading: hex size line, chunk data, CRLF, repeated until a
	 * zero size, then trailer headers.
	 */
	private final class ChunkedReadController
	{
		private static final int STATE_CHUNK_HEADER = 0;
		private static final int STATE_CHUNK_BODY = 1;
		private static final int STATE_LAST_CHUNK = 2;
		private static final int STATE_COMPLETE = 3;
		
		private int m_state = STATE_CHUNK_HEADER;
		private int m_chunkSize = 0;
	
		/**
		 * Reads chunk headers and data into the buffer until it is full or the terminating chunk
		 * and trailers have been read; false means more network data is needed.
		 */
		final boolean read(ByteBuffer buffer, EvsNetworkLinkResult result)
			throws EEvsIOException
		{
			while(m_state != STATE_COMPLETE && buffer.hasRemaining())
			{
				if (!processReadState(buffer, result))
				{ return false; }
			}
			
			return true;
		}
		
		final boolean processReadState(ByteBuffer buffer, EvsNetworkLinkResult result)
			throws EEvsIOException
		{
			switch(m_state)
			{
			case STATE_CHUNK_HEADER:
				String chunkHeader = m_connection.readLine(
					HTTPParseUtil.MAX_HTTP_CHUNK_HEADER_SIZE + HTTPParseUtil.CRLF_BYTES.length, result);
				
				if (chunkHeader == null) return false;			
				else
				{
					// Chunk extensions after ';' are dropped; only the hex size before them is
					// parsed.
					if (chunkHeader.indexOf(";") > 0)
					{ 
						if (DEBUG) System.out.println(prMessageFormat.format(
							prAccessor.getString("Unsupported chunked transfer extension: {0}"),
								new Object[] {chunkHeader}));
								
						chunkHeader = chunkHeader.substring(0, chunkHeader.indexOf(";"));
					}
					
					try
					{
						m_chunkSize = Integer.parseInt(chunkHeader, 16);
						if (DEBUG) System.out.println("Decoded chunk header, length: " + m_chunkSize);
					}
					catch(NumberFormatException nfe)
					{  throw new EEvsIOException(
						prMessageFormat.format(
							prAccessor.getString("Error parsing chunk header length: {0}"),
							new Object[] {nfe.getMessage()}), nfe); }
					
					if (m_chunkSize == 0)
					{ 
						m_state = STATE_LAST_CHUNK; 
						return true;
					}
	
					m_state = STATE_CHUNK_BODY;
				}
				
			case STATE_CHUNK_BODY:
				
				while(m_chunkSize > 0)
				{
					// if no read space remaining, just exit, when we're restarted we'll
					// drop through based on the state
					if (!buffer.hasRemaining())
					{ return true; }
					
					// read at most the rest of the current chunk
					int read = m_connection.read(buffer, m_chunkSize, result);
					
					if (read == 0)
					{ return false; }
					else if (read == -1)
					{ throw new EEvsIOException(); }
						
					m_chunkSize -= read;
				}

				// Consumes the CRLF that follows each chunk's data before the next chunk header.
				String crlf = HTTPMessage.this.readLine(result);
				if (crlf == null) return false;
				
				m_state = STATE_CHUNK_HEADER;
				return true;
			
			case STATE_LAST_CHUNK:
				// Trailer lines after the zero-size chunk go through readHeaders and are merged
				// into m_headers.
				if (!readHeaders(result)) return false;
				
				m_state = STATE_COMPLETE;
				return true;
			}
			
			return false;
		}
		
		final boolean isComplete()
		{ return m_state == STATE_COMPLETE; }
	}
}

package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsEOFException;
import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import progress.message.resources.prMessageFormat;

/**
 * Response side of an HTTP message; the status line is "HTTP-Version SP Status-Code SP
 * Reason-phrase CRLF", and the version always written is HTTP/1.1.
 */
public class HTTPResponse extends HTTPMessage implements IHTTPResponse {

	// FIELDS
	// status line =  HTTP-Version SP Status-Code SP Reason-phrase CRLF
	// status code
	
	private short m_statusCode = -1;
	// Reason phrase
	private String m_reasonPhrase;
	// request corresponding to this response
	private HTTPRequest m_request = null;
	// which class of status code does this belong to?
	private int m_statusCodeClass = -1;
	

	// LIFECYCLE AND INTERNAL SETUP

	public HTTPResponse(HTTPConnection connection, int transportMode){
		super(connection,transportMode);
		// Responses are always created as HTTP/1.1; a version read from the wire replaces this.
		m_version = "HTTP/1.1";
		// setup default status for transport mode 0
		if(transportMode == 0){
		   m_statusCode = 500; 
		   m_reasonPhrase = UNSPECIFIED_SERVER_ERROR;
		}
		
	}

	// HTTPMessage IMPLMENTATION

	// writes status line of response to stream
	protected final void writeStartLine(EvsNetworkLinkResult result) throws EEvsIOException {
		// The version is a literal here, so m_version from a parsed response never affects what is
		// written.
		writeLine("HTTP/1.1" + " " + m_statusCode + " " + m_reasonPhrase, result);
	}

	// reads status line of response
	// returns false on EOF
	protected final boolean readStartLine(EvsNetworkLinkResult result) throws EEvsEOFException, EEvsIOException {
		String statusLine = readLine(result);
		
		if(statusLine == null){
			if(DEBUG)System.out.println("Unable to read response status line.");
			return false;
		}
		// read version
		int index = statusLine.indexOf(' ');
		if( index == -1){
			throw new EEvsIOException(
					prMessageFormat.format(prAccessor.getString("Malformed HTTP Response status line: Missing status code! {0}"),new Object[] {statusLine}));
		}
		try{
			// The version is taken before the first space, e.g. "HTTP/1.1" from "HTTP/1.1 200 OK";
			// a rejected version becomes an I/O error.
			setHTTPVersion(statusLine.substring(0,index));
		} catch(IllegalArgumentException iae){
			throw new EEvsIOException(iae.getMessage(),iae);
		}
		statusLine = statusLine.substring(index).trim();
		// read status code
		index = statusLine.indexOf(' ');
		// A reason phrase is required: "HTTP/1.1 204" with nothing after the code fails here even
		// though the code itself is readable.
		if( index == -1){
			throw new EEvsIOException(
					prAccessor.getString("Malformed HTTP Response status line: Missing reason string!"));
		}
		try{
		   // Parsing as short means codes beyond the short range fail as NumberFormatException;
		   // for "200 OK" the code is 200 and the reason phrase "OK".
		   setStatusCode(m_statusCode = Short.parseShort(statusLine.substring(0,index)));
		} catch (NumberFormatException e){
			throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Malformed HTTP Response status code: {0}"),new Object[] {statusLine.substring(0,index)}),e);
		} catch(IllegalArgumentException iae){
			throw new EEvsIOException(prMessageFormat.format(prAccessor.getString("Malformed HTTP Response status code: {0}"),new Object[] {statusLine}),iae);
		}
			
		// read reason text
		m_reasonPhrase = statusLine.substring(index).trim();
		return true;

	}
	// END HTTPMessage IMPLMENTATION
	// SETTERS AND GETTERS

    /**
     * 
     * @return the status code for this response
     */
	public final short getStatusCode() {
		return m_statusCode;
	}
	/**
	 * 
	 * @return the class of status code for this response
	 */
	public final int getStatusCodeClass(){
		return m_statusCodeClass;
	}
	
	/**
	 * 
	 * @param arg the status code whose class is stored for this response
	 */
	private final void setStatusCodeClass(short arg) throws IllegalArgumentException {
		// Integer division picks the hundreds digit: 404 gives 4, 99 gives 0 and 600 gives 6;
		// anything outside 1xx to 5xx, including negatives, is stored as class 6.
		switch(arg/100)
		{
		case 1: m_statusCodeClass = 1;
                 return;
        case 2: m_statusCodeClass = 2;
                 return;
        case 3: m_statusCodeClass = 3;
                 return;
        case 4: m_statusCodeClass = 4;
                 return;
        case 5: m_statusCodeClass = 5;
                 return;
        default: m_statusCodeClass = 6;
                 return;
		}
	}
	/**
	 * setter for the status code for this response
	 * @param arg the status code for this response
	 */
	public final void setStatusCode(short arg) {
		// The class is updated before the code so both reflect the same value afterwards.
		setStatusCodeClass(arg);
		this.m_statusCode = arg;
	}
	
	/**
	 * 
	 * @return the reason phrase for this response
	 */
	public final String getReasonPhrase() {
		return m_reasonPhrase;
	}
	/**
	 * sets the reason phrase for this response
	 * @param arg the reason phrase for this response
	 */
	public final void setReasonPhrase(String arg) {
		this.m_reasonPhrase = arg;
	}
	
	/**
	 * sets the request that is corresponding to this response
	 * @param request the request that is corresponding to this response
	 */
	public final void setHTTPRequest(HTTPRequest request){
		// Links both directions; the identity check stops the mutual setters from recursing, and a
		// null request throws NullPointerException.
		m_request = request;
		if(m_request.getResponse() != this) m_request.setHTTPResponse(this);
	}
	
	/**
	 * 
	 * @return the request that is corresponding to this response
	 */
	public final IHTTPRequest getHTTPRequest(){
		return m_request;
	}
	/**
    * overriden to add the default status line of the message to the begining of the base toString() for the message
    */
	public final String toString(){
		// Uses the request's debugString, not its toString, so printing does not go back and forth
		// between the pair.
		return debugString() + ((m_request != null)?
				("Corresponding request: " + m_request.debugString())
				:("No corresponding request."));
	}

	final String debugString() {
		return  "HTTP Response: " + 
		  m_version 
		  + " " + m_statusCode + " " + m_reasonPhrase + "\n" +  super.toString();
    }
	

	// CONSTANTS
	private final static String UNSPECIFIED_SERVER_ERROR = "Error Unspecified";

}

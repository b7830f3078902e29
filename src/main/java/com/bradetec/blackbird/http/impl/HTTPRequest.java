package com.bradetec.blackbird.http.impl;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.net.URI;

import progress.message.resources.prMessageFormat;

/**
 * Request side of an HTTP message; the start line is "method SP request-uri SP HTTP-Version CRLF",
 * and the version always written is HTTP/1.1.
 */
public class HTTPRequest extends HTTPMessage implements IHTTPRequest {

	// FIELDS
	// reqline =  request-method SP request-uri SP HTTP-Version CRLF

	// request-method
	private String m_method;

	// request-uri
	private URI m_requestURI;

	// response corresponding to this request
	private HTTPResponse m_response;

	// LIFECYCLE AND INTERNAL SETUP

	public HTTPRequest(HTTPConnection connection, int transportMode){
		super(connection,transportMode);
	}

	// HTTPMessage IMPLMENTATION

	// Write starting request line of message
	protected final void writeStartLine(EvsNetworkLinkResult result) throws EEvsIOException {
		// The URI is written with toASCIIString so non-ASCII characters go out percent-encoded;
		// method and URI must both be set before writing or "null" or a NullPointerException
		// results.
		writeLine(m_method + " "  
				+ m_requestURI.toASCIIString() 
				+ " " + "HTTP/1.1", result);     	
	}

	// Read starting request line of message
	// returns false on EOF
	protected final boolean readStartLine(EvsNetworkLinkResult result) throws EEvsIOException {
		// A null line means end of stream, reported as false rather than thrown so the caller can
		// treat it as a closed connection.
		String reqline = readLine(result);
		if (reqline == null){
			if(DEBUG) System.out.println("Unable to read request line: " + reqline);
			return false;
		}
		if(DEBUG)System.out.println("Read request line: " + reqline);
		// read method
		int index = reqline.indexOf(' ');
		if( index == -1 ){
			throw new EEvsIOException(
					prMessageFormat.format(prAccessor.getString("Malformed HTTP request line: Missing request path! {0}"),new Object[]{reqline}), null);
		}
		// Splits on the first space only; for "GET /a/b HTTP/1.1" the method is "GET" and the rest
		// "/a/b HTTP/1.1" is trimmed, so extra spaces between fields are tolerated.
		m_method = reqline.substring(0,index).trim();
		reqline = reqline.substring(index).trim();
		// read request-uri
		index = reqline.indexOf(' ');
		if ( index  == -1){    		
			throw new EEvsIOException(
					prAccessor.getString("Malformed HTTP Response status line: Missing http version!"), null);
		}
		// URI.create throws an unchecked IllegalArgumentException on a malformed path, which is
		// rewrapped as an I/O error.
		try{
			m_requestURI = URI.create(reqline.substring(0,index));
		} catch (IllegalArgumentException iae){
			throw new EEvsIOException(iae.getMessage(),iae);
		}
		// read HTTP version
		try{
			// Everything after the URI, e.g. " HTTP/1.1", is handed over; the version check in
			// setHTTPVersion signals rejection with IllegalArgumentException, rewrapped as an I/O
			// error.
			setHTTPVersion(reqline.substring(index));
		} catch (IllegalArgumentException iae){
			throw new EEvsIOException(iae.getMessage(),iae);
		}
		return true;

	}
	// END HTTPMessage IMPLMENTATION

	// GETTERS/SETTERS FOR THIS TYPE OF MESSAGE
	/**
	 * getter for request method
	 * @return the request method for this message
	 */
	public final String getMethod() {
		return m_method;
	}
	/**
	 * setter for request method
	 * @param in the request method for this message
	 */
	public final void setMethod(String in) {
		this.m_method = in;
	}
	
	/**
	 * 
	 * @param in the request-uri for this message
	 */
	public final void setRequestURI(URI in){
		m_requestURI = in;
	}
	/**
	 * 
	 * @return the request-uri for this message
	 */
	public final URI getRequestURI(){
		return m_requestURI;
	}
	
	/**
	 * setter for the corresponding HTTP response
	 * @param response
	 */
	public void setHTTPResponse(HTTPResponse response){
		// Links both directions; the identity check stops the mutual setters from recursing
		// forever, and a null response throws NullPointerException.
		this.m_response = response;
		if(m_response.getHTTPRequest() != this) m_response.setHTTPRequest(this);    	
	}
	
	/**
     * getter for the response for this request
     * @return response this request, or null if none has been set
     */
    public final IHTTPResponse getResponse() {
		return m_response;
	}
    /**
     * overriden to add the default request line of the message to the begining of the base toString() for the message
     */
	public String toString() {
		return debugString();
	}
    /**
     * Package-private so a response's toString can include its request without the two toString
     * methods calling each other.
     */
    String debugString() {
		return  "HTTP Request: " + m_method + " " + m_requestURI + " " + m_version + "\n" +  super.toString();
    }
  
}

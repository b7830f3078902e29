/*
 * Holds the translation table for this package's error and log messages. Each entry's key is the
 * English message text itself, and its value is a TranslatableString built from that same text
 * plus the name of the class that raises it. Callers look texts up through prAccessor.getString,
 * which returns the key when a lookup fails, so each key must already read as the finished
 * message. Placeholders such as {0} stay in the text and are filled afterwards by
 * prMessageFormat.format.
 */
package com.bradetec.blackbird.http.impl;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Rows are grouped by the class that uses each message, and the second TranslatableString argument
 * repeats that group name, such as HTTPConnection or HTTPResponse.
 */
class prBundle extends ProgressResources{

    double          versionNumber   = 1.0;
    Locale          theLocale;
    
    /**
     * A no-argument constructor is what Class.newInstance needs, and prAccessor.getResource uses
     * that call as its fallback for creating a bundle class.
     */
    public prBundle()
    {
       
    }
    
    /**
     * Returns the one static table itself, not a copy, so every instance serves the same rows.
     * Texts without placeholders go straight into the exception; HTTPResponse.readStartLine passes
     * "Malformed HTTP Response status line: Missing reason string!" to EEvsIOException unformatted
     * when no space follows the status code.
     */
    public Object [][] getContents()
    {
        // Example of a formatted row: for the status line "HTTP/1.1 abc OK" the version is cut
        // off, leaving "abc OK"; the space sits at index 3, Short.parseShort("abc") throws, and
        // "Malformed HTTP Response status code: {0}" is formatted with {0} = "abc".
        return contents;
    }
        
    /**
     * Each row is a two-element array: the lookup key first, then its TranslatableString. A key
     * must match the caller's literal exactly, punctuation and placeholders included, or the
     * lookup misses and the caller shows its own key. For example, HTTPRequest.readStartLine given
     * the request line "GET" finds no space, so indexOf returns -1 and it asks for "Malformed HTTP
     * request line: Missing request path! {0}", which formatting ends with "GET".
     */
    static final Object[][] contents = {
                
    	// HTTP Connection
    	{ "HTTP Connection Closed!", 
    		new TranslatableString("HTTP Connection Closed!", "HTTPConnection", (float) 100.0, "", true) },
    				
    	{ "Illegal connect state for HTTPConnection", 
    		new TranslatableString("Illegal connect state for HTTPConnection", "HTTPConnection", (float) 100.0, "", true) },
    	{ "HTTP transport close", 
    		new TranslatableString("HTTP transport close", "HTTPConnection", (float) 100.0, "", true) },
    	{ "HTTPConnection write", 
    				new TranslatableString("HTTPConnection write", "HTTPConnection", (float) 100.0, "", true) },    			
    	{ "EOF reading HTTP Message!", 
    				new TranslatableString("EOF reading HTTP Message!", "HTTPConnection", (float) 100.0, "", true) },   
    			
    	{ "Error reading http line, maximum length reached!", 
    				new TranslatableString("Error reading http line, maximum length reached!", "HTTPConnection", (float) 100.0, "", true) },    	
    	{ "HTTPConnection read", 
    				new TranslatableString("HTTPConnection read", "HTTPConnection", (float) 100.0, "", true) },    					
    	{ "Output buffer overflow!", 
    				new TranslatableString("Output buffer overflow!", "HTTPConnection", (float) 100.0, "", true) },    			
    	{ "HTTPConnection flushOutBuffer", 
    				new TranslatableString("HTTPConnection flushOutBuffer", "HTTPConnection", (float) 100.0, "", true) },   
    			
    	// HTTP Message
    	{ "Illegal to set body after transport started", 
    				new TranslatableString("Illegal to set body after transport started", "HTTPMessage", (float) 100.0, "", true) },   
    			   	
    	{ "Illegal to set body with TRANSPORT_MODE_READ", 
    				new TranslatableString("Illegal to set body with TRANSPORT_MODE_READ", "HTTPMessage", (float) 100.0, "", true) },   			
    			   	
    	{ "Can't read message header while in TRANSPORT_MODE_WRITE", 
    				new TranslatableString("Can't read message header while in TRANSPORT_MODE_WRITE", "HTTPMessage", (float) 100.0, "", true) },   			   	
    	
    	{ "Illegal state for readBody: {0}", 
    				new TranslatableString("Illegal state for readBody: {0}", "HTTPMessage", (float) 100.0, "", true) },       			   	

    	{ "Unsupported chunked transfer extension: {0}", 
    				new TranslatableString("Unsupported chunked transfer extension: {0}", "HTTPMessage", (float) 100.0, "", true) },   			

    	{ "Error parsing chunk header length: {0}", 
    				new TranslatableString("Error parsing chunk header length: {0}", "HTTPMessage", (float) 100.0, "", true) },      
    			
    	{ "Unexpected chunked trailer: {0}", 
    				new TranslatableString("Unexpected chunked trailer: {0}", "HTTPMessage", (float) 100.0, "", true) },    
    			
    	{ "writeLine not supported for non header data!", 
    				new TranslatableString("writeLine not supported for non header data!", "HTTPMessage", (float) 100.0, "", true) },    
    			
    	{ "Unsupported Transfer Encoding: {0}", 
    				new TranslatableString("Unsupported Transfer Encoding: {0}", "HTTPMessage", (float) 100.0, "", true) },  
    			
    	{ "Malformed Header: {0} - expected: {1} -- {2}", 
    				new TranslatableString("Malformed Header: {0} - expected: {1} -- {2}", "HTTPMessage", (float) 150.0, "", true) },  
    	   			
    	{ "Unable to get header when message header hasn't been yet read", 
    				new TranslatableString("Unable to get header when message header hasn't been yet read", "HTTPMessage", (float) 100.0, "", true) },  
    			   	   			   	

    	{ "Unable to add header after transport has started", 
    				new TranslatableString("Unable to add header after transport has started", "HTTPMessage", (float) 100.0, "", true) },
    			   	   			   	   			   	
    	// HTTP Request
    	{ "Malformed HTTP request line: Missing request path! {0}", 
    				new TranslatableString("Malformed HTTP request line: Missing request path! {0}", "HTTPRequest", (float) 100.0, "", true) },     
    			
    	{ "Malformed HTTP Response status line: Missing http version!", 
    				new TranslatableString("Malformed HTTP Response status line: Missing http version!", "HTTPRequest", (float) 100.0, "", true) },     
    			
    	{ "Unsupported HTTP version in response: {0}. Expected HTTP/1.1", 
    				new TranslatableString("Unsupported HTTP version in response: {0}. Expected HTTP/1.1", "HTTPRequest", (float) 100.0, "", true) },    			   	      			   	   			   	
    	// HTTP Response
    	{ "Malformed HTTP Response status line: Missing status code! {0}", 
    				new TranslatableString("Malformed HTTP Response status line: Missing status code! {0}", "HTTPResponse", (float) 100.0, "", true) },           			

    	{ "Unsupported HTTP version in response: {0}. Expected HTTP/1.1", 
    				new TranslatableString("Unsupported HTTP version in response: {0}. Expected HTTP/1.1", "HTTPResponse", (float) 100.0, "", true) },    			
    			
   	
    	{ "Malformed HTTP Response status line: Missing reason string!", 
    				new TranslatableString("Malformed HTTP Response status line: Missing reason string!", "HTTPResponse", (float) 100.0, "", true) },    
    	
    	{ "Malformed HTTP Response status code: {0}", 
    				new TranslatableString("Malformed HTTP Response status code: {0}", "HTTPResponse", (float) 100.0, "", true) },    
    			
    	{ "Invalid status code: {0}", 
    				new TranslatableString("Invalid status code: {0}", "HTTPResponse", (float) 100.0, "", true) },  
    	// HTTPServer			   	   			   	   			   			   			   	
    			
    	{ "HTTP Server create", 
    				new TranslatableString("HTTP Server create", "HTTPServer", (float) 100.0, "", true) },
    			
    	{ "Exception in {0} closing", 
    				new TranslatableString("Exception in {0} closing", "HTTPServer", (float) 100.0, "", true) }, 
    				
    	{ "Failed to reestablish: {0} will try again in {1}ms", 
    				new TranslatableString("Failed to reestablish: {0} will try again in {1}ms", "HTTPServer", (float) 100.0, "", true) },    			
    				
    	{ "Reestablished: {0}", 
    				new TranslatableString("Reestablished: {0}", "HTTPServer", (float) 100.0, "", true) },   
    			
    	// HTTPClient
    	{ "HTTP Client Closed!", 
    		new TranslatableString("HTTP Client Closed!", "HTTPClient", (float) 100.0, "", true) },    			
    	{ "HTTP request retry limit reached for {0}, last response: {1}", 
    				new TranslatableString("HTTP request retry limit reached for {0}, last response: {1}", "HTTPClient", (float) 100.0, "", true) },      	
    	{ "Illegal connect state for HTTP Client", 
    		new TranslatableString("Illegal connect state for HTTP Client", "HTTPClient", (float) 100.0, "", true) },    			
    	{ "Unable to get response with no requests outstanding", 
    		new TranslatableString("Unable to get response with no requests outstanding", "HTTPClient", (float) 100.0, "", true) },    	
    		
    	// HTTPTunnel
    	{ "Unexpected response to tunnel establishment request: {0} {1}", 
    				new TranslatableString("Unexpected response to tunnel establishment request: {0} {1}", "HTTPTunnel", (float) 100.0, "", true) },      				
    	
    	{ "Illegal state in HTTP Proxy Tunnel establishment: {0}", 
    				new TranslatableString("Illegal state in HTTP Proxy Tunnel establishment: {0}", "HTTPTunnel", (float) 100.0, "", true) },     	
    				
    	{ "Illegal state in HTTP Proxy Tunnel establishment: unreachable block", 
    				new TranslatableString("Illegal state in HTTP Proxy Tunnel establishment: unreachable block", "HTTPTunnel", (float) 100.0, "", true) },    				
        
    };
}

package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * The Direct version of HttpOutResponse builds a message from a connection
 * for HttpOutboundHandler. 
 */

public class DirectHttpOutResponse extends HttpOutResponse {
	public DirectHttpOutResponse() {
	    super();
	}
	
	
	/**
	 * Build message from HTTP response.
	 * @param	rep				response wrapper object.
	 * @param	connection		containing response.
	 * @param	handler			outbound handler supplying the content mappings.
	 * @exception HttpServiceException Generic exception encapsulating 
	 *                                 any unanticipated exception.
	 */
	@Override
	public void buildResponse(HttpOutResponse rep, URLConnection connection, HttpOutboundHandler handler) throws 
		HttpServiceException{
		
		int responseCode = rep.getResponseCode();
                
		if (connection != null){
		    String key = null;
		    String value = null;
		
		    // Header index 0 is the status line on HttpURLConnection and is skipped; the loop
		    // stops at the first missing key or value.
		    for (int i =1; true;i++){
                  key = connection.getHeaderFieldKey(i);
                  value = connection.getHeaderField(i);
                  if (key == null || value == null){
                    break;
                  }
                  // Content-Type and Content-Length are matched case-insensitively and stored
                  // under one fixed spelling so the getters below can find them.
                  if (key.toLowerCase().equals("Content-Type".toLowerCase())) {
                    rep.setProperty("Content-Type", value);
                  } else if (key.toLowerCase().equals("Content-Length".toLowerCase())) {
                    rep.setProperty("Content-Length", value);
                  } else {
                    rep.setProperty(key, value);
                  }
		    }
		    // if Content-Length header property was not present it is set to what is reported 
            // by the connection (that may be -1)
		    int len = rep.getContentLength();
		    // Falls back to the connection's length only when no header gave one; the stored value
		    // can still be -1 for unknown length.
		    if (len < 0) {
        			len = connection.getContentLength();
        			rep.setProperty("Content-Length", Integer.toString(len));
		    }
			
            // if Content-Type header property was not present it is set to what is reported 
            // by the connection (that may be null)
		    String contentType = rep.getContentType();
		    if (contentType == null) {
            	contentType = connection.getContentType();
            	if (contentType != null) {
                		rep.setProperty("Content-Type", contentType);
            	} 
		    }
		    
		}
		// we now have everything to make the message head
		rep.createMessage(handler.getContentMappings());
		
		if (connection == null) return;
		
		// let's read in the body
		try {
		    InputStream is = null;
		    // error stream is read for HTTP errors on non-HTTPS connections
			if(HttpOutboundHandler.isHttpErrorCode(responseCode) && !HttpHelper.isHttps(connection)) {
				is = ((HttpURLConnection)connection).getErrorStream();
			}
			else { // Give it to them raw
				is = connection.getInputStream();
			}	
						
			rep.handleContent(is, rep.getContentLength());
	
		} catch (Exception exc) {
			throw new HttpServiceException(exc);
		}
	}
}

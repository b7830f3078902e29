package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import progress.message.broker.MgramURLHelper;
import progress.message.msg.IMgram;

/** The Direct version of HttpOutRequest builds the URLConnection for HttpOutboundHandler. */
public class DirectHttpOutRequest extends HttpOutRequest {
	public DirectHttpOutRequest() {
	   super();
	}

	/**
	 * Obtain the target URL and populate the HTTP request.
	 * While building the URL, fill in the userid and password
	 * from 
	 *   1. the X-HTTP-AuthUser and X-HTTP-AuthPassword properties or 
	 *   2. the handler's routing info
	 * @param	msg				JMS message to convert to HTTP request.
	 * @exception MessageHandlingException Message processing exception.
	 */
    @Override
	public void buildRequest(IMgram msg, HttpOutboundHandler handler) throws MessageHandlingException{
		String msgType = getMessageType(msg);
		
		// Without a message type only a GET request is accepted, and then only for a body of type
		// 1.
		if ((msgType == null) && (!isGetRequest(msg))){	
		    throw new UnsupportedJMSMessageTypeException("");
        }else if (msgType == null && msg.getSidebandData().getBodyType() != 1 ) {
            // without a message type only body type 1 is accepted
            throw new UnsupportedJMSMessageTypeException("");
        }

        // copy message properties to the request
		handleCopyAllProperties(msg);
		handleContentType(msg);


        String  messageURL = null;
        String  httpAuthUser = null;
        String  httpAuthPassword = null;

        // get URL, newly taken from message properties if set...
        if ((messageURL = MgramURLHelper.getEffectiveURLDestination(msg)) != null) {
            // only expose HTTP passwords if URL is set in message property:
            Hashtable table = msg.getSidebandData().getProperties();
            httpAuthUser = (String)table.get("X-HTTP-AuthUser");
            if (httpAuthUser != null) {
                httpAuthPassword = (String)table.get("X-HTTP-AuthPassword");
            }
        }

  
        // Falls back to the routing info when the message gave no user; a password given without a
        // user is ignored.
        if (httpAuthUser == null) { 
            httpAuthUser = handler.getHttpRoutingInfo().getUsername();
            httpAuthPassword = handler.getHttpRoutingInfo().getPassword();
        }
                
        // The user "AUTHENTICATED" means no Authorization header is added; a missing password is
        // sent as an empty string.
        if (httpAuthUser != null && !httpAuthUser.equals("AUTHENTICATED")){
            if (httpAuthPassword == null) {
                httpAuthPassword = "";
            }
            try {
                setAuthorization(httpAuthUser, httpAuthPassword);
            } catch (UnsupportedEncodingException uee) {
                // ignored: request goes out without authorization
            }
        }

		handleContent(msg);

	}

}

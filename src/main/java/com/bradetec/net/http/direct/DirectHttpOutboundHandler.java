package com.bradetec.net.http.direct;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.soap.SoapHttpOutboundHandler;

import java.net.URLConnection;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

/**
 * The Direct version of HttpOutboundHandler manages mappings of HTTP content
 * to JMS messages in both directions.  While processing an outbound JMS message,
 * the Direct version decides if it should do Direct or SOAP handling of the
 * message. For Direct handling it builds an appropriate HttpOutRequest/HttpOutResponse 
 * object, else it delegates to a SoapHttpOutboundHandler it instantiated to 
 * handle this.
 */
public class DirectHttpOutboundHandler extends HttpOutboundHandler {
    
    SoapHttpOutboundHandler m_soapDelegate = null;
    
    public DirectHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config, boolean suppressDelegate) throws ConfigurationException, HttpServiceException {
        super(connectInfo, config);
        if( ! suppressDelegate ) m_soapDelegate = new SoapHttpOutboundHandler(connectInfo, config);
    }
    
	public DirectHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config) throws ConfigurationException, HttpServiceException {
		super(connectInfo, config);
		m_soapDelegate = new SoapHttpOutboundHandler(connectInfo, config);                                        
	}
	

	@Override
    public void sendMgram(IMgram m, Thread dispatchThread) {
		// SOAP delegation is decided per message; delegatesToSoap is false when no delegate
		// exists, so a handler built with suppressDelegate always handles messages directly.
		if (delegatesToSoap(m))
			m_soapDelegate.sendMgram(m, dispatchThread);
		else 
			super.sendMgram(m, dispatchThread);
	}

	/**
	 * Returns a direct or SOAP/WS HttpOutRequest subclass object.
	 * @param	m			message currently being sent.
	 */
	@Override
    protected HttpOutRequest getHttpOutRequest(IMgram m) {
		if (delegatesToSoap(m))
			return m_soapDelegate.getHttpOutRequest(m);
		else 
			return new DirectHttpOutRequest();
	}	

	/**
	 * Returns a direct or SOAP/WS HttpOutResponse subclass object.
	 * @param	m			message currently being sent.
	 */
	@Override
    protected HttpOutResponse getHttpOutResponse(IMgram m) {
		if (delegatesToSoap(m))
			return m_soapDelegate.getHttpOutResponse(m);
		else 
			return new DirectHttpOutResponse();
	}
	

   /**
     * Process the response from an URL, for the supplied msg.
     */
	@Override
    public void handleResponse(HttpLock lock, IMgram msg, URLConnection con, HttpOutResponse response) {
		boolean sendResponse = false;	// got a response -- try to process content reply
	   	int responseCode = lock.getErrorType();
        boolean isContentReply = lock.getContentReplyExpected();

        // HTTP error codes always get a response
        boolean isErrorMessage = isHttpErrorCode(responseCode);
		// flag for later processing if err code is OK
		sendResponse = isContentReply;
        // HTTP errors always produce a reply, even when no content reply was expected.
        if (isErrorMessage) {
            buildErrorResponse(lock, msg, con, response);
            sendResponse = true;
        } else {
            if (isContentReply) {
                try {
                    response.buildResponse(response, con, this);
                } catch (Exception exc) {	
                    // A failed response build becomes a 610 error, or 413 if the message is too
                    // large; the reply is then rebuilt as an empty text/plain internal error with
                    // no connection.
                    int errCode = 610;
                    String errMsg = exc.getMessage();
                    if (HttpHelper.isMsgTooBigException(exc))   {
                        errCode = 413;
                        errMsg =  "Message size larger than configured limit (max message size).";
                        logLargeMessageWarning(response, con);
                    }
                    lock.setError(errCode);
                    lock.setMessage(errMsg);
                    response.setResponseCode(errCode);
                    response.setResponseMessage(errMsg);
                    response.setProperty("Content-Type", "text/plain");
                    response.setProperty("Content-Length", "0");
                    response.setIsInternal(true);
                    
                    buildErrorResponse(lock, msg, null, response);
                }
            }
        }
        
        if (sendResponse) {
            try{
                processContentReply(msg, response);
                // The lock is set to 200 only after the content reply is processed; a failure
                // leaves the error code 610 or 612.
                lock.setError(200); // update to OK
            } catch(ConfigurationException exc) {
                // the config key tells which error to report
                String key = exc.getConfigKey();
               // A ConfigurationException whose key is neither null nor ContentReplyUser changes
               // only the message and keeps the earlier error code.
               if (key == null) { lock.setError(610); }
                else if (key.equals("ContentReplyUser")) {
                	lock.setError(612);
                }
                lock.setMessage(exc.getMessage());
            } catch(Exception ex) {
                lock.setError(610);
                lock.setMessage(ex.getMessage());
            }
        }
	}
    
    /**
     * Build the error response, delegating to the SOAP handler when needed.
     */
    public void buildErrorResponse(HttpLock lock, IMgram msg, URLConnection con, HttpOutResponse response){
        if (delegatesToSoap(msg)) {
            m_soapDelegate.buildErrorResponse(lock, msg, con, response);
            return;
        }
        // Nothing is built when a SOAP fault is due or no content reply is expected, or when the
        // lock already holds error 612.
        if ( !shouldReplySimpleMessage(lock, msg) ) return;
        
        try{
            response.buildResponse(response, con, this);
            response.setUndeliverdReason(lock.getDmqReason());
            response.setUndeliverdExplanation(lock.getDmqMessage());
        }
        catch(HttpServiceException exc){
            lock.setError(610);
            lock.setMessage(exc.getMessage());
        }
    }
    
	/**
	 * Require SOAP faults depending on whether we delegate to
	 * SOAP handler or not. 
	 */
	@Override
    public boolean shouldReplyFault(HttpLock lock, IMgram m) {
		if (delegatesToSoap(m))
			return m_soapDelegate.shouldReplyFault(lock,m);
		else
			return super.shouldReplyFault(lock, m);
	}
	
	/**
	 * Depending on whether we want to delegate this message to 
	 * SoapHttpOutboundHandler or try to do it here in the Direct 
	 * handler.
	 * @return	true if delegation is to be performed. false otherwise
	 */
	private boolean delegatesToSoap(IMgram m) {
		if (m_soapDelegate == null || m == null)
			return false;
		ISidebandData sd = m.getSidebandData();
		if (sd == null)
			return false;
		
		// Either property is enough: any X-WS-MessagePolicy value, or X-HTTP-ReplyAsSOAP set to
		// true; a non-Boolean ReplyAsSOAP value would throw ClassCastException.
		Boolean replyAsSoap = (Boolean)sd.getProperty("X-HTTP-ReplyAsSOAP");
		// a set WS message policy also means replying as SOAP
		String wspolicy = (String)sd.getProperty("X-WS-MessagePolicy");
		return (wspolicy != null) || (replyAsSoap != null && replyAsSoap.booleanValue());
		
	}
    
    /**
     * Should we make a simple message.
     * @param lock mutex.
     * @param m message requested.
     * @return true if simple message should be made.
     */
    @Override
    public boolean shouldReplySimpleMessage(HttpLock lock, IMgram m) {
        // A fault reply takes precedence, so a simple message and a fault are never both produced.
        if (shouldReplyFault(lock, m)) return false;
        return (lock.getContentReplyExpected() 
                    && lock.getErrorType() != 612);
    }
}

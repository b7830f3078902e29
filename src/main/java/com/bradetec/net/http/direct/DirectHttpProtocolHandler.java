package com.bradetec.net.http.direct;

import com.bradetec.net.http.DestinationLookupException;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpProtocolHandler;
import com.bradetec.net.http.HttpRequestContext;
import com.bradetec.net.http.MessageHandlingException;

import java.io.UnsupportedEncodingException;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.ProgressPasswordUser;

/**
 * The protocol handler to handle DirectHTTP request.
 * 
 */
public class DirectHttpProtocolHandler extends HttpProtocolHandler
{
	/**
	 * Marks the reply-to of a request/reply message so replies come back through this direct
	 * handler.
	 */
	protected static final String REPLYTO_TYPE_DIRECT = "DIRECT";
	
	public DirectHttpInConfig config = null;
	
	/**
	 * Create a new DirectHttpProtocolHandler instance.
     * @param config   The configuration information.
	 */
	public DirectHttpProtocolHandler(HttpConfigInfo config)
	{
		super(config);
		
		if (DebugState.GLOBAL_DEBUG_ON)
			debugName("DirectHttpProtocolHandler " + config.toString());
		
		// Wraps the generic configuration once; every request served by this handler reads the
		// same DirectHttpInConfig.
		this.config = new DirectHttpInConfig(config);
	}
	
	/**
	 * The factory method that will create a new DirectHttpInRequest instance.
	 * 
	 * @param req The mortbay request instance
	 * @return The new DirectHttpInRequest instance
	 */
	public HttpInRequest getInRequest(HttpRequest req)
	{
		return new DirectHttpInRequest(req);
	}
	
	/**
	 * The factory method that will create a new DirectHttpInResponse instance.
	 * 
	 * @param res The HttpResponse instance
	 * @return The new DirectHttpInResponse instance
	 */
	public HttpInResponse getInResponse(HttpResponse res)
	{
		return new DirectHttpInResponse(res);
	}	
	
	/**
	 * Authenticate the in bound request.
     * @param request   Input HttpInRequest.
     * @return          the authenticated ProgressPasswordUser instance.
	 */
	public ProgressPasswordUser authenticate(HttpInRequest request)
	{
	    // The false argument is passed unconditionally; the other switches come from the
	    // configured DirectHttpInConfig.
	    return super.authenticate(request, 
	    						  config.user, 
	    						  false,
	    						  config.basicAuthentication,
	    						  config.userPreconfigured,
	    						  config.certificateAuthentication);
	}
	
	/**
	 * If basic authentication supported.
	 */
	final public boolean isBasicAuthSupported()
    {
	    return config.basicAuthentication;
    }
	
	/**
	 * Service the DirectHTTP request.
	 * 
	 * @param req The input HttpInRequest instance
     * @param res  The HttpInResponse instance
	 * @param httpContext The HttpClientContext instance
	 */
	public void service(HttpInRequest 	      req,  
					  	HttpInResponse        res,										
					  	HttpClientContext     httpContext)
	{
		// Both casts assume the factory methods above built the request and response; any other
		// type throws ClassCastException.
		DirectHttpInRequest request 	= (DirectHttpInRequest)req;
		DirectHttpInResponse response 	= (DirectHttpInResponse)res;
		
		try
		{		
			// No client context available
			if (httpContext == null)
			{
				// Server internal error
				response.createResponse(HttpResponse.__500_Internal_Server_Error, "Service temporarily unavailable.");
				
				return;
			}
						
			// Order matters: a URL-based receive is checked first, then a configured receive
			// queue, and only otherwise is the request treated as a post.
			if (config.isURLReceive())
			{
				try
				{	
					request.mapReceiveDestination(config);
				}
				catch (DestinationLookupException de)
				{
				    // Destination lookup failures get their own status code so clients can tell
				    // them apart from a missing destination (404).
				    final int statusCode = 505;
					response.createResponse(statusCode, de.getMessage());
					
					return;
				}
				catch (Exception e)
				{
					int errcode = HttpResponse.__404_Not_Found;
					// getMessage() may be null, which would throw here and fall through to the
					// outer handler as a 400 response.
					if (e.getMessage().startsWith("HTTP_NOT_AUTHORIZED"))
					{
						errcode = HttpResponse.__401_Unauthorized;
					}
					response.createResponse(errcode, e.getMessage());

					return;
				}
				
				// File retrieval bypasses the queue entirely and returns the file bytes directly.
				if (request.isFileRetrival())
				{
					DoFileReceive(request, response);
					return;
				}
				
				doReceiveFromQueue(request, response, httpContext, request.getReceiveQueueName());
				return;
			}
			
			if (config.isReceive())
			{			
				doReceiveFromQueue(request, response, httpContext, config.receiveQueue);
				return;
			}
			
			// Regular message post request
			try
			{
				request.mapJMSDestination(config);
			}
			catch (Exception e)
			{
				final int errorCode = 506;
			    response.createResponse(errorCode, e.getMessage());
			    
				return;
			}
			
			// create message
			Message message = request.handleMessage(config);
			
			// Make sure we don't exceed limits
			if (checkMaxMessageSize(message.getBodySize(), request, response) == false)
				return;
						
			// Only request/reply mode needs a reply-to; oneway posts are answered from the send
			// result alone.
			if ( !(config.isOneway()) )
				setRequestReplyTo(message, REPLYTO_TYPE_DIRECT, httpContext);
			
			// Send request to the CSC.
			HttpRequestContext reqContext = sendMessageReusableLock(message, httpContext);
			// The lock carries the outcome of the send: an expected content reply, or an error
			// type plus message.
			HttpLock lock = reqContext.getHttpLock();
			
			// process content reply before other type of response for the case, both DMQ and mgram exist
			if(lock.getContentReplyExpected() && reqContext.getMgram() != null)
			{
				try
				{
					// The content reply is encoded with the client's own request encoding, unlike
					// queue receives which always use ISO-8859-1.
					response.createEncodedContentResponse(reqContext.getMgram(), request.getCharacterEncoding());
				}
				catch (MessageHandlingException e)
				{
					// content reply conversion failed
					response.createResponse(HttpResponse.__500_Internal_Server_Error, e.getMessage());
					
					// Log the failure
					final int dmqReason = 10;
					// A reply that cannot be converted is dead-lettered so it is not lost; the
					// client still gets a 500.
					String msg = getPrBundleMsg("HTTP_DIRECT_UNSUPPORTED_MESSAGE_TYPE");
					dmqNoException(reqContext.getMgram(), dmqReason, msg);	
				}
				catch (Exception e)
				{
					// content reply conversion failed
			        response.createResponse(HttpResponse.__500_Internal_Server_Error, "Failed to process content reply.");
			        
					// Log the failure
			        final int dmqReason = 4;
					String msg = getPrBundleMsg("HTTP_DIRECT_CONNECTION_UNREACHABLE");
					dmqNoException(reqContext.getMgram(), dmqReason, msg);		        		        
				}		        
			}
			else if(lock.getErrorType() == 200
					|| lock.getErrorType() == 202)
				response.createResponse(HttpResponse.__200_OK);
			else
			    response.createResponse(lock.getErrorType(), lock.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
		    // Declared before the generic handler so encoding problems map to 400 with a fixed
		    // message.
		    response.createResponse(HttpResponse.__400_Bad_Request, "Unsupported encoding");
		}
		catch (Exception e)
		{
			
		    // check if it is problem due to stream size exceeding limit.
		    if (HttpHelper.isMsgTooBigException(e))
		    {
		        //log warning about large max msg size and message dropped.
		        response.create413MessageTooLargeResponse();
		        // An oversized body yields 413 and a logged warning rather than a generic 400.
		        logLargeMessageWarning(request);
		    }
		    else
		    	response.createResponse(HttpResponse.__400_Bad_Request, "Invalid request: " + e.getMessage());
		}		
	}
	
	/**
	 * Reads a file named by the request and returns it as text/xml; any failure becomes a 404, and
	 * anything else thrown is swallowed.
	 */
	private void DoFileReceive(DirectHttpInRequest request, DirectHttpInResponse response)
	{	
		try
		{
			byte[] aFile = null;
			try
			{
				aFile = request.readSonicfsFile();
				
				// Make sure we don't exceed limits
				if (checkMaxMessageSize(aFile.length, request, response) == false)
					return;				
				
				response.createByteArrayContentResponse(aFile, "text/xml");
			}
			catch (Exception e)
			{
			    response.createResponse(HttpResponse.__404_Not_Found, e.getMessage());
			    
			}
		}
		catch (Throwable t)
		{
		}
	}
	
	/** 
	 * check receive queue to get message if available
	 */
	private void doReceiveFromQueue(DirectHttpInRequest request, 
			DirectHttpInResponse response, HttpClientContext httpContext, String qName)
	{
		IMgram mgram = null;

		try
		{
			// contentReplyTimeout is in seconds; e.g. 3 becomes a 3000 ms wait.
			HttpRequestContext reqContext = receiveMessageAndWait(qName, httpContext, config.contentReplyTimeout * 1000); // wait time in milliseconds
			HttpLock lock = reqContext.getHttpLock();
            
			// Any status other than 200 from the receive is passed straight back to the client.
			if(lock.getErrorType() != 200)
			    response.createResponse(lock.getErrorType(), lock.getMessage());
			else
			{
                // retrieve message returned
                mgram = reqContext.getMgram();

                if (mgram == null)
                {
                    HttpConstants.DEBUG("Request queue empty", 1);
                    // A null mgram covers both an empty queue and a wait that timed out; both are
                    // reported as 204.
                    response.createResponse(HttpResponse.__204_No_Content, "The receive queue is empty, or the request timed out while waiting for the next message.");
                }
                else // got message from receive Queue
                {
                	// Make sure we don't exceed limits
        			if (checkMaxMessageSize(mgram.getBodyLength(), request, response) == false)
        				return;				
                	
	                // If conversion fails the message is restored to the queue so the failure does
	                // not lose it.
	                try
                    {
                        // convert jms message into HTTP format
                        response.createEncodedContentResponse(mgram, "ISO-8859-1");
                    }
	                catch (Exception e)
                    {
					    // restore the message with encoding errors
					    restore(mgram, qName);
					    
					    // content reply conversion failed
						response.createResponse(HttpResponse.__500_Internal_Server_Error, "Failed to process receive request.");
                    }
	                
					// The ack runs whether or not conversion succeeded; ack failures are ignored.
					try     // acknowledge the message to remove from queue
					{
					   ack(mgram);
					}
					catch (Exception e)
					{
					}
                }
			}
		}
		catch (Exception e)
		{
		    response.createResponse(HttpResponse.__500_Internal_Server_Error, "Failed to process receive request.");
		}
		catch (Throwable t)
		{
		}
	}
}

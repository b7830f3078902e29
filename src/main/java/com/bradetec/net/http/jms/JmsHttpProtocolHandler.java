/*
 * Handles each incoming JMS-over-HTTP request. It picks a command from the X-JMS-Action header or
 * from the configuration, and lets that command parse the request into a message. It then either
 * sends that message and reports the outcome, or polls the receive queue and returns the next
 * message. The JmsHttpConfig built in the constructor is shared by every request and supplies the
 * authentication switches, the one-way and receive modes and the content mappings. service casts
 * its request and response to the types made by getInRequest and getInResponse, so both must come
 * from this handler.
 */
package com.bradetec.net.http.jms;

import com.bradetec.net.http.AccessController;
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
 ** For every request received, the JMS protocol handler processes the
 ** "X-JMS-" headers and constructs a message to be routed.
 **
 ** The destination is given by the "X-JMS-DestinationQueue" or
 ** "X-JMS-DestinationTopic" header.
 **
 ** A reply destination is given by the "X-JMS-ReplyToQueue" or
 ** "X-JMS-ReplyToTopic" header.
 **/
public class JmsHttpProtocolHandler extends HttpProtocolHandler
{
    /**
     * Reply-to type passed to setRequestReplyTo for two-way sends.
     */
    protected static final String REPLYTO_TYPE_JMS  = "JMS";
    /**
     * Parsed once from the constructor's HttpConfigInfo and only read afterwards.
     */
    private JmsHttpConfig       config                  = null;

    public JmsHttpProtocolHandler(HttpConfigInfo config)
    {
        super(config);
        if(DebugState.GLOBAL_DEBUG_ON)
        {
            debugName("JmsHttpProtocolHandler " + config.toString());
        }
        // Parse the Configuration Object
        this.config         = new JmsHttpConfig(config);
    }

    public HttpInRequest    getInRequest(HttpRequest req)
    {
      return new JmsHttpInRequest(req);
    }

    public HttpInResponse   getInResponse(HttpResponse res)
    {
      return new JmsHttpInResponse(res);
    }

    public ProgressPasswordUser authenticate(HttpInRequest request)
    {
        AccessController.getController();
        ProgressPasswordUser user = null;
        // Delegates with the configured user and the switches for header, basic, preconfigured and
        // certificate authentication.
        return super.authenticate(request,config.user,config.headerAuthentication,config.basicAuthentication, config.userPreconfigured, config.certificateAuthentication);
    }

    public final boolean isBasicAuthSupported()
     {
       return config.basicAuthentication;
     }

    public void service(HttpInRequest req, HttpInResponse resp, HttpClientContext httpContext)
      {
      JmsHttpInRequest  request   = (JmsHttpInRequest) req;
      JmsHttpInResponse response  = (JmsHttpInResponse) resp;
      // Never changed in this method, so the createResponse calls here add no reference id header,
      // since that requires id > 0.
      long              uniqueId  = -1;

      try
        {

          request.getProperty("X-JMS-Version", false);
          String    action    = request.getProperty("X-JMS-Action", false);
          JmsHttpCommand  command = null;

          // Actions match case-insensitively; with no action header, the configuration's receive
          // flag picks between polling and sending.
          if (action != null)
            {
              if (action.equalsIgnoreCase("push-msg"))
                {
                  command = new JmsHttpCommandSend(config, httpContext);
                }
              else if (action.equalsIgnoreCase("confirm-push"))
                {
                  command = new JmsHttpCommandConfirmSend(config);
                }
              else if (action.equalsIgnoreCase("pull-msg"))
                {
                  command = new JmsHttpCommandPoll(config, httpContext, this);
                }
            }
          else
            {
              if (config.isReceive() == true)
                {
                  command = new JmsHttpCommandPoll(config, httpContext, this);
                }
              else
                {
                  command = new JmsHttpCommandSend(config, httpContext);
                }
            }

          // A non-null message goes down the send path; a null result leads either to polling or
          // to a response without sending.
          Message message = command.parseRequest(request, config);

          if (message != null)
            {
              // Without a client context the message cannot be sent, so the client gets a 500.
              if (httpContext == null)
                {
                  response.createResponse(uniqueId, 500, "Service temporarily unavailable.");
                }
              else
                {
                  // checkMaxMessageSize is given the response, and when it returns false nothing
                  // further is written or sent here.
                  if (checkMaxMessageSize(message.getBodySize(), request, response))
                  {
                    // Only two-way configurations attach a reply-to destination.
                    if (!config.isOneway())
                        setRequestReplyTo(message, REPLYTO_TYPE_JMS, httpContext);

                    // send and wait for ack, or receive a reply
                    HttpRequestContext reqContext = sendMessageReusableLock(message, httpContext);
                    HttpLock lock = reqContext.getHttpLock();  

                    // A content reply is returned only when the lock expects one and a reply
                    // message arrived. On an encoding failure the client gets a 500 and the reply
                    // goes to dmqNoException, with one reason code for an unsupported type and
                    // another for any other error.
                    if (lock.getContentReplyExpected() == true && reqContext.getMgram() != null)
                    {
                        try
                        {
                            response.createEncodedContentResponse(reqContext.getMgram(), "ISO-8859-1");
                        }
                        catch (MessageHandlingException mhe)
                        {
                          response.createResponse(500, mhe.getMessage());
                          int dmqReason = 10;
                          String msg = getPrBundleMsg("HTTP_DIRECT_UNSUPPORTED_MESSAGE_TYPE");
                          dmqNoException(reqContext.getMgram(), dmqReason, msg);
                         }
                        catch (Exception e)
                        {
                          response.createResponse(500, "Failed to process content reply.");
                          int dmqReason = 4;
                          String msg = getPrBundleMsg("HTTP_DIRECT_CONNECTION_UNREACHABLE");
                          dmqNoException(reqContext.getMgram(), dmqReason, msg);
                        }
                    }
                    else
                    {
                        // A lock error type of 200 counts as success, and the command then writes
                        // its own reply; any other value becomes the HTTP status, with the lock's
                        // message as the reason.
                        if (lock.getErrorType() != 200)
                            response.createResponse(uniqueId, lock.getErrorType(), lock.getMessage());
                        else
                            command.createResponse(response, message);
                    }
                  }
                }
            }
          else
            {
                // A poll command, whether requested by action or chosen by the configuration,
                // polls the receive queue.
                if (command instanceof JmsHttpCommandPoll)
                  {
                      // Waits on the request's receive queue for up to its receive timeout, which
                      // is at least 1000.
                      HttpRequestContext reqContext = receiveMessageAndWait(request.getReceiveQueue(), httpContext, request.getReceiveTimeout());
                      HttpLock lock = reqContext.getHttpLock();
                      if (lock.getErrorType() != 200)
                      {
                          response.createResponse(uniqueId, lock.getErrorType(), lock.getMessage());
                      }
                      else
                      {
                          IMgram mgram = reqContext.getMgram();
                          if (mgram != null)
                          {
                              try
                              {
                                  // ack runs only after the response body is built; if building
                                  // fails, restore puts the message back on the receive queue
                                  // instead.
                                  command.createEncodedContentResponse(response, mgram, "ISO-8859-1");
                                  try
                                  {
                                      // only remove the message if there were no errors
                                      ack(mgram);
                                  }
                                  catch (Exception e)
                                  {
                                      // ignored
                                  }
                              }
                              catch (Exception mhe)
                              {
                                  restore(mgram, request.getReceiveQueue());
                              }
                          }
                          else
                          {
                              // A null message after the wait, whether the queue was empty or the
                              // wait ran out, returns 204.
                              HttpConstants.DEBUG("Request queue empty", 0);
                              response.createResponse(uniqueId,
                              204,
                              "The receive queue is empty, or the request timed out while waiting for the next message.");
                          }
                      }
                  }
                  else
                  {
                     // probably duplicate entry
                  if (action.equalsIgnoreCase("push-msg"))
                    {
                      // A push that parsed to no message is answered with 400 and treated as a
                      // duplicate.
                      response.createResponse(uniqueId,
                                  400,
                                  "Duplicate id detected.  Message will be discarded.");
                    }
                  else
                    {
                      // Other non-poll commands, such as a confirm, write their own response
                      // without a message.
                      command.createResponse(response, null);
                    }
                  } // ends else if not a JMS Pull Style Application
            }
        } // ends try
      catch (UnsupportedEncodingException uee)
        {
          // An unsupported character encoding is answered as a client error (400).
          response.createResponse(uniqueId, 400, "Unsupported encoding");
        }
      catch (Exception e)
        {
            // Oversize messages get a 413 and a logged warning; any other failure becomes a 400
            // carrying the exception text.
            if (HttpHelper.isMsgTooBigException(e))
            {
                response.create413MessageTooLargeResponse();              
                logLargeMessageWarning(request);
            }
            else
            {
                response.createResponse(uniqueId, 400, "Invalid request: " + e.getMessage());
            }
        }
      } // ends service()




} // ends  class JmsHttpProtocolHandler

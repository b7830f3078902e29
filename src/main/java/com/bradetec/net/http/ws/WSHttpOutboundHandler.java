/*
 * Delivers JMS messages to HTTP web-service endpoints through Axis handler chains. The constructor
 * builds an AxisClient and two targeted chains that share one HTTPSender and one response chain.
 * The normal chain runs policy, addressing, reliable-messaging, SOAP-fixing and security handlers
 * on requests. The resend chain runs only a separate reliable-messaging handler. sendMgram builds
 * the outbound request, turns its content into an Axis Message and stores request, response,
 * handler, message and lock in the MessageContext before invoking the chain. Failures set an error
 * code and message on the lock and are finished through onResponse, which acks or dead-letters the
 * message and handles the response.
 */
package com.bradetec.net.http.ws;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.Http2Mgram;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.soap.SOAPUtils;
import com.bradetec.net.http.soap.SoapHttpOutboundHandler;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.AddressingFromJMSHandler;
import com.bradetec.ws.axis.handlers.AddressingHandlerWrapper;
import com.bradetec.ws.axis.handlers.AddressingToJMSHandler;
import com.bradetec.ws.axis.handlers.ApplicationResponseHandler;
import com.bradetec.ws.axis.handlers.LogHandler;
import com.bradetec.ws.axis.handlers.NullifyRecorder;
import com.bradetec.ws.axis.handlers.PolicyFromJMSHandler;
import com.bradetec.ws.axis.handlers.PolicyFromOperationContextHandler;
import com.bradetec.ws.axis.handlers.RMHandler;
import com.bradetec.ws.axis.handlers.SOAPFixer;
import com.bradetec.ws.axis.handlers.SecurityHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleChain;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.client.AxisClient;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.soap.SOAPConstants;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

public class WSHttpOutboundHandler extends SoapHttpOutboundHandler
{
    /**
     * In this class it is only used to create each MessageContext and is returned by
     * getAxisClient.
     */
    private AxisClient m_axisEngine;
    private SimpleTargetedChain m_axisChain;
    private SimpleTargetedChain m_axisResendChain;
    /**
     * Created only when protocol debug is on at construction time, and then shared by the request,
     * response and resend chains.
     */
    private LogHandler m_logHandler = null;
    private DebugObject DEB = new DebugObject("WebServicesOutbound");
    
    /**
     * Constructor for the {@link HttpOutboundHandler} HTTP client.  
     * @param connectInfo ConnectionInfo handler to access broker
     * @param config HttpConfigInfo info
     * @exception HttpServiceException and other runtime exceptions
     */
    public WSHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
        throws ConfigurationException, HttpServiceException
    {
        super(connectInfo, config, true);
        // The chains must exist before any sendMgram, since every send goes through them.
        constructAxisEngine();
    }


    /**
     * Abstract method to generate an HttpOutRequest (or a subclass) object
     */
    @Override
    public HttpOutRequest getHttpOutRequest(IMgram m)
    {
        return new WSHttpOutRequest();
    }

    /**
     * Abstract method to generate an HttpOutResponse (or a subclass) object
     */
    @Override
    public HttpOutResponse getHttpOutResponse(IMgram m)
    {
        return new WSHttpOutResponse();
    }

    
    /**
     * This is the main thread for pushing JMS messages into an
     * outbound HTTP protocol.
     * @param mgram the message to be delivered to an HTTP Connection
     * @param dispatchThread this thread
     */
    @Override
    public void sendMgram(IMgram mgram, Thread dispatchThread)
    {
        HttpLock lock = new HttpLock(610L);
        boolean responseAvailable = false;
        
        // A synchronous request expects a content reply, which needs m_httpCC; without it the send
        // fails at once with an HttpServiceException.
        boolean isContentReply = isSyncRequest(mgram);
        lock.setContentReplyExpected(isContentReply);
        
        HttpOutRequest request = getHttpOutRequest(mgram);
        HttpOutResponse response = getHttpOutResponse(mgram);
        MessageContext mc = null;
        
        try
        {
            if (isContentReply && m_httpCC == null)
            {
                throw new HttpServiceException("Failed to authenticate reply-to user.");
            }

            // if there is an error below, the HttpServiceException must
            // be formatted as per HTTP protocol or the client/browser
            // will rightfully remove messages from the destination
            request.buildRequest(mgram, this);

            mc = new MessageContext(m_axisEngine);
            sendAxis(mc,request, response, this, lock,mgram);
            responseAvailable = false;
        }
        catch (HttpServiceException e)
        {
            BrokerComponent.getComponentContext().logMessage("Error processing HTTP Direct outbound request: ",
                                                             e,
                                                             BrokerComponent.getLevelWarning()
                                                             .intValue()
                                                            );
            
            // Error codes: HttpServiceException sets 612, and MessageHandlingException or any
            // other Throwable sets 610. The message is the exception class and text in each case.
            responseAvailable = true;
            lock.setMessage(e.getClass().getName() + ", " + e.getMessage());
            lock.setError(612);
        }
        catch (MessageHandlingException e)
        {
            BrokerComponent.getComponentContext().logMessage("Error processing HTTP Direct outbound request: ",
                                                             e,
                                                             BrokerComponent.getLevelWarning()
                                                             .intValue()
                                                            );
            
            responseAvailable = true;
            lock.setError(610);
            lock.setMessage(e.getClass().getName() + ", " + e.getMessage());
        }
        catch (AxisFault af)
        {
            // Returns straight away because handleAxisFault calls onResponse itself; going on
            // would finish the message twice.
            handleAxisFault(request, mgram, response, lock, mc, af);
            return;
        }
        catch (Throwable t)
        {
            BrokerComponent.getComponentContext().logMessage(t, BrokerComponent.getLevelWarning()
                                                             .intValue()
                                                            );
            
            responseAvailable = true;
            lock.setError(610);
            lock.setMessage(t.getClass().getName() + ", " + t.getMessage());
        }

        // If an exception was thrown, then we will process the response
        // here instead of in the response callback
        if (!responseAvailable)
            return;
        
        // The lock's error code and message become the HTTP response code and message before the
        // shared response handling.
        response.setResponseCode(lock.getErrorType());
        response.setResponseMessage(lock.getMessage());

        onResponse(lock, mgram, request, response);
        
    }

    /**
     * @param request
     * @param m
     * @param response
     * @param lock
     * @param mc
     * @param af
     */
    private void handleAxisFault(HttpOutRequest request, IMgram m, HttpOutResponse response, HttpLock lock, MessageContext mc, AxisFault af)
    {
        // We prefer to send a SOAP Fault, but fall back to the fault dump
        // if one cannot be built.

        String msg = null;
        // Past the pivot, the sender has already run, so the fault came while handling the reply
        // rather than the request.
        if (mc != null && mc.getPastPivot())
            msg = "Error processing HTTP Direct outbound reply: ";
        else
            msg = "Error processing HTTP Direct outbound request: ";

        String fault = null;
        {
            // The fault envelope is always SOAP 1.1, whatever the version of the request.
            Message axisMessage = SOAPUtils.createEmptyMessage(SOAPUtils.getSoapConstants("SOAP 1.1"));
            try
            {
                SOAPFault soapFault = (SOAPFault)axisMessage.getSOAPBody().addFault();
                // This changes the fault itself, so its fault string now starts with the prefix,
                // for example "Error processing HTTP Direct outbound request: " followed by the
                // original text.
                af.setFaultString(msg + af.getFaultString());
                soapFault.setFault(af);
                fault = axisMessage.getSOAPEnvelope().toString();
            }
            catch (Exception ex)
            {
            }
        }
    
        // If the SOAP fault could not be built, the exception is ignored and Axis's text dump of
        // the fault is used instead.
        if (fault == null)
        {
            fault = af.dumpToString();
        }
        
        // Every Axis fault is reported with code 616, and the fault XML or dump becomes the
        // message.
        lock.setError(616);
        lock.setMessage(fault);
        
        response.setResponseCode(lock.getErrorType());
        response.setResponseMessage(lock.getMessage());
        
        // The exchange correlator from the context, if any, is passed back on the response so it
        // can be matched to the exchange.
        String wscorr = null;
        if (mc != null)
        	wscorr = (String)mc.getProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR");
        if (wscorr != null)
        	response.setProperty("X-WS-MessageExchangeCorrelator", wscorr);
         
        onResponse(lock, m, request, response);
    }
    
    /**
     * Callback for the response from the server.
     */
    public void onResponse(HttpLock lock, IMgram mgram, HttpOutRequest request, HttpOutResponse response)
    {
        try
        {
            // The message is acked or dead-lettered first; then undelivered headers are saved and
            // the response handled. The cast assumes the response came from getHttpOutResponse.
            // Any Throwable here is only handed to the debug output.
            ackOrDmq(lock, mgram);
            
            // Preserve 
            ((WSHttpOutResponse)response).saveUndeliveredHeaders(request.getInvalidHeaders());
            
            handleResponse(lock, mgram, null, response);
        }
        catch (Throwable t)
        {
            HttpConstants.DEBUG(t, 0);
        }
    }

    private void constructAxisEngine()
    {
        // initialize the Axis engine
        if (DebugObjects.getProtocolDebug().getDebug())
        {
           m_logHandler = new LogHandler(BrokerComponent.getBrokerComponent().getBrokerName()+".wsoutbound.log");
        }
        // Handlers run in the order added. Logging comes last on requests and first on responses,
        // so it sees the message as sent and as received.
        SimpleChain requestChain = new SimpleChain();
        requestChain.addHandler(new NullifyRecorder());
        requestChain.addHandler(new PolicyFromJMSHandler());
        requestChain.addHandler(new AddressingFromJMSHandler());
        requestChain.addHandler(new RMHandler());
        requestChain.addHandler(new AddressingHandlerWrapper());
        requestChain.addHandler(new SOAPFixer());        
        requestChain.addHandler(new SecurityHandler());
        if (m_logHandler != null)
            requestChain.addHandler(m_logHandler);


        SimpleChain responseChain = new SimpleChain();
        if (m_logHandler != null)
            responseChain.addHandler(m_logHandler);
        responseChain.addHandler(new PolicyFromOperationContextHandler());
        responseChain.addHandler(new SecurityHandler());
        
        responseChain.addHandler(new AddressingHandlerWrapper());
        responseChain.addHandler(new RMHandler());
        responseChain.addHandler(new AddressingToJMSHandler());
        responseChain.addHandler(new ApplicationResponseHandler());

        // One sender instance is the pivot of both the normal and the resend chain.
        HTTPSender sender = new HTTPSender();

        m_axisChain = new SimpleTargetedChain(requestChain, sender, responseChain);
        m_axisChain.init();

        SimpleChain requestResendChain = new SimpleChain();
        RMHandler resendRMHandler = new RMHandler();
        // The resend chain has its own RMHandler, marked with reserveForResending, and no policy,
        // addressing, SOAPFixer or security step. Resent messages reuse the same response chain.
        resendRMHandler.reserveForResending();
        requestResendChain.addHandler(resendRMHandler);
        if (m_logHandler != null)
            requestResendChain.addHandler(m_logHandler);

        m_axisResendChain = new SimpleTargetedChain(requestResendChain, sender, responseChain);
        m_axisResendChain.init();

        m_axisEngine = new AxisClient();
        
        
        
    }
    
    public void sendAxis(MessageContext mc, HttpOutRequest request, HttpOutResponse response, HttpOutboundHandler handler, HttpLock lock, IMgram mg) throws AxisFault, SOAPException, IOException
    {
        // A local copy of the field, holding the same value.
        AxisClient m_axisEngine = this.m_axisEngine;
        mc.setProperty("enableNamespacePrefixOptimization", new Boolean(false));
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The request properties are read before the content is streamed, and are later exposed to
        // handlers through the context.
        Hashtable properties = request.getProperties();
        request.contentToStream(baos);
        
        // The cast assumes the request came from getHttpOutRequest; the SOAP constants follow the
        // version of that request.
        SOAPConstants soapConstants = SOAPUtils.getSoapConstants(((WSHttpOutRequest)request).getSoapVersion());
        mc.setSOAPConstants(soapConstants);
        
        
        // A text body is decoded with the charset it was written in (that of the content type,
        // else ISO-8859-1); any other body is passed as raw bytes, which Axis reads as UTF-8.
        String charset = HttpHelper.extractCharset(request.getContentType());
        String type = request.getMessageType(mg);
        // For example, "text/xml; charset=UTF-8" decodes as UTF-8, a text or XML type with no
        // charset decodes as ISO-8859-1, and any other type with no charset stays as raw bytes.
        if (charset == null && (Http2Mgram.TYPE_TEXT.equals(type) || Http2Mgram.TYPE_XML.equals(type)))
            charset = "ISO-8859-1";
        Message m = (charset == null) ? new Message(baos.toByteArray()) : new Message(baos.toString(charset));
        
        // Fix headers, we get thrown off by SOAPHeader spur in the message. 
        SOAPEnvelope  env = m.getSOAPEnvelope();
        SOAPBody b = (SOAPBody)env.getBody();
        Vector v = env.getHeaders();
        
        // We re-set headers here because an SOAPHeader was being used as a fake
        // root for the purpose of partial soap parsing
        
        // Remove them from their current home.
        env.removeHeaders();
        
        // Headers are added back in the order they were read from the vector taken before
        // removeHeaders.
        for (int i = 0; i < v.size(); i++)
        {
            env.addHeader((SOAPHeaderElement)v.elementAt(i));
        }

        // We fix the body here for safety -- it is thrown off as well, you see.
        if (b != null)
        {
            // The body is detached and set again so it becomes a direct child of the envelope.
            b.detachNode();
            env.setBody(b);
        }
        // Handlers in the chain reach the request, response, handler, JMS message and lock only
        // through these context properties.
        mc.setProperty("com.bradetec.net.http.HttpOutRequest", request);
        mc.setProperty("com.bradetec.net.http.HttpOutResponse", response);
        mc.setProperty("HTTP_OUT_REQUEST_PROPERTIES", properties);
        mc.setProperty("com.bradetec.net.http.HttpOutboundHandler", handler);
        mc.setProperty("progress.message.msg.IMgram", mg);
        mc.setProperty("com.bradetec.net.http.HttpLock", lock);
        
        
        // The message is set only after headers and body are restored, so handlers see the
        // corrected envelope.
        mc.setMessage(m);
        
        // Always goes through the normal chain; resendAxis is the only path to the resend chain.
        this.sendAxis(mc);
    }
    
    
    public AxisClient getAxisClient()
    {
    	return m_axisEngine;
    }
    
    public void resendAxis(MessageContext mc) throws AxisFault, SOAPException, IOException
    {
        sendAxis(this.m_axisResendChain, mc);
    }
    
    
    public void sendAxis(MessageContext mc) throws AxisFault, SOAPException, IOException
    {
        sendAxis(this.m_axisChain, mc);
    }

    
    public void sendAxis(SimpleTargetedChain chain, MessageContext mc) throws AxisFault, SOAPException, IOException
    {

        try {
            AxisMessageContextApplier.applyCurrentMessageContext(mc);
            chain.invoke(mc);
        }
        catch (AxisFault af)
        {
            // A fault counts as handled only when the context holds this exact fault object
            // (reference equality). Then it is dropped and the caller sees a normal return, so
            // sendMgram does not report it.
            if (mc.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == af)
            {
                // The fault has already been processed, so it is not rethrown
                DebugObjects.getHandlerDebug().debug("Fault Handled");
            }
            else
            {
                throw af;
            }
        }
    }

}

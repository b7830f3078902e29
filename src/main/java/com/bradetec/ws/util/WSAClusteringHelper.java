/*
 * Relays WS-Addressing SOAP requests between brokers in a cluster. A broker forwards a request by
 * publishing a Sonic message on the inbound WSA subject to a neighbouring broker. The receiving
 * broker reads the HTTP details, the caller's security context and the SOAP envelope back out of
 * that message. It rebuilds an HTTP request, finds the local HTTP acceptor whose URL prefixes the
 * wsa:To address, and hands the request to that acceptor's web-service handler. start must run
 * before forward, because forward publishes on the interbroker session that start's subscription
 * step stores.
 */
package com.bradetec.ws.util;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpClientContextManager;
import com.bradetec.net.http.soap.SonicSoapVerifier;
import com.bradetec.net.http.ws.ForwardedWSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.rm.common.AddressBinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.types.URI;
import org.mortbay.http.HttpRequest;
import org.w3c.dom.NodeList;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.IClientContext;
import progress.message.interbroker.Interbroker;
import progress.message.interbroker.InterbrokerSession;
import progress.message.net.http.server.HttpConnectionHandler;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.Session;

public class WSAClusteringHelper
{
    
    public static final short VERSION = 0;
    /**
     * The inbound message subject is this prefix followed by "inboundMessage".
     */
    public static final String WSA_SUBJECT_PREFIX = "$ISYS.WSA.";
    public static final String WSA_INBOUND_MESSAGE_SUBJECT = "$ISYS.WSA.inboundMessage";
    
    /**
     * Set by subscribePropagationSubjects. If start has not run, or that step failed, forward's
     * publish throws, and the error is only logged.
     */
    private InterbrokerSession m_ssn;
    
    /**
     * Returns the instance held by the agent registrar instead of creating a new one, so callers
     * share its session.
     */
    public static WSAClusteringHelper getWSAClusteringHelper()
    {
        return AgentRegistrar.getAgentRegistrar().getWSAClusteringHelper();
    }
    
    
    /**
     * Uses String.hashCode of the configured broker name, so two brokers with the same name get
     * the same value.
     */
    private int m_localId = Config.BROKER_NAME.hashCode();
    
    /**
     * An IOException from subscribing is printed and swallowed, so the broker keeps starting
     * without the inbound subscription.
     */
    public void start()
    {
        try
        {
            subscribePropagationSubjects();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
        
    void subscribePropagationSubjects() throws java.io.IOException 
    {
        m_ssn = Interbroker.getInterbroker().getIBSession();
        
        Label reliablelab=new Label();
        reliablelab.setPersistent(true);
        Label unreliablelab=new Label();
        unreliablelab.setPersistent(false);
        unreliablelab.setGuaranteed(false);
        
        // The persistent label is the one used for the subscription to the inbound subject.
        m_ssn.submitSubscription(WSA_INBOUND_MESSAGE_SUBJECT, reliablelab);
    }
    public void setUpAdminHandlers() throws IOException
    {
        Connection conn=AgentRegistrar.getAgentRegistrar().getAdminConnection();
        // The anonymous handler's handleMessage has an empty body, so inbound WSA messages get
        // their handling from the handler bound to the subject below.
        MessageHandler mh=new MessageHandler(new IMessageHandler()
        {
            public void handleMessage(Session s,Envelope env) { }
        });
        mh.setName("WSA clustering handler");
        // Binds the inbound subject to WSAInboundMessageHandler, which rebuilds and dispatches
        // each forwarded request.
        mh.bind(WSA_INBOUND_MESSAGE_SUBJECT,new WSAInboundMessageHandler());
        // Sets guaranteed delivery on the handler before it is added to the admin connection.
        mh.setGuaranteed(true);
        conn.addMessageHandler(mh);
    }

    /**
     * Writes the serialized SOAP message with a length prefix: a 512-byte envelope becomes the int
     * 512 followed by those 512 bytes. soapFromSonicMessage reads it back in the same order.
     */
    public static void soapToSonicMessage(Message soap,progress.message.zclient.Message sonic) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        soap.writeTo(bos);
        byte[] msg = bos.toByteArray();
        sonic.writeInt(msg.length);
        sonic.write(msg);
    }

    public static Message soapFromSonicMessage(progress.message.zclient.Message sonic) throws Exception
    {
        String contentType = "text/xml";
        // Reads the int length prefix first and sizes the buffer from it, then fills the buffer
        // with exactly that many bytes.
        byte[] data = new byte[sonic.readInt()];
        sonic.read(data);
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        // The content type is fixed to text/xml. The verifier supplies the parsed SOAP message and
        // the constants for its SOAP version.
        SonicSoapVerifier verifier = new SonicSoapVerifier(bin,contentType);
        SOAPMessage sm = verifier.getSoapMessage();
        SOAPConstants sc = verifier.getSoapConstants();
        Message axisMsg = new Message(sm.getSOAPPart().getEnvelope());
        MessageContext mctx = new MessageContext(new org.apache.axis.client.AxisClient());
        mctx.setSOAPConstants(sc);
        // Attaches the message to a client MessageContext that carries the SOAP constants.
        // handleMessage later reads those constants through axisMsg.getMessageContext() to tell
        // SOAP 1.1 from SOAP 1.2.
        mctx.setRequestMessage(axisMsg);
        return axisMsg;
    }
    
    class WSAInboundMessageHandler implements IMessageHandler
    {
        /**
         * Walks every acceptor table and every acceptor in it, skipping non-HTTP ones. Returns the
         * first request handler that is a WSHttpProtocolHandler on an acceptor whose URL prefixes
         * hostUrl. Returns null if none matches.
         */
        private WSHttpProtocolHandler locateHandler(HttpRequest req,String hostUrl) throws IOException
        {
            
            Enumeration e = AcceptorHolder.getAcceptorHolder().getAcceptors();
            while (e.hasMoreElements())
            {
                Hashtable ht=(Hashtable)(e.nextElement());
                Enumeration e2=ht.elements();
                while (e2.hasMoreElements())
                {
                    Acceptor a=(Acceptor)(e2.nextElement());
                    if (!(a instanceof HTTPAcceptor))
                    {
                        continue;
                    }
                    HTTPAcceptor ha=(HTTPAcceptor)a;
                    String u=ha.getExternalURL();
                    if (u==null)
                    {
                        u=ha.getURL();
                    }
                    if (hostUrl.startsWith(u))
                    {
                        HttpConnectionHandler han = ha.getHttpConnectionHandler();
                        IHttpRequestHandler hndlr = han.loadMatchingHandler(null,req,null,null);
                        if (hndlr != null && hndlr instanceof WSHttpProtocolHandler)
                        {
                            return (WSHttpProtocolHandler)hndlr;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Returns the string form of the first child of the first element with the given namespace
         * and local name, or null when no element matches.
         */
        private String getNodeValue(String ns,String tag,SOAPPart part)
        {
            NodeList list = part.getElementsByTagNameNS(ns,tag);
            if (list != null)
            {
                if (list.getLength() > 0)
                {
                    return list.item(0).getFirstChild().toString();
                }
            }
            return null;
        }
        
        public void handleMessage(Session s,Envelope env)
        {
            try
            {
                // The leading short is read and ignored. The fields below are read in a fixed
                // sequence, so the forwarding side must write them in the same order.
                env.getMessage().readShort();
                String origin = env.getMessage().readUTF();
                // Messages that name this broker as their origin are ignored, so a request is
                // never dispatched again on the broker it came from.
                if (origin.equalsIgnoreCase(Config.BROKER_NAME))
                    return;
                
                progress.message.zclient.Message me = env.getMessage();
                String hostURL = me.readUTF();
                // The string after the host URL is read only to move past it.
                me.readUTF();
                int contentLength = me.readInt();
                String characterEncoding = me.readUTF();
                String contentType = me.readUTF();
                String method = me.readUTF();
                String action = me.readUTF();
                // HTTP header fields of the original request, copied onto the rebuilt request
                // below.
                Hashtable ht = WSHttpProtocolHandler.readPropertySetFromStream(me);
                
                // The caller's security context comes next in the message, ahead of the SOAP
                // payload.
                ClientSecurityContext csc=ClientSecurityContext.getClientSecurityContext(env.getMessage(), (short) -1);
                
                // Reads the length-prefixed SOAP bytes last, after every other field.
                Message axisMsg = soapFromSonicMessage(env.getMessage());
                                
                AddressingHeaders ah = new AddressingHeaders(axisMsg.getSOAPEnvelope());
                                
                // The handler is chosen by the wsa:To address in the SOAP headers, not by the host
                // URL read above.
                String wsaTo = ah.getTo().toString();
                
                ProgressPasswordUser ppu = null;
                // Without a security bean, the user is built from the forwarded uid with an empty
                // password. With one, the user is looked up by uid.
                if ( null == AgentRegistrar.getAgentRegistrar().getSecurityBean() )
                {
                    // Security is not configured.
                    ppu = new ProgressPasswordUser( csc.getUid(), "" );
                }
                else
                {
                    // Security is configured. 
                    ppu = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser(csc.getUid());
                }
                HttpClientContext hctx = HttpClientContextManager.getInstance().connect(ppu);
                    
                // If no HTTP client context can be connected for the user, the message is dropped
                // without a log entry.
                if (hctx == null)
                    return;
                HttpRequest req = new HttpRequest();
                // The rebuilt request uses the forwarded host URL as its path, so locateHandler
                // can match it against a handler.
                req.setPath(hostURL);
                req.setMethod(method);
                req.setContentType(contentType);
                req.setContentLength(contentLength);
                req.setCharacterEncoding(characterEncoding,false);
                Enumeration flds = ht.keys();
                while (flds.hasMoreElements())
                {
                    String key = (String)flds.nextElement();
                    req.addField(key,(String)ht.get(key));
                }
                
                // When no local web-service handler matches wsa:To, nothing is dispatched and the
                // message is consumed silently.
                WSHttpProtocolHandler ph = locateHandler(req,wsaTo);
                if (ph != null)
                {
                    // Defaults to SOAP 1.1 and switches to 1.2 only when the message context
                    // carries SOAP12Constants.
                    String SOAPVER="SOAP 1.1";
                    if (axisMsg.getMessageContext().getSOAPConstants() instanceof org.apache.axis.soap.SOAP12Constants)
                    {
                        SOAPVER="SOAP 1.2";
                    }
                    ForwardedWSHttpInRequest wsreq = new ForwardedWSHttpInRequest(req,axisMsg,SOAPVER,action);
                    MessageContext mc = ph.establishContext();
                    mc.setRequestMessage(axisMsg);
                            
                    URI u = new URI(wsaTo);
                    // Addresses the broker generated itself map to a JMS destination, which is
                    // passed to the SOAP stack under the DEST property.
                    if (AddressBinder.isInternallyGeneratedWSAAddress(u.getPath()))
                    {
                        Destination dest = AddressBinder.getWSADestination(u.getPath());
                        mc.setProperty("DEST", dest);
                    }
                    // The handler reads the client context and the forwarded request from these
                    // property keys.
                    mc.setProperty("com.bradetec.net.http.HttpClientContext",hctx);
                    mc.setProperty("com.bradetec.net.http.HttpInRequest",wsreq);
                    mc.setSOAPActionURI(action);
                            
                    // Runs the request through the local SOAP stack as the forwarded caller.
                    ph.sendToSOAPStack(mc,hctx);
                }
            }
            catch (Exception ex)
            {
                // Any failure while decoding or dispatching is logged as a warning, and the
                // message is dropped.
                BrokerComponent.getComponentContext().logMessage("Failure in RMManager:"+ex,ex,BrokerComponent.getLevelWarning().intValue());
                return;
            }
        }
    }

    
    /**
     * True only when the registrar knows a client with this id and that client is an interbroker
     * connection. A missing client or any exception gives false.
     */
    public boolean isNeighbor(long brokerId)
    {
        try
        {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(brokerId);
            if (cc == null)
                return false;
            return cc.isInterbroker();
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Publishes msg to the given broker over the interbroker session. The receiving broker's
     * WSAInboundMessageHandler then processes it.
     */
    public void forward(long brokerId,progress.message.zclient.Message msg)
    {
        try
        {
            // Overwrites the subject so the message arrives on the subject the receiving broker
            // has subscribed to and bound.
            msg.setSubject(WSA_INBOUND_MESSAGE_SUBJECT);
            m_ssn.publish(brokerId,msg,0,true);
        }
        catch (Exception ex)
        {
            // Publish failures are logged as warnings, except during broker shutdown, when they
            // are discarded.
            if (!Broker.isInShutdown())
            {
                BrokerComponent.getComponentContext().logMessage(ex,BrokerComponent.getLevelWarning().intValue());
            }
        }
    }
    

}

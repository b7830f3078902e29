/*
 * Propagates WS-RM sequence events between the brokers of a cluster over the interbroker session.
 * Each broker subscribes to four subjects and binds one handler per subject. Acknowledgements,
 * terminations and faults are published to all brokers through broadcast, while an inbound SOAP
 * request goes to one chosen broker through forward. Each handler reads a short, then the
 * originating broker name and a sequence id; it drops messages that this broker sent or that name
 * a sequence unknown here, and otherwise replays the event on the local sequence.
 * subscribePropagationSubjects must run before broadcast or forward, because it sets the session
 * they publish on.
 */
package com.bradetec.ws.rm.common;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpClientContextManager;
import com.bradetec.net.http.soap.SonicSoapVerifier;
import com.bradetec.net.http.ws.ForwardedWSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;
import com.bradetec.ws.rm.sender.fsm.AckEvent;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;
import org.mortbay.http.HttpRequest;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.IClientContext;
import progress.message.client.ENetworkFailure;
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

class RMClusteringHelper
{
    
    /**
     * Payload format version; each handler consumes a leading short ahead of the origin broker
     * name.
     */
    public static final short VERSION = 0;
    
    /**
     * All four propagation subjects are built by appending a name to this shared prefix, which
     * keeps them in one subject space.
     */
    public static final String RM_SUBJECT_PREFIX = "$ISYS.RM.";
    public static final String RM_OUTBOUND_SEQUENCE_TERMINATION_SUBJECT = 
                                     RM_SUBJECT_PREFIX + "sequenceTermination";
    public static final String RM_OUTBOUND_MESSAGE_ACKS_SUBJECT = 
                                     RM_SUBJECT_PREFIX + "outboundMessageAck";
    public static final String RM_SEQUENCE_FAULT_SUBJECT = 
                                     RM_SUBJECT_PREFIX + "sequenceFault";
    
    public static final String RM_INBOUND_MESSAGE_SUBJECT = 
                                     RM_SUBJECT_PREFIX + "inboundMessage";
    
    /**
     * Operation codes accepted by broadcast, each mapping to one subject; any other value is
     * rejected there. Inbound messages have no code because they are sent through forward instead.
     */
    public static final int RM_OUTBOUND_MESSAGE_ACKS = 1;
    public static final int RM_OUTBOUND_SEQ_TERMINATION = 2;
    public static final int RM_SEQUENCE_FAULT = 3;
    
    private RMManager m_rmm; 
    /**
     * Set by subscribePropagationSubjects and used for every publish; it stays null until that
     * method has run.
     */
    private InterbrokerSession m_ssn;
    private int m_localId;
    
    RMClusteringHelper(RMManager rmm) 
    {
        m_rmm = rmm;
        m_localId = Config.BROKER_NAME.hashCode();
    }
    
    void subscribePropagationSubjects() throws IOException 
    {
        m_ssn = Interbroker.getInterbroker().getIBSession();
        
        //TODO: determine when we need guaranteed vs unguaranteed messages
        
        Label reliablelab = new Label();
        // Terminations and faults subscribe with a persistent label, while acknowledgements and
        // forwarded inbound messages use a label that is neither guaranteed nor persistent.
        reliablelab.setPersistent(true);
        
        Label unreliablelab = new Label();
        unreliablelab.setGuaranteed(false);
        unreliablelab.setPersistent(false);
        
        m_ssn.submitSubscription(
                RM_OUTBOUND_MESSAGE_ACKS_SUBJECT, unreliablelab);
        
        m_ssn.submitSubscription(
                RM_OUTBOUND_SEQUENCE_TERMINATION_SUBJECT, reliablelab);

        m_ssn.submitSubscription(
                RM_SEQUENCE_FAULT_SUBJECT, reliablelab);
        
        m_ssn.submitSubscription(
                RM_INBOUND_MESSAGE_SUBJECT, unreliablelab);
    }
    
    void setupPropagationHandlers() throws IOException 
    {
        // The handlers are attached to the broker's admin connection, so incoming propagation
        // messages are delivered through that connection.
        Connection conn = AgentRegistrar.getAgentRegistrar().getAdminConnection();
        
        // The wrapped handler does nothing; the work is done by the per-subject handlers bound
        // below.
        MessageHandler mh = new MessageHandler(
            new IMessageHandler() 
            {
                public void handleMessage(Session s, Envelope env) {}
            }
        );
        
        mh.setName("WS-RM clustering handler");
        
        mh.bind(RM_OUTBOUND_MESSAGE_ACKS_SUBJECT, 
                    new RMOutboundMessageAckHandler());
        
        mh.bind(RM_OUTBOUND_SEQUENCE_TERMINATION_SUBJECT, 
                    new RMOutboundSequenceTerminationHandler());
        
        mh.bind(RM_SEQUENCE_FAULT_SUBJECT, 
                new RMSequenceFaultHandler());

        mh.bind(RM_INBOUND_MESSAGE_SUBJECT, 
                new RMInboundMessageHandler());
        
        mh.setGuaranteed(true);
        
        conn.addMessageHandler(mh);
    }

    /**
     * Applies an acknowledgement received from another broker to the local send sequence. After
     * the header comes a length-prefixed SOAP message whose reliable headers carry the
     * acknowledgement, and only the first acknowledgement is used. Any read or parse error is
     * logged as a warning and the acknowledgement is dropped.
     */
    class RMOutboundMessageAckHandler implements IMessageHandler 
    {
        
        public void handleMessage(Session s, Envelope env)  
        {
            progress.message.zclient.Message m = env.getMessage();
            RMSendSequence support = null;
            SequenceAcknowledgement sa = null;
            
            try {
                short ver = m.readShort();
                String origin = m.readUTF();
                // Skips messages this broker published itself; the name check ignores case.
                if (origin.equalsIgnoreCase(Config.BROKER_NAME)) { return; } // mostly for clarity...
                String id = m.readUTF();
                support = m_rmm.getRMSendSequenceSupport(id);
                if (support == null) { return; }
                // The SOAP bytes must be read after the id, since the fields can only be read back
                // in the order they were written.
                Message axisMsg = soapFromSonicMessage(m);
                
                ReliableHeaders rh = new ReliableHeaders();
                rh.fromSOAPEnvelope(axisMsg.getSOAPEnvelope());
                
                // If the first element is not a SequenceAcknowledgement, the cast fails inside the
                // try and the message is logged and dropped.
                sa = (SequenceAcknowledgement) 
                              rh.getSequenceAcknowledgements().firstElement();
            }
            catch (Exception ex) {
                BrokerComponent.getComponentContext().logMessage("Failure in RMClusteringHelper:" + ex, ex, BrokerComponent.getLevelWarning().intValue());
                return;
            }
                        
            // The event runs outside the try, so a failure while applying the acknowledgement is
            // not logged by this handler.
            AckEvent ae = new AckEvent();
            ae.setSequence(support);
            ae.setAcknowledgement(sa);
            ae.execute();    
        }
    }
    
    /**
     * Removes a send sequence from this broker after another broker announced that it terminated.
     * A read error prints a stack trace and drops the message.
     */
    class RMOutboundSequenceTerminationHandler implements IMessageHandler 
    {
        
        public void handleMessage(Session s, Envelope env)  
        {
            String id = null;
            
            // the exception flag is always true as up to this point (version 0)...
            // nodes don't "Shuffle off this mortal coil as per WS-Addressing"
            boolean normal = true;
            try {
                short ver = env.getMessage().readShort();
                String origin = env.getMessage().readUTF();
                if (origin.equalsIgnoreCase(Config.BROKER_NAME)) { return; } // mostly for clarity...
                id = env.getMessage().readUTF();
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
         
            RMSendSequence support = null;
            
            // An unknown or missing id ends the handler quietly, with nothing logged.
            if (id == null || (support = m_rmm.getRMSendSequenceSupport(id)) == null) 
            {
                // what? No sequence???
                // write a warning here!
                return;
            }
            
            // we don't want to broadcast out another sequence termination     
            // when in reality it already happened - we just want to kick
            // the sucker out of memory whereever it is as it seems to
            // be an orphan
            support.markForTermination(null);
            // The sequence is first marked for termination, then taken out of circulation with
            // normal always true, and only then removed from the manager.
            support.uncirculateSequence(normal);
            m_rmm.removeRMSequenceSupport(support);
        }
    }
    
    /**
     * Faults the local send sequence after another broker reported a fault. The SOAP fault body
     * after the id is optional: an EOFException while reading it means none was written, and the
     * sequence is faulted with a null message.
     */
    class RMSequenceFaultHandler implements IMessageHandler 
    {
        
        public void handleMessage(Session s, Envelope env)  
        {
            ReliableHeaders rh = null;
            RMSendSequence support = null;
            
            String ID = null;
            
            try {
                short ver = env.getMessage().readShort();
                String origin = env.getMessage().readUTF();
                
                if (origin.equalsIgnoreCase(Config.BROKER_NAME)) { return; } // mostly for clarity...
                
                ID = env.getMessage().readUTF();
                
                if (ID == null || 
                        (support = m_rmm.getRMSendSequenceSupport(ID)) == null) 
                { 
                    return; 
                }
                
                Message axisMsg = null;
                try {
                   axisMsg = soapFromSonicMessage(env.getMessage());
                } catch (EOFException eof) {
                    // we're okay - just indicating
                    // we don't have a message of fault
                }
                                   
                // only broadcast event if this broker is user entry node
                support.markForTermination(null);
                // The second argument is true only when a fault message was present in the
                // payload.
                support.faultSequence(axisMsg, axisMsg != null, false);
                    
                // if we are not received entry node - clear the sequence from this node
                m_rmm.removeRMSequenceSupport(support);
            }
            catch (Exception ex) {
                BrokerComponent.getComponentContext()
                               .logMessage(
                                "Failure in RMClusteringHelper:" + ex, 
                                ex, 
                                BrokerComponent.getLevelWarning().intValue()
                                );
            }
        }
    }

    /**
     * Serializes the SOAP message and writes its byte length as an int, followed by the bytes
     * themselves; soapFromSonicMessage reads exactly this layout back. For example, a 120-byte
     * envelope becomes the int 120 followed by 120 bytes.
     */
    public static void 
    soapToSonicMessage(Message soap, 
                       progress.message.zclient.Message sonic
                       ) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        soap.writeTo(bos);
        byte[] msg = bos.toByteArray();
        sonic.writeInt(msg.length);
        sonic.write(msg);
    }
    
    /**
     * Reads the int length, allocates exactly that many bytes and reads them, then parses them as
     * text/xml through the verifier, which also reports the SOAP version. The fault handler treats
     * an EOFException thrown from here as no body present.
     */
    public static Message
    soapFromSonicMessage(progress.message.zclient.Message sonic
                         ) throws Exception
    {
        String contentType = "text/xml";
        byte[] data = new byte[sonic.readInt()];
        sonic.read(data);
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        SonicSoapVerifier verifier = 
                       new SonicSoapVerifier(bin, contentType);

        javax.xml.soap.SOAPMessage sm = verifier.getSoapMessage();

        org.apache.axis.soap.SOAPConstants sc = verifier.getSoapConstants();
        Message axisMsg = 
                new Message(sm.getSOAPPart().getEnvelope());
        MessageContext mctx = new MessageContext(new AxisClient());
        mctx.setSOAPConstants(sc);
        // Binding the message to a fresh client context that carries the detected constants lets
        // the inbound handler read the SOAP version back through the message's context.
        mctx.setRequestMessage(axisMsg);
        
        return axisMsg;
    }
    
    /**
     * Replays on this broker an HTTP SOAP request that another broker forwarded for a receive
     * sequence held here. It rebuilds the HTTP request from the forwarded fields, resolves the
     * caller's user, finds the local web service protocol handler for the sequence endpoint, and
     * passes the message into the SOAP stack with destination and client context set.
     */
    class RMInboundMessageHandler implements IMessageHandler 
    {
    
        /**
         * Scans every registered acceptor for an HTTP acceptor whose external URL, or its plain
         * URL when no external one is set, is a prefix of hostUrl, and asks that acceptor's
         * connection handler for the handler matching req. The first match that is a
         * WSHttpProtocolHandler is returned; null means none matched.
         */
        private WSHttpProtocolHandler 
        locateHandler(HttpRequest req, String hostUrl) throws IOException 
        {  
            Enumeration e = 
                  AcceptorHolder.getAcceptorHolder().getAcceptors();

            while (e.hasMoreElements()) {
                // Acceptors are grouped in tables, so each table's values are walked in an inner
                // loop.
                java.util.Hashtable ht = (java.util.Hashtable) e.nextElement();
                Enumeration e2 = ht.elements();
                while (e2.hasMoreElements()) {
                    Acceptor a = (Acceptor) e2.nextElement();

                    if (a instanceof HTTPAcceptor) {
                        HTTPAcceptor ha = (HTTPAcceptor) a;
                        String u = ha.getExternalURL();
                        if (u == null) 
                        { 
                            u = ha.getURL(); 
                        }
                        // A prefix match lets one acceptor serve every endpoint address under its
                        // base URL.
                        if (!hostUrl.startsWith(u)) { continue; }
                        HttpConnectionHandler han = 
                                   ha.getHttpConnectionHandler();
                        IHttpRequestHandler hndlr = 
                                    han.loadMatchingHandler(null,
                                                            req,
                                                            null,
                                                            null
                                                           );
                        if( hndlr == null || 
                            !(hndlr instanceof WSHttpProtocolHandler)
                            ) 
                        {
                            continue;
                        }
                        
                        return (WSHttpProtocolHandler) hndlr;
                    }    
                }
            }
            return null;
        }
        
        public void handleMessage(Session s, Envelope env)  
        {
            ReliableHeaders rh = null;
            RMReceiveSequence support = null;
            
            String ID = null;
            
            try {
                short ver = env.getMessage().readShort();
                String origin = env.getMessage().readUTF();
                
                if (origin.equalsIgnoreCase(Config.BROKER_NAME)) { return; } // mostly for clarity...
                
                ID = env.getMessage().readUTF();
                
                if (ID == null || 
                        (support = m_rmm.getRMReceiveSequenceSupport(ID)) == null) 
                { 
                    return; 
                }
                
                // build a ForwardedWSHttpInRequest to build a MessageContext for us...
                progress.message.zclient.Message me = env.getMessage();
                
                // After the header, fields come in a fixed order: host URL, path, content length,
                // encoding, content type, method, SOAP action, the HTTP header table, the client
                // security context, and then the SOAP bytes. The sending side must write them in
                // this same order.
                String hostURL = me.readUTF();
                String path = me.readUTF();
                int contentLength = me.readInt();
                String characterEncoding = me.readUTF();
                String contentType = me.readUTF();
                String method = me.readUTF();
                String action = me.readUTF();
                java.util.Hashtable ht = 
                        WSHttpProtocolHandler.readPropertySetFromStream(me);
                ClientSecurityContext csc = 
                   ClientSecurityContext.getClientSecurityContext(env.getMessage(), (short)-1);
                
                Message axisMsg = soapFromSonicMessage(env.getMessage());
      
                // With no security bean installed, the user is built from the forwarded uid with
                // an empty password; otherwise it is looked up by uid.
                ProgressPasswordUser ppu;
                if (AgentRegistrar.getAgentRegistrar().getSecurityBean() == null) {
                    ppu = new ProgressPasswordUser(csc.getUid(), "");
                } else {
                    ppu = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser(csc.getUid());
                }
                
                HttpClientContext hctx = 
                       HttpClientContextManager.getInstance().connect(ppu);
                // If no client context can be connected for the user, the message is dropped
                // without logging.
                if (hctx == null) { return; }
                
                HttpRequest req = new HttpRequest();
                // The request path is set to the full host URL; the separate path field is used
                // only to find the destination below.
                req.setPath(hostURL);
                req.setMethod(method);
                req.setContentType(contentType);
                req.setContentLength(contentLength);
                req.setCharacterEncoding(characterEncoding, false);
                for (Enumeration flds = ht.keys(); flds.hasMoreElements(); ) 
                {
                    String key = (String) flds.nextElement();
                    req.addField(key, (String) ht.get(key));
                }
                
                // The handler is chosen by the sequence's own endpoint reference address, not by
                // the forwarded host URL.
                WSHttpProtocolHandler ph = 
                    locateHandler(req,
                           support.getSequenceState()
                                  .getEndpointReference().
                                  getAddress().toString()
                                  );

                // When no matching handler is found, the forwarded message is discarded silently.
                if (ph != null) { 

                    // The label defaults to SOAP 1.1 and changes to 1.2 only when the parsed
                    // message carried SOAP 1.2 constants.
                    String SOAPVER = "SOAP 1.1";
                    if (axisMsg.getMessageContext().getSOAPConstants() instanceof SOAP12Constants) 
                    {
                        SOAPVER = "SOAP 1.2";
                    }
                    ForwardedWSHttpInRequest wsreq = 
                        new ForwardedWSHttpInRequest(req, 
                                                     axisMsg, 
                                                     SOAPVER,
                                                     action);
                    
                    MessageContext mc = ph.establishContext();
                    mc.setRequestMessage(axisMsg);
                    
                    // This property is only used by Sonic WS-Security
                    // TODO - make a const...
                    // Explanation - message in transit has the WSS 
                    // data clipped out (to include the signature) and
                    // to avoid having WSS reprocess this endpoint, we
                    // use the property to disable the handlers/decorators
                    // for this service...
                    mc.setProperty("COM_SONIC_WSS_SUPRESS", "true");
                    
                    Destination dest = null;
                    // Paths of internally generated addressing addresses map to their bound
                    // destination; any other path is resolved through the protocol handler's
                    // configuration.
                    if (AddressBinder.isInternallyGeneratedWSAAddress(path)) 
                    {
                        dest = AddressBinder.getWSADestination(path);
                    } else {
                        dest = wsreq.getJMSDestination(ph.config, path);
                    }
                    
                    // Set the message context properties per our protocol
                    // handling...
                    mc.setProperty("DEST", dest);
                    // The destination, client context and rebuilt request travel as context
                    // properties, and the SOAP action is set before the message enters the SOAP
                    // stack.
                    mc.setProperty("com.bradetec.net.http.HttpClientContext", hctx);
                    mc.setProperty("com.bradetec.net.http.HttpInRequest", wsreq);
                    mc.setSOAPActionURI(action); 
                    ph.sendToSOAPStack(mc, hctx);
                } 
            }
            catch (Exception ex) {
                BrokerComponent.getComponentContext()
                               .logMessage(
                                "Failure in RMManager:" + ex, 
                                ex, 
                                BrokerComponent.getLevelWarning().intValue()
                                );
            }
        }
    }
    
    /**
     * Picks the subject for op and publishes the message to the other brokers over the interbroker
     * session. Every failure, including an unknown op, is caught and logged as a warning, so
     * callers never receive an exception.
     */
    void broadcast(int op, progress.message.zclient.Message m) 
    {
        try {
            
            if (op == RM_OUTBOUND_MESSAGE_ACKS) {
                m.setSubject(RM_OUTBOUND_MESSAGE_ACKS_SUBJECT);
            } else 
            if (op == RM_OUTBOUND_SEQ_TERMINATION) {
                m.setSubject(RM_OUTBOUND_SEQUENCE_TERMINATION_SUBJECT);
            } else 
            if (op == RM_SEQUENCE_FAULT) {
                m.setSubject(RM_SEQUENCE_FAULT_SUBJECT);
            } else {
                throw new RuntimeException("RM message not broadcast - unknown op type " + op);
            }
            try {
                m_ssn.publish(m);
            } 
            catch (ENetworkFailure enf) 
            {
                // A network failure is ignored while the broker is shutting down; otherwise it is
                // rethrown to the outer catch and logged.
                if (!Broker.isInShutdown()) { throw enf; }
            }
        } catch (Exception ex) {
            BrokerComponent.getComponentContext()
                           .logMessage(
                            "Failure in RMManager:" + ex, 
                            ex, 
                            BrokerComponent.getLevelWarning().intValue()
                            );
        }
    }
   
   /**
    * Determines whether or not the given brokerId is a neighbors.
    * @param brokerId The brokerId to check for.
    * @return <b>true<b> if the given brokerId is a neighbor.
    */
    boolean isNeighbor(long brokerId)
    {
        // Returns true only when the broker knows a client with this id and that client is an
        // interbroker connection; a lookup error counts as false.
        try {
            IClientContext cc = 
                      AgentRegistrar.getAgentRegistrar().getClient(brokerId);
            if (cc != null) { return cc.isInterbroker(); } 
        } catch (Exception e) {}
        return false;
    }
    
    /**
     * Sends the message to the one broker given by brokerId, rather than to all, under the inbound
     * subject. The caller must already have written the payload in the layout
     * RMInboundMessageHandler reads, and failures are logged unless the broker is shutting down.
     */
    void forward(long brokerId, progress.message.zclient.Message msg) 
    {
        try {
            msg.setSubject(RM_INBOUND_MESSAGE_SUBJECT);
            m_ssn.publish(brokerId, msg, 0, true); // publishToDN...
        } 
        catch (Exception ex) 
        {
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(ex, BrokerComponent.getLevelWarning().intValue());
            }
        }
    }

}

/*
 * Adds, reads and removes WS-ReliableMessaging headers on SOAP messages as they pass through Axis
 * client and server chains, and turns what it finds into events on send and receive sequences.
 * Outbound requests get Sequence headers built from JMS group properties, and responses, faults
 * and acknowledgements drive completion, termination and ack events. State moves between calls
 * through MessageContext properties: handleClientRequest stores the SequenceCapsule and the parsed
 * request headers that handleClientResponse and onClientRequestFault later read. On the server
 * side, processCommon stores an RxSequenceCapsule that handleServerResponse needs in order to
 * commit a message and acknowledge it. The shared RMManager singleton holds the sequences and the
 * pending sequenced data for all of these calls. To stop a chain early, a method throws an
 * AxisFault that it has also stored under the processed-fault property, so later fault callbacks
 * can recognise it by identity.
 */
package com.bradetec.ws.axis.handlers;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpRequestContext;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.net.http.ws.WSHttpOutResponse;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.common.SequencedDataContext;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AckRequested;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.RMPolicyFault;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.Sequence;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.receiver.fsm.CreateInboundSequenceEvent;
import com.bradetec.ws.rm.receiver.fsm.InboundDataEvent;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;
import com.bradetec.ws.rm.receiver.fsm.RequestAckEvent;
import com.bradetec.ws.rm.receiver.fsm.TerminateInboundSequenceEvent;
import com.bradetec.ws.rm.sender.fsm.AckEvent;
import com.bradetec.ws.rm.sender.fsm.CreateSequenceEvent;
import com.bradetec.ws.rm.sender.fsm.CreateSequenceResponseEvent;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;
import com.bradetec.ws.rm.sender.fsm.SendCompleteEvent;
import com.bradetec.ws.rm.sender.fsm.TerminateSequenceEvent;
import com.bradetec.ws.rm.sender.fsm.TerminateSequenceResponseEvent;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.MessageID;

import progress.message.msg.IMgram;

/**
 * Each of the four handle methods rethrows AxisFaults unchanged and wraps any other Throwable in a
 * new AxisFault after logging it at warning level, so the chain only ever sees AxisFault.
 */
public class RMHandler extends UniversalHandler
{


    /**
     * When true, handleClientRequest skips all header parsing and insertion and only re-registers
     * pending data; it is set only by reserveForResending and never cleared in this class.
     */
    boolean m_reservedForResends = false;
    
    /**
     * Turns this instance into one that only resends: every later client request it handles reuses
     * the capsule already on the context instead of building new headers.
     */
    public void reserveForResending()
    {
        m_reservedForResends = true;
    }


    // Outgoing Requests to another endpoint
    public void handleClientRequest(MessageContext mc) throws AxisFault
    {
        try
        {
            debug("RMHandler:handleClientRequest", mc);

            // Resend path: reuses the SequenceCapsule stored under the same property when the
            // message was first sent, instead of reading group properties from the IMgram.
            if (m_reservedForResends)
            {
                SequenceCapsule capsule = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
                SequencedDataContext sdc = new SequencedDataContext(capsule,mc,true);
                // resending of messages may occur anytime it is up to transport layer to decide when to send DataContext
                // that was created in this way and can be identified by boolean flag RESEND
                if (capsule != null)
                {
                    // Registration happens only when a capsule exists; without one,
                    // handleClientResponse and onClientRequestFault find no capsule either and
                    // raise no send-completion event.
                    RMManager.getRMManager().setPendingSequencedData(sdc);
                }
                return;
            }

            Message request = mc.getRequestMessage();

            // The outbound envelope is parsed so that create and terminate control messages can be
            // recognised in the branch without a group id.
            ReliableHeaders rh = new ReliableHeaders();
            rh.fromSOAPEnvelope(request.getSOAPEnvelope());

            // The sideband properties of the IMgram supply the sequence data: the group id becomes
            // the sequence identifier, the group sequence number becomes the message number and
            // the last-in-group flag marks the last message.
            IMgram m = (IMgram)mc.getProperty("progress.message.msg.IMgram");

            String id = (String) m.getSidebandData().getProperty("JMSXGroupID");
            Integer iseq = (Integer) m.getSidebandData().getProperty("JMSXGroupSeq");
            // Constants are first chosen from the namespace bound to the wsrm prefix and stored
            // before any branch, so that every later handler and event finds them on the context.
            Constants RMConstants = getRMConstants(request);
            mc.setProperty("COM_SONIC_WS_RM_CONSTANTS", RMConstants);
            //Need the control headers 
            mc.setProperty("COM_SONIC_RM_REQUEST_HEADERS", rh);
            Long seq = null;
            if (iseq != null)
            {
                // Widens the group sequence number, e.g. JMSXGroupSeq 7 becomes message number 7L
                // in the Sequence header.
                seq = new Long(iseq.longValue());
            }

            Boolean last = (Boolean) m.getSidebandData().getProperty("JMS_SonicMQ_lastMessageInGroup");
            // A missing last-in-group flag counts as false, so no AckRequested header is added.
            if (last == null) last = new Boolean(false);
            // A group id means an application data message that belongs to a sequence; without one
            // the message can only be a control message or a plain message.
            if (id != null)
            {

                // An existing send sequence overrides the namespace guess, so every message of
                // that sequence uses the spec version the sequence was created with.
                RMSendSequence ss = RMManager.getRMManager().getRMSendSequenceSupport(id);
                if (ss != null)
                {
                    RMConstants = ss.getConstants();
                }
                mc.setProperty("COM_SONIC_WS_RM_CONSTANTS", RMConstants);
                ElementCreator.addNamespaceDeclarations(request.getSOAPEnvelope(), RMConstants);

                // The capsule is put on the context and registered as pending before the header is
                // inserted; handleClientResponse and onClientRequestFault claim it with
                // getAndClearPendingSequencedData, and a null result there means the send was
                // cancelled.
                SequenceCapsule cap = new SequenceCapsule(id,seq,last);
                SequencedDataContext sdc = new SequencedDataContext(cap,mc,false);
                mc.setProperty("com.bradetec.ws.rm.common.SequenceCapsule",cap);
                RMManager.getRMManager().setPendingSequencedData(sdc);
                // Inserts the Sequence header, e.g. identifier "G", message number 3, last false,
                // in the selected namespace.
                ElementCreator.insertSequenceElement(request.getSOAPEnvelope(),id,seq.longValue(),last.booleanValue(), RMConstants);
                // On the last message an AckRequested header is also added, so the receiver is
                // asked to acknowledge the whole sequence.
                if (last)
                {
                    ElementCreator.insertAckRequestedElement(request.getSOAPEnvelope(),id, RMConstants);
                }
            }
            else
            {
                // A terminate request is turned into a TerminateSequenceEvent for the send
                // sequence named in the TerminateSequence header.
                if (isTerminateMessage(rh))
                {
                    RMManager rmm = RMManager.getRMManager();

                    TerminateSequenceEvent tse = new TerminateSequenceEvent();
                    String seqId = rh.getTerminateSequence().getIdentifier().getIdentifier();
                    tse.setSequence(rmm.getRMSendSequenceSupport(seqId));
                    tse.setContext(mc);
                    tse.execute();
                }
                else if (isCreateMessage(rh))
                {
                    // A create request raises a CreateSequenceEvent that runs on this same
                    // context.
                    CreateSequenceEvent cse = new CreateSequenceEvent();
                    cse.setContext(mc);
                    cse.execute();
                    
                }
                // If the context already holds a response at this point, the exchange ends here:
                // response processing runs, the response goes straight to the outbound HTTP
                // handler, and the rest of the chain is aborted.
                if (mc.getResponseMessage() != null)
                {
                    handleClientResponse(mc);
                    WSHttpOutboundHandler handler =
                        (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");

                    WSHttpOutResponse response =
                        (WSHttpOutResponse) mc.getProperty("com.bradetec.net.http.HttpOutResponse");
                    WSHttpOutRequest wrequest = 
                        (WSHttpOutRequest)mc.getProperty("com.bradetec.net.http.HttpOutRequest");
                    
                    HttpLock lock = (HttpLock)mc.getProperty("com.bradetec.net.http.HttpLock");
                    // The lock is marked 202 Accepted, and that status and its message are then
                    // copied into the HTTP response passed to onResponse.
                    lock.setError(HttpURLConnection.HTTP_ACCEPTED);
                    
                    response.setAxisResponse(mc.getResponseMessage());
                    response.setResponseCode(lock.getErrorType());
                    response.setResponseMessage(lock.getMessage());
                    
                    // hand the response to the outbound handler
                    handler.onResponse(lock,m,wrequest,response);
                    
                    //GIVE UP RESPONSE CHAIN
                    AxisFault af = new AxisFault();
                    // Storing this exact fault lets onClientRequestFault see it as already
                    // handled, through the identity comparison on the processed-fault property,
                    // and return early.
                    mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
                    throw af;
                }
            }
        }
        catch (AxisFault af)
        {
            // Rethrown unchanged so that the fault instance stored under the processed-fault
            // property stays the same object.
            throw af;
        }
        catch (Throwable t)
        {
            BrokerComponent.getComponentContext().logMessage("Failure in RM handler:" + t, t, BrokerComponent.getLevelWarning().intValue());
            throw new AxisFault(t.getMessage());
        }
    }

    // Incoming Requests to another endpoint
    public void handleClientResponse(MessageContext mc) throws AxisFault
    {
        try
        {
            // Called by the chain for responses and also directly from handleClientRequest when a
            // response is already present.
            debug("RMHandler:handleClientResponse:", mc);

            SequenceCapsule capsule = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
            
            // system generated messages don't have common context as they might also come from client handler chain(client use)
            ReliableHeaders rhsent = (ReliableHeaders)mc.getProperty("COM_SONIC_RM_REQUEST_HEADERS");

            // A null lock is treated like success in the status checks below.
            HttpLock lock = (HttpLock)mc.getProperty("com.bradetec.net.http.HttpLock");
            
            Message response = mc.getResponseMessage();
            RMManager rmm = RMManager.getRMManager();

            if (capsule != null)
            {
                // capsule == null for ack responses to server

                boolean cancelled = RMManager.getRMManager().getAndClearPendingSequencedData(capsule) == null;

                // this request may have failed for serious reason
                if ((lock == null || lock.getErrorType() == HttpURLConnection.HTTP_OK || 
                		lock.getErrorType() == HttpURLConnection.HTTP_ACCEPTED) && ! cancelled)
                {

                    SendCompleteEvent se = new SendCompleteEvent();
                    RMSendSequence sentSeq = RMManager.getRMManager().getRMSendSequenceSupport(capsule.getId());
                    se.setSequence(sentSeq);
                    se.setContext(mc);
                    se.execute(); // enqueues send complete seq ev
                }

            }


            // Uses the headers of the sent request rather than the response, so a terminate always
            // gets its response event, whatever the HTTP status or body.
            if (rhsent != null && isTerminateMessage(rhsent))// capsule == null so don't check capsule
            {

                TerminateSequenceResponseEvent tsre = new TerminateSequenceResponseEvent();
                String seqId = rhsent.getTerminateSequence().getIdentifier().getIdentifier();
                tsre.setSequence(rmm.getRMSendSequenceSupport(seqId));
                tsre.setContext(mc);
                tsre.execute();
            }

            // The response is read again because the events above receive the context and run
            // before this point.
            response = mc.getResponseMessage();
            if (response == null || ! HandlerUtils.hasSOAPEnvelope(response))
                return;

            // A SequenceFault in the response tears down the local send sequence: it is marked for
            // termination, taken out of circulation, removed from the manager, and the manager is
            // told about the fault.
            SequenceFault sf = SequenceFault.fromSOAPEnvelope(response.getSOAPEnvelope());

            if (sf != null)
            {
                String id = sf.getSequenceId();
                // if there is no sequence id, use the id of the sequence we might have sent
                if (id == null && capsule != null)
                {
                    id = capsule.getId();
                }

                if (id != null) // still no sequence id, this is really bogus
                {

                    RMSendSequence support = rmm.getRMSendSequenceSupport(id);

                    if (support != null)
                    {
                        support.markForTermination(null); // data may be lost
                        support.uncirculateSequence(false);
                        rmm.removeRMSequenceSupport(support);
                    }
                    rmm.onSequenceFault(id, response);
                }


                // clean up any Create Operation that may be laying around
                if (isCreateMessage(rhsent))
                {
                    AddressingHeaders headers = (AddressingHeaders)mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
                    MessageID mid =  headers.getMessageID();                    
                    if (mid != null)
                    {
                        RMManager.getRMManager().removeCreateOperationContext(mid.toString());
                    }
                }

                return; // sequence faults have no other headers, should not check for ack responses
            }

            // Only 200 and 202 responses go on to header processing; for any other status, no ack
            // or sequence headers are read from the body.
            if (lock != null && lock.getErrorType() != HttpURLConnection.HTTP_OK
            		&& lock.getErrorType() != HttpURLConnection.HTTP_ACCEPTED)
            {
                return; // other important http errors should not get through rmhandler
            }

            ReliableHeaders rhrecvd = new ReliableHeaders();
            //when processing in client handler, there is no return response, so we must return
            if (lock == null || lock.getErrorType() != HttpURLConnection.HTTP_ACCEPTED)
            rhrecvd.fromSOAPEnvelope(response.getSOAPEnvelope());

            // Handles Terminate and Sequence headers and every SequenceAcknowledgement and
            // AckRequested in the response.
            processCommon(mc, rhrecvd, response);

            //Need to do this because our client handler is not server handler
            if (isCreateResponseMessage(rhrecvd))
            {
                CreateSequenceResponseEvent csre = new CreateSequenceResponseEvent();
                csre.setContext(mc);
                csre.execute();
            }
            else
            {
                stripHeaders(response);
            }
            return;
        }
        catch (AxisFault af)
        {
            throw af;
        }
        catch (Throwable t)
        {
            BrokerComponent.getComponentContext().logMessage("Failure in RM handler:" + t, t, BrokerComponent.getLevelWarning().intValue());
            throw new AxisFault(t.getMessage());
        }

    }
    // Server Response to Client Request Received
    public void handleServerRequest(MessageContext mc) throws AxisFault
    {
        try
        {
            debug("RMHandler:handleServerRequest:", mc);

            // Dont strip headers on empty messages
            Message m = mc.getRequestMessage();
            // Requests with no message or a content length of zero or less pass through untouched;
            // handleServerResponse uses the same test.
            if (m == null || m.getContentLength() <= 0)
                return;

            Message request = mc.getRequestMessage();

            // check for existence of headers first.
            // if any rm policy is present, then check for
            // rm headers

            ReliableHeaders rh = new ReliableHeaders();
            rh.fromSOAPEnvelope(request.getSOAPEnvelope());
            Constants RMConstants = getRMConstants(request);
            mc.setProperty("COM_SONIC_WS_RM_CONSTANTS", RMConstants);
            
            SequenceCapsule receivedMessageCapsule = null;
            boolean ackRequestedForReceiveMessage = false;
            
            {
            	
                // A SequenceFault arriving as a request concerns a sequence this node sends on or
                // has pending data for.
                SequenceFault sf = SequenceFault.fromSOAPEnvelope(request.getSOAPEnvelope());

                if (sf != null)
                {
                	
                	boolean postedFaultDestination = false;
                    String id = sf.getSequenceId();
                    if (id != null)
                    {

                        RMManager rmm = RMManager.getRMManager();

                        RMSendSequence sendSupport = rmm.getRMSendSequenceSupport(id);
                        // If this node sends on the faulted sequence, the sequence is marked for
                        // termination, given the fault message and removed, and the fault counts
                        // as posted; otherwise only its pending sequenced data is cleared.
                        if (sendSupport != null)
                        {
                            sendSupport.markForTermination(null); // data may be lost
                            sendSupport.faultSequence(m);
                            postedFaultDestination = true;
                            rmm.removeRMSequenceSupport(sendSupport);
                        }
                        else
                        {
                        	rmm.clearPendingSequencedData(id);
                        }
                        // The manager is told about the fault in both cases.
                        rmm.onSequenceFault(id, request);
                    }
                    
                    //If the fault is an unknown sequence fault just remove the fault
                    boolean unknownSequence = sf.getSubode() != null && sf.getSubode().indexOf("UnknownSequence") != -1;
                    
                    // The context is set past the pivot, which makes the final check throw the
                    // processed fault, in every case except one: the context has a DEST property,
                    // the fault was not posted to a send sequence, and the subcode contains
                    // "UnknownSequence". In that case processing continues.
                    if (!mc.containsProperty("DEST"))
                    {
                    	//This is a client response message processor (i.e. Axis Originator sending MEP request)
                    	//Faults should be sent back
                    	mc.setPastPivot(true);
                    }
                    else if (postedFaultDestination)
                    {
                    	//If we've forwarded the fault posted the result back it
                    	mc.setPastPivot(true);
                    }
                    else
                    {
                    	if (!unknownSequence)
                    	{
                        	//This is an incoming service request message that errored down processing
                        	//Faults should be sent back                    		
            				mc.setPastPivot(true);
                    	}
                    }
                }

                //  RM Policy is Validated Here
                RMPolicy rmp = (RMPolicy)mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy");

                if (DebugObjects.getHandlerDebug().getDebug()) {

                    DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:RM Headers present:" + rh.isAnyHeaderBlockPresent());
                    if (rmp != null)
                    {
                        DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:RMPolicy required:" + rmp.isRMPolicyRequired());
                        DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:RMPolicy:" + rmp.hashCode());

                    }
                    else
                    {
                        DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest: No RMPolicy in context");

                    }
                }

                // When the policy requires RM and the request carries no RM header block at all,
                // the request is rejected with an RM policy fault.
                if ( rmp != null )
                {
                    if (rmp.isRMPolicyRequired())
                    {
                    	//If there isn't a InboundSequence or a OutboundSequence
                        //the sync waiting wsrm consumer is going to end up in doc/lit 
                        //response validation error.
                        if (!rh.isAnyHeaderBlockPresent())
                        {
                            throw RMPolicyFault.makeRMPolicyFault( RMConstants );
                        }
                    }
                }

                // An inbound create raises CreateInboundSequenceEvent before processCommon runs.
                if (isCreateMessage(rh))
                {
                	if (DebugObjects.getHandlerDebug().getDebug())
                		DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:Processing Create Control Message");
                    CreateInboundSequenceEvent csre = new CreateInboundSequenceEvent();
                    csre.setContext(mc);
                    csre.execute();
                }

                // For data messages this stores the RxSequenceCapsule that handleServerResponse
                // later needs to commit the message and acknowledge it.
                processCommon(mc, rh, request);

                if (isCreateResponseMessage(rh))
                {
                	if (DebugObjects.getHandlerDebug().getDebug())
                		DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:Processing Create Response Control Message");
                    CreateSequenceResponseEvent csre = new CreateSequenceResponseEvent();
                    csre.setContext(mc);
                    csre.execute();
                }

                // do this at the end
                if (rh.getSequence() != null)
                {
                    stripHeaders(request);
                }
                
                // A response produced during processing, or a past-pivot flag such as one set for
                // a sequence fault, ends request processing: the thrown fault is stored as
                // processed, and the caught-fault-in-response flag is set on the context.
                if (mc.getResponseMessage() != null || mc.getPastPivot() == true)
                {
                	AxisFault af = new AxisFault();
                	mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
                	mc.setProperty("org.apache.axis.SimpleChain.caughtFaultInResponse",Boolean.TRUE);
                    throw af;
                }
                return;
            }
        }
        catch (AxisFault af)
        {
        	throw af;
        }
        catch (Throwable t)
        {
            BrokerComponent.getComponentContext().logMessage("Failure in RM handler:" + t, t, BrokerComponent.getLevelWarning().intValue());
            throw new AxisFault(t.getMessage());
        }
    }

    // Server Response to Client Request Sent
    public void handleServerResponse(MessageContext mc) throws AxisFault
    {
        try
        {
        	// The remove-message flag set by processCommon for forwarded messages marks the
        	// request as discarded: it is neither committed nor followed by an ack request.
        	boolean discardedRequest = false;
            debug("RMHandler:handleServerResponse:", mc);

            Message m = mc.getRequestMessage();
            if (m == null || m.getContentLength() <= 0)
                return;

            Boolean removeMessage = (Boolean)mc.getProperty("COM_SONIC_RM_REMOVE_MESSAGE");
            if (removeMessage != null)
            {
            	discardedRequest = removeMessage.booleanValue();
            }
            
            // Send a terminate sequence on the anonymous response if there is no other response
            String terminateAnonId = (String)mc.getProperty("COM_SONIC_TERMINATE_SEQUENCE_TO_ANONYMOUS");
            String resendAnonId = (String)mc.getProperty("COM_SONIC_RESEND_SEQUENCE_TO_ANONYMOUS");
            // If a terminate on the anonymous response is wanted and nothing else is being
            // returned, a TerminateSequence envelope for that send sequence becomes the response,
            // with the terminate action, and the sequence is removed from the manager.
            if (terminateAnonId != null && mc.getResponseMessage() == null)
            {
                RMManager rmm = RMManager.getRMManager();
                RMSendSequence sendSupport = rmm.getRMSendSequenceSupport(terminateAnonId);

                if (sendSupport != null)
                {
                    Constants RMConstants = sendSupport.getConstants();

                    SOAPEnvelope env = ElementCreator.createTerminateSequence(terminateAnonId, sendSupport.getSequenceState().getEndpointReference(), sendSupport.getSOAPConstants(), RMConstants);

                    ElementCreator.addNamespaceDeclarations(env, RMConstants);

                    new AddressingHeaders(env,false,true);
                    Message axisMessage = new Message(env);
                    axisMessage.setMessageContext(mc);
                    mc.setResponseMessage(axisMessage);
                    
                    mc.setProperty("addressing.responseAction",RMConstants.getTerminateSequenceAction());

                    rmm.removeRMSequenceSupport(sendSupport);
                }
            }
            

            // Set by processCommon only for locally handled data messages; without it, or without
            // a matching receive sequence, no commit, delivery or ack happens.
            SequenceCapsule capsule = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");


            if (capsule == null)
            {
                return;
            }

            RMReceiveSequence rrs = RMManager.getRMManager().getRMReceiveSequenceSupport(capsule.getId());

            if (rrs == null)
            {
                return;
            }
                       
            //Set first delivery failure callbacks because the onSuccessfulReceive
            //truncates the message buffer to keep the memory footprint down
            if (!discardedRequest)
            {

            // Commit, backout and delivery of buffered messages for one sequence all run while
            // holding that sequence's state object as the lock.
            synchronized(rrs.getSequenceState())
            {
                HttpRequestContext reqContext = (HttpRequestContext)
                mc.getProperty("com.bradetec.net.http.HttpRequestContext");

                if (reqContext != null)
                {
                    HttpLock lock = reqContext.getHttpLock();
                    // Error type 507 on the request's lock backs out the received message and
                    // reports it blocked, then returns before buffered delivery and before any
                    // acknowledgement is added.
                    if (lock.getErrorType() == 507)
                    {
                        rrs.getSequenceState().backoutReceivedMessage(capsule);
                        rrs.messageBlocked(mc);
                        return;
                }
                }

                // The current message is committed and reported sent before buffered messages are
                // drained.
                rrs.getSequenceState().commitReceivedMessage(capsule);
                //This failure/success cede control to the callback handlers.
                rrs.messageSent(mc);

                // Drains buffered messages of the sequence through each one's own protocol
                // handler; the loop stops on a 507 (which returns from the method) or on any
                // exception (which logs and breaks).
                for (ReliableMessageWrapper buffered = rrs.getSequenceState().tryRetrieveBufferedMessage();buffered != null; buffered =  rrs.getSequenceState().tryRetrieveBufferedMessage())
                {
                    MessageContext freezedContext = buffered.getMsgContext();
                    WSHttpProtocolHandler handler = 
                        (WSHttpProtocolHandler)freezedContext.getProperty("com.bradetec.net.http.ws.WSHttpProtocolHandler");
                    try
                    {
                        //This needs to be ordered, it cedes control to the normal message callbacks.
                        handler.sendBufferedMessageToSOAPStack(freezedContext);
                        SequenceCapsule capsule2 = (SequenceCapsule)
                            freezedContext.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
                        reqContext = (HttpRequestContext)
                            freezedContext.getProperty("com.bradetec.net.http.HttpRequestContext");

                        if (reqContext != null)
                        {
                            HttpLock lock = reqContext.getHttpLock();
                            if (lock.getErrorType() == 507)
                            {
                                rrs.getSequenceState().backoutReceivedMessage(capsule2);
                                rrs.messageBlocked(freezedContext);
                                return;
                            }
                        }
                        rrs.messageSent(freezedContext);
                        rrs.getSequenceState().commitReceivedMessage(capsule2);
                    }
                    catch (Exception e)
                    {
                        BrokerComponent.getComponentContext().logMessage("Problem delivering reliable sequenced message from buffer.", e, BrokerComponent.getLevelWarning().intValue());
                        break;
                    }
                }
            }
            }
          
            // ackTo is anon, piggyback.
            AcksTo a2 = rrs.getSequenceState().getAcksTo();            
            // A missing AcksTo, or an anonymous one, means the acknowledgement rides on the HTTP
            // response.
            if (a2 == null || AddressingUtils.isAnonymousURI(a2.getAddress().getAddress().toString())) // remember anonymousness is represented by a null EndpointReference
            {
            	DebugObjects.getHandlerDebug().debug("RMHandler:handleServerResponse: Piggybacking SequenceAck");
                try
                {
                	boolean useRMAckAction = false;
                    // Without a response, an empty envelope is created for the acknowledgement,
                    // and only then is the action set to the SequenceAcknowledgement action; an
                    // existing response keeps its own action.
                    if (mc.getResponseMessage() == null)
                    {
                    	SOAPEnvelope env = new SOAPEnvelope(mc.getSOAPConstants());
                        Message axisMessage = new Message(env);
                        axisMessage.setMessageContext(mc);
                        mc.setResponseMessage(axisMessage);
                        useRMAckAction = true;
                    }
                    rrs.getSequenceState().getSequenceAcknowledgement().toSOAPEnvelope(mc.getResponseMessage().getSOAPEnvelope());
                    if (useRMAckAction)
                    {
                    	mc.setProperty("addressing.responseAction",rrs.getConstants().getSequenceAcknowledgementAction());
                    }
                }
                catch (Exception e)
                {
                    throw new AxisFault(e.getMessage());
                }
            }
            else // ackTo is not anon, send standalone
            {
            	// With a non-anonymous AcksTo, a separate ack request is queued only for the last
            	// message of a request that was not discarded.
            	if (!discardedRequest && capsule.getLast())
            	{
                    RequestAckEvent evt = new RequestAckEvent();
                    evt.setContext(mc);
                    evt.setSequence(rrs);
                    rrs.enqueue(evt,12);
            	}
            }
            
            // A response mgram means the response itself belongs to a JMS group, so it gets a
            // Sequence header in the same way as handleClientRequest builds one for outbound data.
            IMgram mg = (IMgram)mc.getProperty("COM_SONIC_RESPONSEMGRAM");
            
            if (mg != null)
            {
                if (DebugObjects.getHandlerDebug().getDebug())
                	DebugObjects.getHandlerDebug().debug("RMHandler:handleServerResponse: ResponseMgram: " + mg.toString());
                Message response = mc.getResponseMessage();
                ReliableHeaders rh = new ReliableHeaders();

                rh.fromSOAPEnvelope(response.getSOAPEnvelope());

                String id = (String) mg.getSidebandData().getProperty("JMSXGroupID");
                Integer iseq = (Integer) mg.getSidebandData().getProperty("JMSXGroupSeq");

                Constants RMConstants = getRMConstants(response);
                mc.setProperty("COM_SONIC_WS_RM_CONSTANTS", RMConstants);
                
                //need the request headers when calling handleClientResponse
                mc.setProperty("COM_SONIC_RM_REQUEST_HEADERS", rh);

                Long seq = null;
                if (iseq != null)
                {
                    seq = new Long(iseq.longValue());
                }

                Boolean last = (Boolean) mg.getSidebandData().getProperty("JMS_SonicMQ_lastMessageInGroup");
                if (last == null) last = new Boolean(false);
                if (id != null)
                {

                    RMSendSequence ss = RMManager.getRMManager().getRMSendSequenceSupport(id);
                    if (ss != null)
                    {
                        RMConstants = ss.getConstants();
                    }
                    mc.setProperty("COM_SONIC_WS_RM_CONSTANTS", RMConstants);
                    ElementCreator.addNamespaceDeclarations(response.getSOAPEnvelope(), RMConstants);

                    // No pending data is registered for responses, so completion is signalled
                    // directly below when the send sequence is known.
                    mc.setProperty("com.bradetec.ws.rm.common.SequenceCapsule", new SequenceCapsule(id,seq,last));
                    ElementCreator.insertSequenceElement(response.getSOAPEnvelope(),id,seq.longValue(),last.booleanValue(), RMConstants);
                    if (last)
                    {
                        ElementCreator.insertAckRequestedElement(response.getSOAPEnvelope(),id, RMConstants);
 
                    }

                    if (ss != null)
                    {

                        SendCompleteEvent se = new SendCompleteEvent();
                        se.setSequence(ss);
                        se.setContext(mc);
                        se.execute();
                    }
                }
            }
        }
        catch (AxisFault af)
        {
            throw af;
        }
        catch (Throwable t)
        {
            BrokerComponent.getComponentContext().logMessage("Failure in RM handler:" + t, t, BrokerComponent.getLevelWarning().intValue());
            throw new AxisFault(t.getMessage());
        }
    }



    /**
     * Removes headers of both supported WS-RM namespaces; a message without a SOAP envelope is
     * left as it is.
     */
    public void stripHeaders(Message m) throws AxisFault, SOAPException
    {
        if (!HandlerUtils.hasSOAPEnvelope(m))
            return;

        HandlerUtils.stripHeaders(m.getSOAPEnvelope(), "http://schemas.xmlsoap.org/ws/2005/02/rm");
        HandlerUtils.stripHeaders(m.getSOAPEnvelope(), "http://schemas.xmlsoap.org/ws/2004/03/rm");

    }


    public void onClientRequestFault(MessageContext mc)
    {
        debug("RMHandler:onClientRequestFault:", mc);

        // The fault being reported is read from the context and compared by identity with the
        // processed-fault property.
        AxisFault af = (AxisFault)mc.getProperty("COM_SONIC_WS_AXISFAULT");


        WSHttpOutboundHandler handler =
                (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");

        SequenceCapsule capsule = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
        // system generated messages don't have common context as they might also come from client handler chain(client use)
        ReliableHeaders rh = (ReliableHeaders)mc.getProperty("COM_SONIC_RM_REQUEST_HEADERS");

        boolean cancelled = false;
        // Messages with no capsule that are not create, create-response or terminate control
        // messages are ignored; a null header object also counts as not a control message.
        if (capsule == null && ! isControlMessage(rh))
        {
            return;
        }
        if (capsule != null)
        {
            
            // The pending entry is claimed before the processed check, so it is cleared even when
            // the fault was already handled.
            cancelled = RMManager.getRMManager().getAndClearPendingSequencedData(capsule) == null;
        }
        
        if (mc.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED")==af)
            return;

        if (capsule != null)
        {
            Throwable cause = af.getCause();

            // Only a SocketException cause completes the send (unless it was cancelled) and marks
            // the fault processed; other causes for data messages leave the fault unmarked.
            if (cause != null && cause instanceof SocketException)
            {

                if (! cancelled)
                {
                    RMSendSequence sentSeq = RMManager.getRMManager().getRMSendSequenceSupport(capsule.getId());

                    SendCompleteEvent se = new SendCompleteEvent();
                    se.setSequence(sentSeq);
                    se.setContext(mc);
                    se.execute();
                    
                }
                mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
                
            }
        }
        else if (isCreateMessage(rh))
        {
            // A failed create removes its pending create operation, keyed by the WS-Addressing
            // MessageID of the request.
            AddressingHeaders headers = (AddressingHeaders)mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");

            MessageID id =  headers.getMessageID();
            if (id != null)
            {
                RMManager.getRMManager().removeCreateOperationContext(id.toString());
            }

        }
        else if (isTerminateMessage(rh))
        {

            // A failed terminate still raises the terminate response event, so the send sequence
            // finishes its termination.
            TerminateSequenceResponseEvent tsre = new TerminateSequenceResponseEvent();
            String seqId = rh.getTerminateSequence().getIdentifier().getIdentifier();
            tsre.setSequence(RMManager.getRMManager().getRMSendSequenceSupport(seqId));
            tsre.setContext(mc);
            tsre.execute();
            mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
        }
        else
        {
            mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
        }


    }

    /**
     * Response and server faults are only logged by the debug helper; no sequence state changes.
     */
    public void onClientResponseFault(MessageContext mc)
    {
        debug("RMHandler:onClientResponseFault:", mc);
    }

    public void onServerRequestFault(MessageContext mc)
    {
        debug("RMHandler:onServetResponseFault:", mc);
    }
    public void onServerResponseFault(MessageContext mc)
    {
        debug("RMHandler:onServerResponseFault:", mc);
    }


    /**
     * Only the namespace bound to the prefix "wsrm" is checked: the 2004/03 namespace
     * (case-insensitive) selects the March 2004 constants, and any other namespace, or no wsrm
     * prefix at all, selects February 2005.
     */
    public Constants getRMConstants(Message m)  throws Exception
    {
        SOAPEnvelope env = m.getSOAPEnvelope();
        String ns = env.getNamespaceURI("wsrm");
        if (ns != null)
        {
            if (ns.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/03/rm"))
            {
                return Constants.MAR2004_CONSTANTS;
            }
            else
            {
                return Constants.FEB2005_CONSTANTS;
            }
        }
        else
        {
            return Constants.FEB2005_CONSTANTS;

        }
    }
    /**
     * Each predicate is true exactly when the matching control header was parsed into the given
     * headers object.
     */
    public boolean isCreateResponseMessage(ReliableHeaders rh)
    {
        if (rh.getCreateSequenceResponse() != null)
            return true;
        return false;
    }

    public boolean isCreateMessage(ReliableHeaders rh)
    {
        if (rh.getCreateSequence() != null)
            return true;
        return false;
    }

    public boolean isTerminateMessage(ReliableHeaders rh)
    {
        if (rh.getTerminateSequence() != null)
            return true;
        return false;
    }

    /**
     * Parses the envelope on each call; a message without a SOAP envelope is never a control
     * message.
     */
    public boolean isControlMessage(Message m)  throws Exception
    {
        if (! HandlerUtils.hasSOAPEnvelope(m))
            return false;

        ReliableHeaders rh = new ReliableHeaders();
        rh.fromSOAPEnvelope(m.getSOAPEnvelope());
        return isControlMessage(rh);
    }

    /**
     * Create, CreateSequenceResponse and Terminate count as control messages; acknowledgement and
     * AckRequested headers do not.
     */
    public boolean isControlMessage(ReliableHeaders rh)
    {
        if (rh == null)
            return false;

        if (rh.getCreateSequence() != null)
            return true;
        if (rh.getCreateSequenceResponse() != null)
            return true;
        if (rh.getTerminateSequence() != null)
            return true;

        return false;
    }
    public void  processCommon(MessageContext mc, ReliableHeaders rhrecvd, Message recvdMsg)
    {
    	RMManager rmm = RMManager.getRMManager();
        SequenceCapsule receivedMessageCapsule = null;
        boolean ackRequestedForReceiveMessage = false;
        
	     // Terminate and Sequence are handled as alternatives, so a message with both has only its
	     // Terminate acted on here.
	     if (isTerminateMessage(rhrecvd))
	     {

	         String ID = rhrecvd.getTerminateSequence().getIdentifier().getIdentifier();
	         RMReceiveSequence support = rmm.getRMReceiveSequenceSupport(ID);
	
	         boolean forwarded = false;
	         if (support == null)
	         {
	             // check routing table
	             String brokerId = ID.substring(ID.lastIndexOf("-") + 1);
	             if (brokerId != null)
	             {
	            	 forwarded = rmm.onMsgReceived(brokerId, ID,
	                                 recvdMsg);
	             }
	         }
	         else
	         {
	             // A locally known sequence is terminated through TerminateInboundSequenceEvent.
	             TerminateInboundSequenceEvent tsre = new TerminateInboundSequenceEvent();
	             tsre.setSequence(support);
	             tsre.setContext(mc);
	             tsre.execute();
	
	
	         }
	
	     }
	     else if (rhrecvd.getSequence() != null)
	     {
	         Sequence seqID = rhrecvd.getSequence();
	         String ID = seqID.getIdentifier().getIdentifier();
	         RMReceiveSequence support = rmm.getRMReceiveSequenceSupport(ID);
	
	
	         boolean forwarded = false;
	         // check routing table, wsrm 2004 does not have enough headers to
	         // anonymize routing
	         if (support == null && ID != null)
	         {
	             // check routing table
	             String brokerId = ID.substring(ID.lastIndexOf("-") + 1);
	             if (brokerId != null)
	             {
	            	 forwarded = rmm.onMsgReceived(brokerId, ID,
	                                 recvdMsg);
	             }
	         }
	
	         // A forwarded message is flagged for removal, and handleServerResponse reads that
	         // flag as a discarded request.
	         if (forwarded)
	         {
	             mc.setProperty("COM_SONIC_RM_REMOVE_MESSAGE",new Boolean(true));
	         }
	         else
	         {
	             Long seq = new Long(seqID.getMessageNumber().getMessageNumber());
	             Boolean last = new Boolean(false);
	             // The last flag is true whenever a LastMessage element is present, whatever it
	             // contains.
	             if (seqID.getLastMessage() != null)
	             {
	                 last = new Boolean(true);
	             }
	
	             InboundDataEvent ide = new InboundDataEvent();
	
	             // The capsule carries the return sequence identifier when the receive sequence is
	             // known, and is stored for handleServerResponse to commit and acknowledge.
	             receivedMessageCapsule = new SequenceCapsule(ID, seq, last);
	             if (support != null)
	             {
	                 receivedMessageCapsule.setReturnId(support.getSequenceState().getReturnSequenceIdentifier());
	             }
	             mc.setProperty("com.bradetec.ws.rm.common.RxSequenceCapsule", receivedMessageCapsule);
	             ide.setSequence(support);
	             ide.setContext(mc);
	             ide.execute();
	
	             // request an ack when the last message of the sequence got a response
	             if (mc.getResponseMessage() != null)
	             {
	                 // The sequence is looked up again after the event; if a response exists and
	                 // this is the last message, an ack request is queued and remembered, so the
	                 // AckRequested loop below does not queue a second one.
	                 support = RMManager.getRMManager().getRMReceiveSequenceSupport(ID);
	                 if (support != null && last)
	                 {
	                     ackRequestedForReceiveMessage = true;
	                     RequestAckEvent evt = new RequestAckEvent();
	                     evt.setContext(mc);
	                     evt.setSequence(support);
	                     support.enqueue(evt,12);
	                 }
	             }
	         }
	     }
	
	     Vector v = rhrecvd.getSequenceAcknowledgements();
	     if (v != null)
	     {
	         Iterator it = v.iterator();
	         while (it.hasNext())
	         {
	             // The send sequence is looked up before the manager sees the acknowledgement;
	             // AckEvent is raised only if that lookup found one.
	             SequenceAcknowledgement sa = (SequenceAcknowledgement) it.next();
	             String id = sa.getIdentifier().getIdentifier();
	             RMSendSequence support = rmm.getRMSendSequenceSupport(id);
	             rmm.onAckReceived(sa);
	
	             if (support != null)
	             {
	                 AckEvent ae = new AckEvent();
	                 ae.setSequence(support);
	                 ae.setContext(mc);
	                 ae.setAcknowledgement(sa);
	                 ae.execute();
	                 
	             }
	         }
	     }
	
	     v = rhrecvd.getAckRequests();
	     if (v != null)
	     {
	         Iterator it = v.iterator();
	         while (it.hasNext())
	         {
	             AckRequested ar = (AckRequested) it.next();
	             String id = ar.getIdentifier().getIdentifier();
	             {
	                 // An AckRequested for the sequence of the message just received is skipped if
	                 // an ack was already queued for it, or if that message is last and the
	                 // context is not past the pivot. E.g. a non-last message of "S" with no
	                 // response still gets its request queued.
	                 RMReceiveSequence support = RMManager.getRMManager().getRMReceiveSequenceSupport(id);
	
	                 // skip when an ack was already requested for the last message just received
	                 if (support != null && (receivedMessageCapsule == null || !receivedMessageCapsule.getId().equals(id) || !ackRequestedForReceiveMessage)
	                     && (receivedMessageCapsule == null || !receivedMessageCapsule.getId().equals(id) || mc.getPastPivot() || !receivedMessageCapsule.getLast()))
	                 {
	                     RequestAckEvent evt = new RequestAckEvent();
	                     evt.setContext(mc);
	                     evt.setSequence(support);
	                     support.enqueue(evt,12);
	                 }
	             }
	         }
	     }
    }
}

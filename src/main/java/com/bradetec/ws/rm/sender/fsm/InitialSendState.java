/*
 * The first state of a client-assigned send sequence. On the first application send it registers
 * the sequence, runs the shared sendCompleted handling, and then moves the sequence to an
 * EstablishedSendState flagged as needing no CreateSequence. Retransmit, terminate and nack events
 * do nothing in this state.
 */
package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.policy.RMPolicy;

import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;

public  class  InitialSendState extends BaseSendState implements	ISendState
{

	
	public InitialSendState()
	{
	}
	

	public void  retransmitTimeout(RetransmitTimeoutEvent retransmitEvent)
	{
	}
	
	public void terminateSequence(TerminateSequenceEvent e)
	{

	}
	
	/*
	 * Application data 
	 * 
	 */
	public void sendCompleted(SendCompleteEvent e)
	{
		MessageContext mc=e.getContext();
		SequenceCapsule cap=(SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
		EndpointReference epr=null;
		try {
			epr = new  EndpointReference(new Address(mc.getStrProp("transport.url")));
		} catch (Exception e2) {
			
		}
		// Registering first gives this method the sequence to change state on; the call inside
		// super.sendCompleted then finds it by identifier instead of creating another.
		RMSendSequence rms=registerSendSequence(epr,
				cap.getId(),mc,(RMPolicy)mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy"),true,null,Long.MAX_VALUE,false);
		// handle standard
		super.sendCompleted(e);
		// then set up our state transition
		EstablishedSendState es=new EstablishedSendState();
		// the sequence already exists
		es.setNeedsCreateSequence(false);
		rms.changeState(es);
		

	}


	public void  nack(NackEvent e)
	{
	}

	public String toString()
	{
		return "SEND-INIT:";
	}
}

package com.bradetec.ws.rm.sender.fsm;

/**
 * Every message of a send sequence has been acknowledged: the sequence sends TerminateSequence.
 */
public class RequestTerminateEvent extends SendEvent
{
    public void execute()
    {
        // Without a sequence the event does nothing; no state is consulted.
        RMSendSequence rms = (RMSendSequence) getSequence();
        if (rms != null)
            rms.sendTerminateSequence(getContext());
    }
}

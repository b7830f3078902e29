package com.bradetec.ws.rm.api;

/**
 * Ends a reliable sequence for an RMSequence: marks its last message, terminates it.
 */
public interface ISequenceTerminator
{
    /**
     * Both methods take the id of the sequence they act on.
     */
    public void sendLast(String sequenceID, int lastMessageNumber) throws Exception;

    public void terminate(String sequenceID) throws Exception;
}

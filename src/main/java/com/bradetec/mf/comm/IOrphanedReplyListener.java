package com.bradetec.mf.comm;

/**
 * Receives the replies that arrive after their request timed out.
 */
public interface IOrphanedReplyListener
{
    /**
     * Both times stay 0, and the target and operation stay null, if the reply cannot be read.
     */
    public void onSuccess(String target, String operationName, Object returnValue, long requestReceived, long requestReplied);

    public void onFailure(String target, String operationName, Exception exception, long requestReceived, long requestReplied);
}

package com.bradetec.mf.jmx.client;

/**
 * Receives the replies that arrive after their request timed out.
 */
public interface IOrphanedReplyListener extends com.bradetec.mf.comm.IOrphanedReplyListener
{
}

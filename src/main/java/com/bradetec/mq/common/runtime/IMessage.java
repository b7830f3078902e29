package com.bradetec.mq.common.runtime;

/**
 * A message returned by a browse through the management API; JMSObjectFactory turns it into a JMS message.
 */
public interface IMessage
{
}

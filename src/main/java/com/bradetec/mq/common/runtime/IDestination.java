package com.bradetec.mq.common.runtime;

/**
 * A queue or topic named in management data; JMSObjectFactory turns it into a JMS destination.
 */
public interface IDestination
{
}

package com.bradetec.mq.common.runtime;

/**
 * Identifies one message of a broker for the management API (message ID, sending client, originating broker); its parts are read through RuntimeDataFactory.
 */
public interface IMessageHeaderToken
{
}

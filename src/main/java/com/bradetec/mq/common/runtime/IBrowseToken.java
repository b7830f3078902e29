package com.bradetec.mq.common.runtime;

/**
 * Identifies one browse of a queue in progress on a broker; its parts are read through RuntimeDataFactory.
 */
public interface IBrowseToken
{
}

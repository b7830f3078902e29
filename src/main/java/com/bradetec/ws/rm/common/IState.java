package com.bradetec.ws.rm.common;

/**
 * A state of a sequence's state machine; the events of the machine call into it.
 */
public interface IState
{
}

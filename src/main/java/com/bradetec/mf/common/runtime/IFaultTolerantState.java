package com.bradetec.mf.common.runtime;

/**
 * Fault tolerance states of a container or of the Directory Service: 0 not fault tolerant,
 * 1 waiting for its peer, 2 active, 3 standby.
 */
public interface IFaultTolerantState
{
    /**
     * Parallel to STATE_TEXT: the text of STATE_VALUES[i] is STATE_TEXT[i].
     */
    public static final short[] STATE_VALUES = { 0, 1, 2, 3 };

    public static final String[] STATE_TEXT = { "None", "Waiting", "Active", "Standby" };
}

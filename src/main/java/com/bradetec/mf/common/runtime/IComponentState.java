package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.config.IElementIdentity;

/**
 * The state of a hosted component. States: 0 unloaded, 1 offline (initialized), 2 starting,
 * 3 online, 4 stopping.
 */
public interface IComponentState extends IState
{
    /**
     * Indexed by getState(), so the order must follow the state numbers 0 to 4.
     */
    public static final String[] STATE_TEXT = { "Unloaded", "Offline", "Starting", "Online", "Stopping" };

    public short getState();

    /** The runtime name of the component. */
    public ICanonicalName getRuntimeIdentity();

    /** The identity of the configuration the component was loaded from. */
    public IElementIdentity getConfigIdentity();

    /** The description of the last error condition, "" when there is none. */
    public String getLastError();

    /** The level of the last error condition, 0 when there is none. */
    public int getLastErrorLevel();
}

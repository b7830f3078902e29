package com.bradetec.mf.common.runtime;

/**
 * The state of a hosted component. States: 0 unloaded, 1 offline (initialized), 2 starting,
 * 3 online, 4 stopping.
 */
public interface IComponentState
{
    public static final String[] STATE_TEXT = { "Unloaded", "Offline", "Starting", "Online", "Stopping" };

    public short getState();
}

package com.bradetec.mf.common.runtime;

/**
 * The state of a container launched and watched by an activation daemon.
 */
public interface IChildContainerState extends IState
{
}

package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * A state reported by a management component (e.g. one entry of the collective state the agent
 * manager keeps for the containers and components of a domain).
 */
public interface IState extends Serializable
{
    /**
     * Its meaning depends on the state type, e.g. 0 to 4 for IComponentState.
     */
    public short getState();
}

package com.bradetec.mf.common.runtime;

/**
 * The state of a container together with the states of its components.
 */
public interface IContainerState extends IComponentState
{
    /**
     * The container's own state comes from IComponentState; these are the states of its
     * components.
     */
    public IComponentState[] getComponentStates();
}

package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;

import java.util.ArrayList;

/**
 * Implementation of {@link IContainerState}: a running container (state online) and its
 * components' states.
 */
public class ContainerState extends ComponentState implements IContainerState
{
    private static final long serialVersionUID = -6005427371593925730L;

    /**
     * Guarded by this object's lock; add and read are both synchronized.
     */
    private ArrayList m_componentStates = new ArrayList();

    public ContainerState(ICanonicalName runtimeIdentity, IElementIdentity configIdentity)
    {
        super(runtimeIdentity, configIdentity, Short.valueOf((short) 3), null, 0);
    }

    public synchronized void addComponentState(IComponentState componentState)
    {
        m_componentStates.add(componentState);
    }

    /**
     * Returns a new array on each call, so callers can walk it without holding the lock while
     * other threads add states.
     */
    public synchronized IComponentState[] getComponentStates()
    {
        return (IComponentState[]) m_componentStates.toArray(new IComponentState[m_componentStates.size()]);
    }
}

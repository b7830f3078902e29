package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentState;

/**
 * Implementation of {@link IComponentState}.
 */
public class ComponentState implements IComponentState
{
    private static final long serialVersionUID = 2416031890520313711L;

    private ICanonicalName m_runtimeIdentity;
    private IElementIdentity m_configIdentity;
    private short m_state;
    private String m_lastError;
    private int m_lastErrorLevel;

    public ComponentState(ICanonicalName runtimeIdentity, IElementIdentity configIdentity, Short state,
                          String lastError, int lastErrorLevel)
    {
        m_runtimeIdentity = runtimeIdentity;
        m_configIdentity = configIdentity;
        // A missing state reads as 0 (unloaded) and a missing error as "", which is getLastError's
        // no-error value.
        m_state = state == null ? 0 : state.shortValue();
        m_lastError = lastError == null ? "" : lastError;
        m_lastErrorLevel = lastErrorLevel;
    }

    public short getState()
    {
        return m_state;
    }

    /**
     * toString indexes STATE_TEXT with this value, so it must stay within 0 to 4.
     */
    public void setState(short state)
    {
        m_state = state;
    }

    public ICanonicalName getRuntimeIdentity()
    {
        return m_runtimeIdentity;
    }

    public IElementIdentity getConfigIdentity()
    {
        return m_configIdentity;
    }

    public String getLastError()
    {
        return m_lastError;
    }

    public int getLastErrorLevel()
    {
        return m_lastErrorLevel;
    }

    public String toString()
    {
        return m_runtimeIdentity + " " + STATE_TEXT[m_state];
    }
}

package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.IStateListener;

/**
 * Follows the fault tolerance state of an FT container: each change is logged, and a standby
 * container that becomes active (a failover) sends the container's failover notification.
 */
final class ContainerFTStateListener implements IStateListener
{
    /**
     * These must match the values IFaultTolerantState.STATE_TEXT is indexed by.
     */
    private static final short STANDBY = 3;
    private static final short ACTIVE = 2;

    private final ContainerImpl m_container;

    ContainerFTStateListener(ContainerImpl container)
    {
        m_container = container;
    }

    public void stateChanging(short fromState, short toState)
    {
        // Logged at level 7 (trace); a completed change is logged at 3 and a failed one at 2.
        m_container.logMessage(null, "FT container state changing from \"" + IFaultTolerantState.STATE_TEXT[fromState]
            + "\" to \"" + IFaultTolerantState.STATE_TEXT[toState] + '"', 7);
    }

    public void stateChanged(short fromState, short toState)
    {
        m_container.logMessage(null, "FT container state: \"" + IFaultTolerantState.STATE_TEXT[toState] + '"', 3);
        // Only standby to active counts as a failover; any other move into active sends no
        // notification.
        if (fromState == STANDBY && toState == ACTIVE)
            m_container.sendFailoverNotification();
    }

    public void stateChangeFailed(short fromState, short toState)
    {
        m_container.logMessage(null, "FT container failed to change from \"" + IFaultTolerantState.STATE_TEXT[fromState]
            + "\" to \"" + IFaultTolerantState.STATE_TEXT[toState] + '"', 2);
    }
}

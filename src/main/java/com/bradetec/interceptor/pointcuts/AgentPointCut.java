package com.bradetec.interceptor.pointcuts;

import com.bradetec.interceptor.IContext;
import com.bradetec.interceptor.IInterceptor;

/**
 * The broker agent's events: a new connection, a new session, a new temporary queue. An
 * interceptor overrides the events it wants; the others do nothing.
 */
public abstract class AgentPointCut implements IInterceptor
{
    /**
     * These are empty defaults, so a subclass overrides only the events it wants. An override must
     * take IContext exactly, or it only overloads and is not called for the event.
     */
    public void onNewConnection(IContext param)
    {
    }

    public void onNewSession(IContext param)
    {
    }

    public void onNewTempQueue(IContext param)
    {
    }
}

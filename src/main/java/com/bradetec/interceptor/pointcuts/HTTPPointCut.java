package com.bradetec.interceptor.pointcuts;

import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.SimpleContext;

/**
 * The HTTP events: a request or response on the server side or the client side. An interceptor
 * overrides the events it wants; the others do nothing.
 */
public abstract class HTTPPointCut implements IInterceptor
{
    /**
     * These take SimpleContext, not IContext as in AgentPointCut. An override with another
     * parameter type only overloads and is not called for the event.
     */
    public void onServerRequest(SimpleContext param)
    {
    }

    public void onServerResponse(SimpleContext param)
    {
    }

    public void onClientRequest(SimpleContext param)
    {
    }

    public void onClientResponse(SimpleContext param)
    {
    }
}

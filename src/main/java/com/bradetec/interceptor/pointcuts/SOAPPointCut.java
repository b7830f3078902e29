package com.bradetec.interceptor.pointcuts;

import com.bradetec.interceptor.IInterceptor;
import com.bradetec.interceptor.SimpleContext;

/**
 * The SOAP events: before and after the security and reliable-messaging handlers, inbound and
 * outbound. An interceptor overrides the events it wants; the others do nothing.
 */
public abstract class SOAPPointCut implements IInterceptor
{
    public void beforeInboundSecurityHandler(SimpleContext param)
    {
    }

    public void afterInboundSecurityHandler(SimpleContext param)
    {
    }

    public void beforeInboundRMHandler(SimpleContext param)
    {
    }

    public void afterInboundRMHandler(SimpleContext param)
    {
    }

    /**
     * This name has a lower-case "o". An overriding interceptor must use this exact name, and
     * renaming the method would turn existing overrides into separate, unrelated methods.
     */
    public void beforeoutboundSecurityHandler(SimpleContext param)
    {
    }

    public void afterOutboundSecurityHandler(SimpleContext param)
    {
    }

    public void beforeOutboundRMHandler(SimpleContext param)
    {
    }

    public void afterOutboundRMHandler(SimpleContext param)
    {
    }
}

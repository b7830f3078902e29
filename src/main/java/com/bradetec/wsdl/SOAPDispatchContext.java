package com.bradetec.wsdl;

import javax.wsdl.Definition;

/**
 * The WSDL definition a SOAP request is dispatched against (see WSDLUtils.setDispatchContext).
 */
public class SOAPDispatchContext
{
    private Definition m_def;

    public SOAPDispatchContext(Definition def)
    {
        m_def = def;
    }

    public Definition getDefinition()
    {
        return m_def;
    }

    /**
     * Mutable, so one context can be pointed at another definition without creating a new one.
     */
    public void setDefinition(Definition def)
    {
        m_def = def;
    }
}

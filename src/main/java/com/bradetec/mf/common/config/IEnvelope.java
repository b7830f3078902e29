package com.bradetec.mf.common.config;

/**
 * An element wrapped with string properties.
 */
public interface IEnvelope
{
    public IElement getEnvelopedElement();

    /**
     * The value stored by setProperty under name.
     */
    public String getProperty(String name);

    public void setProperty(String name, String value);
}

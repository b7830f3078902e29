package com.bradetec.net.http;

/**
 * Reads HTTP-direct configuration from XML. A reader class named by HTTP_CONFIGURATION_READER
 * extends this class and has a public no-argument constructor.
 */
public abstract class XmlConfigReader
{
    /**
     * Protected, so only subclasses create readers; each subclass needs a public no-argument
     * constructor.
     */
    protected XmlConfigReader()
    {
    }
}

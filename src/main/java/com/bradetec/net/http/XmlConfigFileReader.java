package com.bradetec.net.http;

/**
 * The configuration reader used when no HTTP_CONFIGURATION_URL is set: the configuration comes
 * from the broker's own settings files.
 */
public class XmlConfigFileReader extends XmlConfigReader
{
    /**
     * Public and without arguments, as every configuration reader class must be.
     */
    public XmlConfigFileReader()
    {
    }
}

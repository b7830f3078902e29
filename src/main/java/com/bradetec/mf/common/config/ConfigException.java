package com.bradetec.mf.common.config;

/**
 * Failure in the configuration model, such as an invalid attribute name.
 */
public class ConfigException extends Exception
{
    /**
     * Checked and extends Exception directly, so a catch of MFException does not catch it.
     */
    private static final long serialVersionUID = 1L;

    public ConfigException()
    {
        super();
    }

    public ConfigException(String message)
    {
        super(message);
    }
}

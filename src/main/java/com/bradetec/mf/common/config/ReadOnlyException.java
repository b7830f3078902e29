package com.bradetec.mf.common.config;

/**
 * Thrown when a read-only element, attribute set or list is changed.
 */
public class ReadOnlyException extends ConfigException
{
    private static final long serialVersionUID = 1L;

    /**
     * Fixed message; which object was read-only is not recorded.
     */
    public ReadOnlyException()
    {
        super("The configuration object is read-only.");
    }
}

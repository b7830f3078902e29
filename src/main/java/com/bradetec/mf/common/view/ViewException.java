package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ConfigException;

/**
 * Failure of an operation on the logical view (folders and links).
 */
public class ViewException extends ConfigException
{
    private static final long serialVersionUID = 1L;

    /**
     * Extends ConfigException, so code that catches configuration failures also catches view
     * failures.
     */
    public ViewException(String message)
    {
        super(message);
    }
}

package com.bradetec.mf.common.config.impl;

/**
 * A subclass's delta no longer fits a change of its template; names the attribute that fails.
 */
public class CannotAdjustToSuperModificationException extends Exception
{
    private static final long serialVersionUID = 0L;

    private final String m_failingAttribute;

    public CannotAdjustToSuperModificationException(String failingAttribute)
    {
        super("Cannot adjust to the template modification of " + failingAttribute);
        m_failingAttribute = failingAttribute;
    }

    /**
     * The attribute whose subclass change no longer fits the template.
     */
    public String getFailingAttribute()
    {
        return m_failingAttribute;
    }
}

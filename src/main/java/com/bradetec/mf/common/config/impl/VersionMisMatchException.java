package com.bradetec.mf.common.config.impl;

/**
 * A delta was made against another version of the element than the one it is applied to.
 */
public class VersionMisMatchException extends Exception
{
    private static final long serialVersionUID = 0L;

    private final boolean m_deltaIsOlder;

    /**
     * @param deltaIsOlder true when the delta's version is below the element's
     */
    public VersionMisMatchException(boolean deltaIsOlder)
    {
        // There is no message for equal versions; the flag only tells an older delta from a newer
        // one.
        super(deltaIsOlder ? "The delta is older than the element." : "The delta is newer than the element.");
        m_deltaIsOlder = deltaIsOlder;
    }

    public boolean isDeltaOlder()
    {
        return m_deltaIsOlder;
    }
}

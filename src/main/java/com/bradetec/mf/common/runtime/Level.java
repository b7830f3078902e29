package com.bradetec.mf.common.runtime;

/**
 * Severity levels of log messages and notifications, as the callers pass them: 1 severe, 2 error,
 * 3 information, 4 configuration, 7 trace output.
 */
public final class Level
{
    /**
     * Indexed by level number, so 7 maps to "TRACE"; keep the entries in this order.
     */
    public static final String[] LEVEL_TEXT = { "UNKNOWN", "SEVERE", "ERROR", "INFO", "CONFIG", "DEBUG", "VERBOSE", "TRACE" };

    private Level()
    {
    }
}

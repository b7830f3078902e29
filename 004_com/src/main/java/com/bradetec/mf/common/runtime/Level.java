package com.bradetec.mf.common.runtime;

/**
 * Severity levels of log messages and notifications: 1 is the most severe, 7 is trace output.
 */
public final class Level
{
    public static final String[] LEVEL_TEXT = { "UNKNOWN", "SEVERE", "ERROR", "WARNING", "INFO", "CONFIG", "VERBOSE", "TRACE" };

    private Level()
    {
    }
}

package com.bradetec.mf.framework;

/**
 * Logs a message at a severity level (1 error, 2 warning, 3 information, 7 trace); the container
 * logger and every framework component context implement it.
 */
public interface ILogger
{
    /**
     * severityLevel takes the levels listed above; 7 is the most detailed.
     */
    public void logMessage(String message, int severityLevel);

    public void logMessage(String message, Throwable exception, int severityLevel);
}

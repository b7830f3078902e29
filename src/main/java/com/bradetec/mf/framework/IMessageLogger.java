package com.bradetec.mf.framework;

/**
 * Receives each line the container logs, already formatted with its time stamp (the container's
 * log file, the console).
 */
public interface IMessageLogger
{
    /**
     * The message comes already formatted; ConsoleLogger adds only the line separator.
     */
    public void logMessage(String message);
}

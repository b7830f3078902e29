package com.bradetec.mf.framework.directory;

/**
 * Logging of the directory service and its storages.
 */
public interface ILogger
{
    /**
     * Unlike logDebugMessage, this takes no mask.
     */
    public void logInformativeMessage(String message);

    /** Logs the message when the mask is set in the current trace mask. */
    public void logDebugMessage(int mask, String message);
}

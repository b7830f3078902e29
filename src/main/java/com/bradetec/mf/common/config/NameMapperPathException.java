package com.bradetec.mf.common.config;

/**
 * Thrown when a path runs through a name that holds a payload instead of a folder.
 */
public class NameMapperPathException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param path the part of the path up to and including the name that holds a payload
     * @param payload the payload found there
     */
    public NameMapperPathException(String message, String path, Object payload)
    {
        // The path and payload go into the message only; no field keeps them.
        super(message + " (" + path + " holds " + payload + ")");
    }
}

package com.bradetec.mf.common.config;

/**
 * Thrown when a path runs through a name that holds a payload instead of a folder.
 */
public class NameMapperPathException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private String m_path;
    private transient Object m_payload;

    public NameMapperPathException(String message, String path, Object payload)
    {
        super(message);
        m_path = path;
        m_payload = payload;
    }

    /**
     * The part of the path up to and including the name that holds a payload.
     */
    public String getPath()
    {
        return m_path;
    }

    /**
     * The payload found at that name.
     */
    public Object getPayload()
    {
        return m_payload;
    }
}

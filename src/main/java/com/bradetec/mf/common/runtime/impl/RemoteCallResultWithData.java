package com.bradetec.mf.common.runtime.impl;

/**
 * A remote call result that also carries data (e.g. the bytes of a file).
 */
public class RemoteCallResultWithData extends RemoteCallResult
{
    private static final long serialVersionUID = -1318829150207633017L;

    private Object m_data;

    /**
     * The data object is kept as given; getData returns that same reference.
     */
    public RemoteCallResultWithData(boolean successful, String message, Object data)
    {
        super(successful, message);
        m_data = data;
    }

    public Object getData()
    {
        return m_data;
    }
}

package progress.message.client;

/**
 * Base of the client's checked errors. Each carries a numeric error id (see ErrorCodes) and may
 * link the error that caused it.
 */
public class EGeneralException extends java.io.IOException
{
    /**
     * Set only by the constructors. Subclasses choose it by passing an id up.
     */
    private int m_errorId;
    private EGeneralException m_linkedException;

    /**
     * An error with no id of its own (id 0).
     */
    protected EGeneralException()
    {
        this(0);
    }

    /**
     * Id 0, like the no-argument constructor. A null detail is accepted.
     */
    protected EGeneralException(String detail)
    {
        this(0, detail);
    }

    public EGeneralException(int errorId)
    {
        super();
        m_errorId = errorId;
    }

    public EGeneralException(int errorId, String detail)
    {
        super(detail);
        m_errorId = errorId;
    }

    public int getErrorId()
    {
        return m_errorId;
    }

    /**
     * The error this one was raised for, or null.
     */
    public EGeneralException getLinkedException()
    {
        return m_linkedException;
    }

    /**
     * Overwrites any earlier link; passing null removes it.
     */
    public void setLinkedException(EGeneralException linked)
    {
        m_linkedException = linked;
    }
}

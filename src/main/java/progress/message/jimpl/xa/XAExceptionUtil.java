package progress.message.jimpl.xa;

import javax.transaction.xa.XAException;

/** Builds the XAExceptions of the XA resource, keeping the cause. */
public final class XAExceptionUtil
{
    private XAExceptionUtil()
    {
    }

    /** An XAException with the XA error code (such as XAException.XAER_RMERR) caused by e. */
    public static XAException createXAException(int errorCode, Exception e)
    {
        // XAException has no constructor that takes a cause, so the cause is attached afterwards.
        XAException xae = new XAException(errorCode);
        xae.initCause(e);
        return xae;
    }
}

package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;

/**
 * Builds the JMSExceptions the client throws. A wire client error (EGeneralException) gives its
 * message, and its error id as a negative error code (error 3006 becomes "-3006"); the cause is
 * always kept as the linked exception.
 */
public final class JMSExceptionUtil
{
    /**
     * Only static helpers, so no instances are made.
     */
    private JMSExceptionUtil()
    {
    }

    /** A JMSException for the error; a JMSException is returned as it is. */
    public static JMSException createJMSException(Exception e)
    {
        // Passing a JMSException through keeps its own code and linked exception instead of
        // wrapping it twice.
        if (e instanceof JMSException)
            return (JMSException) e;
        // A null exception gives a JMSException with no reason, no code and no link.
        return createJMSException(e == null ? null : e.getMessage(), e);
    }

    /** A JMSException with the reason, linked to the cause, with the cause's error code if it has one. */
    public static JMSException createJMSException(String reason, Exception linked)
    {
        return createJMSException(reason, errorCode(linked), linked);
    }

    public static JMSException createJMSException(String reason, String errorCode, Exception linked)
    {
        JMSException jmse = new JMSException(reason, errorCode);
        // A null cause leaves the linked exception unset.
        if (linked != null)
            jmse.setLinkedException(linked);
        return jmse;
    }

    /** A JMSSecurityException for a refused login, password or permission. */
    public static JMSSecurityException createJMSSecurityException(Exception e)
    {
        if (e instanceof JMSSecurityException)
            return (JMSSecurityException) e;
        return createJMSSecurityException(e == null ? null : e.getMessage(), e);
    }

    public static JMSSecurityException createJMSSecurityException(String reason, Exception linked)
    {
        JMSSecurityException jmse = new JMSSecurityException(reason, errorCode(linked));
        if (linked != null)
            jmse.setLinkedException(linked);
        return jmse;
    }

    private static String errorCode(Exception e)
    {
        // An id of 0 gives no code here; it falls through and ends as null.
        if (e instanceof EGeneralException && ((EGeneralException) e).getErrorId() != 0)
            return String.valueOf(-((EGeneralException) e).getErrorId());
        // A wrapped JMSException lends its own code, so rewrapping one keeps that code.
        if (e instanceof JMSException)
            return ((JMSException) e).getErrorCode();
        return null;
    }
}

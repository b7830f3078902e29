package progress.message.jclient;

import javax.jms.JMSException;

/** Tests of the numeric error codes the client puts into its JMSExceptions. */
public final class ErrorCodes
{
    private ErrorCodes()
    {
    }

    /**
     * True when the exception, or a JMSException linked below it, carries the given error code.
     */
    public static boolean testException(JMSException e, int code)
    {
        // Codes are compared as decimal strings, so -3009 matches the error code "-3009".
        String wanted = Integer.toString(code);
        // the depth bound guards against a chain that links back to itself
        for (int depth = 0; e != null && depth < 16; depth++)
        {
            if (wanted.equals(e.getErrorCode()))
                return true;
            Exception linked = e.getLinkedException();
            // A linked exception that is not a JMSException ends the search.
            e = linked instanceof JMSException ? (JMSException) linked : null;
        }
        return false;
    }
}

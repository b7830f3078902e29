package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.JMSException;

import org.junit.jupiter.api.Test;

import progress.message.client.EGeneralException;
import progress.message.jclient.ErrorCodes;

class JMSExceptionUtilTest
{
    @Test
    void wireErrorIdBecomesNegativeCodeFoundThroughLinks()
    {
        // the channels treat error -3006 as a disconnect, however deep it is linked
        JMSException e = JMSExceptionUtil.createJMSException(new EGeneralException(3006, "dropped"));
        // A positive wire error id becomes its negative as the JMS error code: 3006 gives "-3006".
        assertEquals("-3006", e.getErrorCode());
        JMSException outer = JMSExceptionUtil.createJMSException("transfer failed", "-3007", e);
        // testException matches the outer code and any code found down the linked chain. -16 is in
        // neither.
        assertTrue(ErrorCodes.testException(outer, -3006));
        assertTrue(ErrorCodes.testException(outer, -3007));
        assertFalse(ErrorCodes.testException(outer, -16));
        // An exception that already is a JMSException is returned as it is, not wrapped again.
        assertSame(e, JMSExceptionUtil.createJMSException(e));
    }
}

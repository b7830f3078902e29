package com.bradetec.ws.axis.handlers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * Appends each message that passes (request before the pivot, response after it) to a log file;
 * used in the outbound chains when web-service protocol debugging is on.
 */
public class LogHandler extends BasicHandler
{
    private final String m_fileName;

    public LogHandler(String fileName)
    {
        m_fileName = fileName;
    }

    public void invoke(MessageContext mc) throws AxisFault
    {
        Message m = mc.getPastPivot() ? mc.getResponseMessage() : mc.getRequestMessage();
        // Serialised on this instance so entries of concurrent messages do not interleave. Other
        // LogHandler instances writing the same file are not covered.
        synchronized (this)
        {
            // The file is opened in append mode for each message and closed after it; any failure,
            // a bad file name included, is swallowed.
            try (PrintStream out = new PrintStream(new FileOutputStream(m_fileName, true), true, "UTF-8"))
            {
                out.println("=== " + new Date() + (mc.getPastPivot() ? " response " : " request ") + mc.hashCode());
                if (m != null && HandlerUtils.hasSOAPEnvelope(m))
                    m.writeTo(out);
                else
                    out.print("(no SOAP envelope)");
                out.println();
            }
            catch (Exception e)
            {
                // logging never stops the message
            }
        }
    }
}

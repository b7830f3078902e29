package com.bradetec.mf.framework.agent;

import com.bradetec.mf.framework.IMessageLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the container's log messages, and the output the agent tees from System.out and
 * System.err, to the process's original standard output.
 */
final class ConsoleLogger extends OutputStream implements IMessageLogger
{
    private final Agent m_agent;
    private final OutputStream m_out;

    ConsoleLogger(Agent agent, OutputStream out)
    {
        m_agent = agent;
        m_out = out;
    }

    /**
     * The write methods are synchronized so that a log line and teed output are not interleaved
     * within one write.
     */
    public synchronized void logMessage(String message)
    {
        try
        {
            // Encoded with the platform's default charset, one line separator per message.
            m_out.write((message + System.getProperty("line.separator")).getBytes());
            m_out.flush();
        }
        catch (IOException e)
        {
            // the console is gone; nothing else to tell
        }
    }

    public synchronized void write(int b) throws IOException
    {
        // Single bytes are not flushed here; array writes and logMessage flush.
        m_out.write(b);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        m_out.write(b, off, len);
        m_out.flush();
    }

    public void flush() throws IOException
    {
        m_out.flush();
    }
}

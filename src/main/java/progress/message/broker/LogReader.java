package progress.message.broker;

import java.io.IOException;

/**
 * Reads the recovery log at startup from a syncpoint on (or from the start of the older file when
 * there is none), handing each event to a listener, and counts the events read. Afterwards the
 * input stream is left where writing resumes.
 */
class LogReader
{
    private final LogFile m_log;
    private final EventListener m_listener;
    private LogInputStream m_logis;

    LogReader(LogFile log, EventListener listener)
    {
        m_log = log;
        m_listener = listener;
    }

    /** Returns the number of events read; a syncpoint that cannot be read fails the startup. */
    long read(SyncpointLoc sp) throws IOException, EStartupFailure
    {
        m_logis = m_log.beginRead(sp);
        // A null stream means the syncpoint could not be read; the startup then fails, with the
        // syncpoint in the message.
        if (m_logis == null)
            throw new EStartupFailure(prAccessor.getString("STR211") + " " + sp);
        // A one-element array, because the anonymous listener cannot assign a local variable but
        // can update this count.
        final long[] count = new long[1];
        m_log.readLog(m_logis, new EventListener() {
            public void onLogEventRead(LogEvent evt, long lastloc, long nextSeqNum)
            {
                count[0]++;
                m_listener.onLogEventRead(evt, lastloc, nextSeqNum);
            }

            public void onEndLog(long nextloc)
            {
                m_listener.onEndLog(nextloc);
            }
        });
        return count[0];
    }

    /** The stream the log was read with; after a continuation it is the other file's. */
    LogInputStream getLogInputStream()
    {
        // Non-null only after reading went on into the other file; otherwise the stream from
        // beginRead is the current one.
        LogInputStream current = m_log.getLogInputStream();
        return current != null ? current : m_logis;
    }
}

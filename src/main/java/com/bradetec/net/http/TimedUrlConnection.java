package com.bradetec.net.http;

import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Reads the response of an outbound HTTP request, giving up after a timeout. The read runs on a
 * helper thread, which a dispatch thread keeps (ITimedUrlConnectionUserHandle) and reuses for its
 * next request; a helper that timed out is left to finish and a new one is made.
 */
public class TimedUrlConnection
{
    /** The code returned when no response came within the timeout. */
    public static final int TIMEOUT_CODE = HttpURLConnection.HTTP_CLIENT_TIMEOUT;

    /** A thread that keeps its own response reader. */
    public interface ITimedUrlConnectionUserHandle
    {
        public ResponseInfoThread getResponseThread();

        public void setResponseThread(ResponseInfoThread responseThread);
    }

    /**
     * Waits for the response of the connection.
     *
     * @param connection the connection whose request has been written
     * @param timeout the longest wait in milliseconds; 0 or less waits without limit
     * @param user the calling dispatch thread, or null
     */
    public HttpResponseInfo getResponseInfo(URLConnection connection, int timeout,
                                            ITimedUrlConnectionUserHandle user)
        throws InterruptedException
    {
        ResponseInfoThread reader = (user == null) ? null : user.getResponseThread();
        // A reader that has ended (abandoned after a timeout, or interrupted) cannot take work, so
        // a new one is started and stored.
        if (reader == null || !reader.isAlive())
        {
            reader = new ResponseInfoThread();
            reader.start();
            if (user != null)
                user.setResponseThread(reader);
        }

        HttpResponseInfo info = reader.read(connection, timeout);
        if (info == null)
        {
            // The reader is still blocked on this connection: drop it and close the connection.
            if (user != null)
                user.setResponseThread(null);
            // The abandoned reader ends when its blocked read returns, and that result is
            // discarded.
            reader.abandon();
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
            info = new HttpResponseInfo(TIMEOUT_CODE, "Timed out waiting for the response", connection);
        }
        else if (user == null)
        {
            reader.abandon();
        }
        return info;
    }

    /** Reads one response at a time for its owner. */
    public static class ResponseInfoThread extends Thread
    {
        private URLConnection m_connection;
        private HttpResponseInfo m_result;
        private boolean m_abandoned = false;

        public ResponseInfoThread()
        {
            super("HttpResponseInfoThread");
            // Daemon, so a reader blocked on a connection does not keep the JVM running.
            setDaemon(true);
        }

        /** Hands the connection over and waits for its response; null when the wait timed out. */
        synchronized HttpResponseInfo read(URLConnection connection, int timeout)
            throws InterruptedException
        {
            // Clears any earlier result before the handover so a stale one cannot be returned;
            // notifyAll wakes run() waiting for work.
            m_result = null;
            m_connection = connection;
            notifyAll();
            // Timeout 5000 at time T gives end T+5000; 0 or less waits without limit.
            long end = (timeout > 0) ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
            while (m_result == null)
            {
                // Recomputed on each pass because wait can return early, from abandon or a
                // spurious wakeup.
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return null;
                wait(left);
            }
            HttpResponseInfo result = m_result;
            m_result = null;
            return result;
        }

        /** Stops the thread once its current read, if any, is over. */
        public void cancel()
        {
            abandon();
        }

        synchronized void abandon()
        {
            m_abandoned = true;
            notifyAll();
        }

        public void run()
        {
            while (true)
            {
                URLConnection connection;
                synchronized (this)
                {
                    // Loops because wait can return without a connection or abandon.
                    while (m_connection == null && !m_abandoned)
                    {
                        try
                        {
                            wait();
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                    // Abandoned with no pending connection: the thread ends. A pending connection
                    // is still read, but its result is discarded.
                    if (m_connection == null)
                        return;
                    connection = m_connection;
                    // Cleared so the same connection is not read twice.
                    m_connection = null;
                }

                HttpResponseInfo info;
                try
                {
                    // The blocking read runs outside the lock, so read() can time out and
                    // abandon() can run meanwhile.
                    if (connection instanceof HttpURLConnection)
                    {
                        HttpURLConnection http = (HttpURLConnection) connection;
                        int code = http.getResponseCode();
                        info = new HttpResponseInfo(code, http.getResponseMessage(), connection);
                    }
                    else
                    {
                        // For a non-HTTP connection, opening its input stream without error counts
                        // as 200.
                        connection.getInputStream();
                        info = new HttpResponseInfo(HttpURLConnection.HTTP_OK, null, connection);
                    }
                }
                catch (Exception e)
                {
                    // A failed read is an internal error; the caller may retry.
                    info = new HttpResponseInfo(610, e.getMessage(), connection);
                }

                synchronized (this)
                {
                    // Abandoned during the read: the caller has gone, so the result is dropped and
                    // the thread ends.
                    if (m_abandoned)
                        return;
                    m_result = info;
                    notifyAll();
                }
            }
        }
    }
}

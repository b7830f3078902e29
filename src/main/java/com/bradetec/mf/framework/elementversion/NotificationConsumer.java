package com.bradetec.mf.framework.elementversion;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.LinkedList;

/**
 * Hands the change batches of the directory service to its listener on a thread of its own, in
 * the order they were committed, so that the listener never runs under the directory's locks.
 */
public final class NotificationConsumer implements INotificationConsumer, Runnable
{
    private final IArrayElementNotificationListener m_listener;
    private final LinkedList m_queue = new LinkedList();
    private boolean m_closed;
    private Thread m_thread;

    public NotificationConsumer(IArrayElementNotificationListener listener)
    {
        m_listener = listener;
    }

    public void elementsChanged(IBasicElement[] elements)
    {
        enqueue(elements);
    }

    public void elementsChanged(IDirElement[] elements)
    {
        enqueue(elements);
    }

    private synchronized void enqueue(Object batch)
    {
        // Batches arriving after close() are dropped without notice.
        if (m_closed)
            return;
        m_queue.addLast(batch);
        // The thread starts with the first batch, so a consumer that never gets one runs no
        // thread. As a daemon it never keeps the JVM alive.
        if (m_thread == null)
        {
            m_thread = new Thread(this, "DS notification consumer");
            m_thread.setDaemon(true);
            m_thread.start();
        }
        notifyAll();
    }

    public void run()
    {
        while (true)
        {
            Object batch;
            synchronized (this)
            {
                while (m_queue.isEmpty() && !m_closed)
                {
                    // An interrupt ends delivery and leaves any queued batches undelivered.
                    try { wait(); } catch (InterruptedException e) { return; }
                }
                // Reached empty only when closed, so the thread exits after the queue is drained
                // and close() loses nothing queued.
                if (m_queue.isEmpty())
                    return;
                batch = m_queue.removeFirst();
            }
            try
            {
                // Dispatch goes by the array's runtime type, so an IDirElement[] passed as
                // IBasicElement[] still reaches the IDirElement overload.
                if (batch instanceof IDirElement[])
                    m_listener.elementsChanged((IDirElement[])batch);
                else
                    m_listener.elementsChanged((IBasicElement[])batch);
            }
            catch (Throwable t)
            {
                // A failing listener call is printed and skipped, so later batches are still
                // delivered.
                t.printStackTrace();
            }
        }
    }

    /** Delivers what is queued, then ends the thread; later batches are dropped. */
    public synchronized void close()
    {
        m_closed = true;
        notifyAll();
    }
}

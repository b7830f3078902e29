package com.bradetec.mtstorage.impl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The PageWriterQueue contains pages that are waiting to be written to the data file.
 * Every queued page is also indexed by its page key, so the most recently queued
 * version of a page can be looked up while it is still waiting to be written.
 */
final class PageWriterQueue {

    /**
     * Maps page key to the last page queued under it, so lookup sees the newest pending copy even
     * when an older one for the same key is still queued.
     */
    private HashMap m_pageIndex = new HashMap();
    /** the queue of pages waiting to be flushed to the data file */
    ArrayList m_queue;
    /** Each page added to the queue is assigned a unique, ascending ID. */
    long m_nextQueueID;
    /** Remember the ID of the last queued page that was written. */
    long m_lastOueueIDWritten;
    /** the flag for writer termination */
    private boolean m_stop = false;
    /** the max size of the queue, the caller is blocked when attempting to add to a full queue */
    private int m_sizeLimit;

    /**
     * Constructor
     */
    PageWriterQueue(int queueSizeLimit) {
        m_sizeLimit = queueSizeLimit;
        m_queue = new ArrayList();
        m_lastOueueIDWritten = -1;
        m_nextQueueID = 0;
    }

    /**
     * Writer thread is writing the first page on the queue.  Method waits until termination
     * or until there is a page.  If terminating then null page is returned.  If queue is empty
     * the method waits.  Note: caller should invoke getFirstPageForWriting() again after acknowledgePageWritten()
     * for next page.
     */
    synchronized Page getFirstPageForWriting() {
        // Once terminated the writer gets null, even when pages are still queued.
        if (m_stop) {
            return null;
        }

        boolean notInterrupted = true;
        do
        {
            try
            {
                while (m_queue.size() == 0)
                {
                    if (m_stop) {
                        return null;
                    }
                    wait();
                }
                notInterrupted = true;
            }
            catch (InterruptedException e)
            {
                // An interrupt is swallowed and the wait restarts, so only terminate can end the
                // wait without a page.
                notInterrupted = false;
            }
        } while (!notInterrupted);

        // return but do not remove page.
        return ((QueuePage)m_queue.get(0)).m_page;
    }

    /**
     * Writer thread wrote out the first page on the queue, remove it from queue and map.
     * This method should be invoked after caller identified the first page to be written
     * via getFirstPageForWriting() and caller successfully wrote out/flushed the page
     * to the datafile and then the page can be removed from the queue.  Note: caller should
     * invoke getFirstPageForWriting() again after acknowledgePageWritten() for next page.
     */
    synchronized void acknowledgePageWritten() {
        // Assumes getFirstPageForWriting returned this head page; the queue must not be empty
        // here.
        QueuePage queuePage = (QueuePage)m_queue.remove(0);
        Page page = queuePage.m_page;
        m_lastOueueIDWritten = queuePage.m_queueID;
        // Only drop the index entry when it still points to this page; a newer copy of the same
        // key queued later must stay visible to lookup.
        if (m_pageIndex.get(page.getPageKey()) == page) {
            m_pageIndex.remove(page.getPageKey());
        }
        // Wakes producers blocked on a full queue and callers of waitForAllPagesToBeWritten.
        notifyAll();
    }

    /**
     * Wait until all currently queued pages have been written. If terminate is called the method will
     * not be able to wait on currently queued pages and will return false prematurely.
     */
    synchronized boolean waitForAllPagesToBeWritten() {
        // Snapshot of the last ID already assigned; pages queued after this call are not waited
        // for. With no page ever queued this is -1, equal to the initial written ID, so it returns
        // at once.
        long lastQueuePageID = m_nextQueueID - 1;
        boolean notInterrupted = true;
        do {
            try {
                while (lastQueuePageID > m_lastOueueIDWritten) {
                    if (m_stop) {
                        return false;
                    }
                    wait();
                }
                notInterrupted = true;
            } catch (InterruptedException e) {
                // just retry
                notInterrupted = false;
            }
        } while (!notInterrupted);
        return true;
    }

    /**
     * Stops the queue and wakes up all waiting threads.
     */
    synchronized void terminate() {
        // set the flag to indicate that this object can not be used anymore
        m_stop = true;
        // wake up all the waiters
        notifyAll();
    }

    /*
     * The caller is attempting to queue the specified page for flush.
     * If the queue is full then the caller will block until there is room
     * or the queue is stopped.
     */
    synchronized void queue(Page page) {

        // the caller remains waiting until space becomes available for this page or we are stopping
        boolean notInterrupted = true;
        do
        {
            try
            {
                // Blocks only while the queue is exactly at the limit.
                while (m_queue.size() == m_sizeLimit)
                {
                    if (m_stop) {
                        // After terminate the page is dropped silently and never queued or
                        // indexed.
                        return;
                    }
                    wait();
                }
                notInterrupted = true;
            }
            catch (InterruptedException e)
            {
                notInterrupted = false;
            }
        } while (!notInterrupted);

        // Add the page with the next queue ID and index it by its page key.
        m_queue.add(new QueuePage(page, m_nextQueueID++));
        m_pageIndex.put(page.getPageKey(), page);
        // Wakes the writer waiting on an empty queue.
        notifyAll();
    }

    synchronized Page lookup(Long pageKey) {
        return (Page)m_pageIndex.get(pageKey);
    }

    /**
     * QueuePage class associates pages on the PageWriterQueue with a unique ID.
     */
    final class QueuePage {
        Page m_page;
        long m_queueID;

        QueuePage(Page page, long queueID) {
            m_page = page;
            m_queueID = queueID;
        }
    }
}

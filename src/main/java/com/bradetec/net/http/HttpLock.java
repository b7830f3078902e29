/*
 * Hands off between a thread waiting for an HTTP reply and the thread that receives the outcome.
 * The waiter registers with addWaiting, then blocks in a waitForAck method, which decrements the
 * count on the way out. The other side calls ack with a status code or ackMgramReceipt with a
 * reply message; both run under the object's monitor and wake one waiter. When a content reply is
 * expected, a success ack alone does not release the waiter until a reply message has been queued.
 */
package com.bradetec.net.http;

import java.util.Vector;

import progress.message.msg.IMgram;

public class HttpLock {

    private long m_id = -1;
    private Vector m_responseMgrams = null;
    private int m_numWaiting = 0;
    private boolean m_ack = false;
    /**
     * The status reported to the waiter; it starts at 200 and is replaced by each ack or setError.
     */
    private int m_errorType = 200;
    private String m_message = null;
    private boolean m_contentReply = false;
    private int m_contentReplyTimeout = 60;
    private boolean m_ptp = false;
    private String m_tempDest = null;
    private int m_dmqReason = 0;
    private String m_dmqMessage = null;

    public HttpLock(long id) {
        m_id = id;
        m_responseMgrams = new Vector();
    }

    /**
     * Only 507 is translated, to 503; every other code passes through unchanged.
     */
    public static int toHttpErrorCode(int lockErrorCode) {

        switch (lockErrorCode) {
        case 507:
            return 503;
        default:
            return lockErrorCode;
        }

    }

    public long getId() {
        return m_id;
    }

    public boolean getAck() {
        return m_ack;
    }

    public int getErrorType() {
        return m_errorType;
    }

    public String getMessage() {
        return m_message;
    }

    public int getDmqReason() {
        return this.m_dmqReason;
    }

    public String getDmqMessage() {
        return this.m_dmqMessage;
    }

    public void setDmqReason(int reason) {
        m_dmqReason = reason;
    }

    public void setDmqMessage(String message) {
        m_dmqMessage = message;
    }

    /**
     * Wakes the waiter when no content reply is expected, when the code is neither 200 nor 202, or
     * when a reply message is already queued. With a content reply expected and an empty queue,
     * ack(202, ...) only records the code and leaves the waiter blocked.
     */
    public synchronized void ack(int errorType, String message) {
        //if error was detected then report back immediately w/o reply
        m_errorType = errorType;
        m_message = message;

        if(m_contentReply == false) {
            m_ack = true;
            notify();
        } else {
            if(m_contentReply == true &&
                    (errorType != 200 &&
                     errorType != 202)) {
                m_ack = true;
                notify();
            } else {
                if(m_contentReply == true &&
                        m_responseMgrams.size() > 0) {
                    m_ack = true;
                    notify();
                }
            }
        }
    }

    public synchronized void ackMgramReceipt(IMgram m) {
        m_responseMgrams.addElement(m);
        m_ack = true;
        notify();
    }

    /**
     * Waits at most once, and only if nothing is queued and no ack has arrived; a timeout of 0
     * waits until notified, as with Object.wait. Returns the oldest queued reply, or null after a
     * timeout or an ack without a reply.
     */
    public synchronized IMgram waitForAck(long timeout) throws InterruptedException {
        try {
            // if the message has already arrived then just go ahead
            // otherwise, we should wait
            if(getMgramCount() == 0 && m_ack == false)
                wait(timeout);
        } finally {
            m_numWaiting--;
        }
        return getResponseMgram();
    }

    /**
     * Loops on m_ack so spurious wake-ups go back to waiting; m_numWaiting is decremented even
     * when the wait is interrupted.
     */
    public synchronized IMgram waitForAck() throws InterruptedException {
        try {
            while(m_ack==false)
                wait();
        } finally {
            m_numWaiting--;
        }

        return getResponseMgram();
    }

    public void setError(int errorType) {
        m_errorType = errorType;
    }

    public synchronized void setMessage(String msg) {
        m_message = msg;
    }

    public void setContentReplyExpected(boolean contentReply) {
        m_contentReply = contentReply;
    }

    public boolean getContentReplyExpected() {
        return m_contentReply;
    }

    public void setContentReplyTimeout(int timeout) {
        m_contentReplyTimeout = timeout;
    }

    public int getContentReplyTimeout() {
        return m_contentReplyTimeout;
    }

    public void setPTP() {
        m_ptp = true;
    }

    public synchronized void setTempDest(String dest) {
        m_tempDest = dest;
    }

    public synchronized String getTempDest() {
        return m_tempDest;
    }

    public boolean isPTP() {
        return m_ptp;
    }

    public synchronized int getMgramCount() {
        return m_responseMgrams.size();
    }

    /**
     * The queue is first-in first-out, and each call removes the element it returns.
     */
    public synchronized IMgram getResponseMgram() {
        if (m_responseMgrams.size() <= 0) {
            return null;
        }

        IMgram m = (IMgram)m_responseMgrams.elementAt(0);
        m_responseMgrams.removeElementAt(0);
        return m;
    }

    public synchronized void addWaiting(){
        m_numWaiting++;
    }

    public synchronized int getNumWaiting() {
        return m_numWaiting;
    }
}

/*
 * Splits the bytes a caller writes into fixed-size JMS bytes messages ("segments") and publishes
 * them through the controller that built the stream. The first send publishes a header message
 * with sequence 0, followed by segments numbered 1, 2, 3 and so on. Every message carries the
 * stream id, a single creation timestamp and the controller's notification destination as
 * reply-to, and the segment sent by close is flagged as the last. A failure is recorded once in
 * the status object, after which every write, flush and close reports it. Expected order: the
 * controller constructs, callers write and flush, then close sends the final segment.
 */
package com.bradetec.stream.impl;

import com.bradetec.stream.SonicStream;
import com.bradetec.stream.SonicStreamConstants;
import com.bradetec.stream.SonicStreamException;
import com.bradetec.stream.StreamStatus;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * LargeStream insulates the users from the specifics of streaming messages
 * over JMS topics. Implementation dependent, should not be created by user;
 * instances are created by LargeOutputStreamController.
 */
public class LargeOutputStream extends OutputStream implements SonicStream {

    String                  m_streamId;
    int                     m_segmentSize;
    /**
     * Set once when the header is built and copied onto every segment message, so all messages of
     * one stream share it.
     */
    long                    m_timeStamp;
    LargeOutputStreamController         m_parent;
    LSStatus                m_streamStatus;
    Message                 m_headerMessage;
    String                  m_debugName;
    boolean                 DEBUG1, DEBUG2;

    /**
     * Number of bytes already written into m_segmentMessage, from 0 up to m_segmentSize.
     */
    private int             m_pos = 0;
    /**
     * Sequence number for the next message sent; 0 means the header has not gone out yet.
     */
    private int             m_index = 0;
    /**
     * Segment currently being filled; replaced by a fresh message after each send and set to null
     * by close.
     */
    private BytesMessage    m_segmentMessage;
    private volatile boolean      m_closed;

/**
 * The header must be created before the first segment, because createHeaderMessage sets
 * m_timeStamp and createSegmentMessage copies it.
 */
LargeOutputStream (String streamId, int segmentSize, LargeOutputStreamController parent) throws SonicStreamException {

    m_streamId = streamId;
    m_segmentSize = segmentSize;
    m_parent = parent;
    m_debugName = "LargeOutputStream";
    m_streamStatus = new LSStatus(m_streamId);
    m_streamStatus.setStatus(1);
    createHeaderMessage();
    createSegmentMessage();
    if (DEBUG1) debug("Created stream " + streamId);
    if (DEBUG1) m_streamStatus.writeDebugInfo();
}
/**
 * Return the header message of this stream.
 * @return javax.jms.Message
 */
public Message getHeaderMessage()
{
	return m_headerMessage;
}
/**
 * Get output stream from this SonicStream.
 *
 * @return java.io.OutputStream
 */
public OutputStream getOutputStream() {
return this;
}
/**
 * Get notification destination from this SonicStream.
 *
 * @return javax.jms.Destination
 */
public Destination getNotificationDestination() {
    return m_parent.getNotificationDestination();
}
/**
 * Get input stream from this SonicStream.
 * Always throws, since this stream is in output mode.
 *
 * @return java.io.InputStream
 */
public InputStream getInputStream() {
throw new RuntimeException("Stream is output mode");
}
/**
 * Return a copy of the status of this stream.
 * @return StreamStatus
 */
public StreamStatus getStreamStatus()
{
	return m_streamStatus.copy();
}
/**
 * Return stream name.
 *
 * @return java.lang.String
 */
public String getStreamId() {return m_streamId;}
/**
 * Send the remaining data as the last segment and release resources
 * used by this stream.
 */
public synchronized void close() throws SonicStreamException {
    // The flag is set before anything can fail, so a second close, or a close after a failed
    // close, returns at once instead of resending.
    if (m_closed)
        return;
    m_closed = true;
    SonicStreamException       sse = null;
    try {
        // If an error is already recorded, no final segment is sent; the exception is held and
        // rethrown only after cleanup.
        checkError();
        // The final segment is sent even when m_pos is 0, so a stream with no data still publishes
        // the header plus one flagged, empty segment.
        sendSegmentMessage(true);
    }
    catch (SonicStreamException ex) {
        sse = ex;
    }
    clear();
    m_headerMessage = null;
    if (DEBUG1) debug("Close completed");
    if (DEBUG1) m_streamStatus.writeDebugInfo();
    if (sse != null) throw sse;
}
/**
 * Flush out any remaining data in the stream.
 */
public synchronized void flush() throws SonicStreamException {
    checkClosed();
    checkError();
    // Nothing is buffered, so no empty segment is sent.
    if (m_segmentMessage == null || m_pos == 0)
        return;
    if (DEBUG2) debug("flush starting: m_pos= " + m_pos + " index= " + m_index);
    sendSegmentMessage(false);
    // Reset only after sending, because sendSegmentMessage reads m_pos to record the segment's
    // size.
    m_pos = 0;
}
/**
 * Write buffer out.
 * @param b byte[]
 */
public synchronized void write(byte[] b, int off, int len) throws SonicStreamException {

    checkClosed();
    checkError();
    // The off+len < 0 test catches int overflow that would slip past the other checks.
    if (off < 0 || off > b.length || len < 0 ||
        off+len > b.length || off+len < 0)
       throw new IndexOutOfBoundsException();
    if (len == 0)
        return;

    int     newlen = 0;
    try {
    while (len > 0) {
        // Data larger than the remaining room is split. With a segment size of 100, m_pos 70 and
        // len 50, 30 bytes fill and send the segment, then the next pass writes the remaining 20,
        // leaving m_pos at 20.
        if (len > (m_segmentSize - m_pos)) {
            newlen = m_segmentSize - m_pos;
            m_segmentMessage.writeBytes(b, off, newlen);
            m_pos += newlen;
            off += newlen;
            len -= newlen;
            if (m_pos >= m_segmentSize) {
                sendSegmentMessage(false);
                m_pos = 0;
            }
            continue;
        }
        if (len <= (m_segmentSize - m_pos)) {
            m_segmentMessage.writeBytes(b, off, len);
            m_pos += len;
            len = 0;
            // Only an exact fill reaches this send, so a full segment goes out as soon as its last
            // byte is written.
            if (m_pos >= m_segmentSize) {
                sendSegmentMessage(false);
                m_pos = 0;
            }
        }
    }
    }
    catch (JMSException ex) {
        SonicStreamException ssx = Util.createStreamException(ex);
        saveError(ssx);
        throw ssx;
    }
}
/**
 * Write buffer out.
 * @param b byte[]
 */
public void write(byte[] b) throws SonicStreamException {

	this.write(b,0,b.length);
}
/**
 * Write a single byte out.
 * @param b int
 */
public synchronized void write(int b) throws SonicStreamException {

    checkClosed();
    checkError();
    if (DEBUG2) debug("write (int b) starting: m_pos= " + m_pos + " index= " + m_index);
    try {
        // Unlike the array write, a segment filled by single bytes is sent only when the next byte
        // arrives, so m_pos can rest at m_segmentSize between calls.
        if (m_pos >= m_segmentSize) {
            sendSegmentMessage(false);
            m_pos = 0;
        }
        m_segmentMessage.writeByte((byte)b);
        m_pos += 1;
    }
    catch (JMSException ex) {
        SonicStreamException ssx = Util.createStreamException(ex,
                    "Write to segment message: " + m_index + " failed");
        saveError(ssx);
        throw ssx;
    }
}
private void createHeaderMessage() throws SonicStreamException {

    try {
        // The header is an empty bytes message told apart from segments by sequence 0.
        Message  msg = m_parent.getSendSession().createBytesMessage();
        m_timeStamp = System.currentTimeMillis();
        msg.setLongProperty     ("SonicStreamX_seq", 0L);
        msg.setStringProperty   ("SonicStream_streamId", m_streamId);
        msg.setLongProperty     ("SonicStreamX_timestamp", m_timeStamp);
        msg.setJMSReplyTo       (m_parent.getNotificationDestination());
        m_headerMessage = msg;
    }
    catch (JMSException ex) {
        m_streamStatus.setStatus(4);
        SonicStreamException sse =
            Util.createStreamException(ex, "Failed to create header message ");
        throw sse;
    }
}
private void createSegmentMessage() throws SonicStreamException {

    try {
        m_segmentMessage = m_parent.getSendSession().createBytesMessage();

        m_segmentMessage.setStringProperty  ("SonicStream_streamId", m_streamId);
        m_segmentMessage.setLongProperty    ("SonicStreamX_timestamp", m_timeStamp);
        m_segmentMessage.setJMSReplyTo      (m_parent.getNotificationDestination());
    }
    catch (JMSException ex) {
        SonicStreamException sse = Util.createStreamException(ex,
                "Failed to create segment message.");
        saveError(sse);
        throw sse;
    }
}
/**
 * Sends the header first if m_index is 0, then the current segment with the next sequence number,
 * and starts a new segment. Any failure is recorded via saveError and rethrown.
 */
private void sendSegmentMessage(boolean isLastSegment) throws SonicStreamException {

    try {
        m_streamStatus.setStatus(2);
        // the header message goes out before the first segment
        if (m_index == 0) {
            m_streamStatus.setStartTime(System.currentTimeMillis());
            m_parent.sendMessage(m_headerMessage);
            m_streamStatus.update(0L, 1L);
            m_index++;
        }
        if (isLastSegment)
            m_segmentMessage.setIntProperty("SonicStreamX_flags", 0x1);     //EOS flag
        // The header took 0, so the first segment is numbered 1.
        m_segmentMessage.setLongProperty("SonicStreamX_seq", m_index);
        m_parent.sendMessage(m_segmentMessage);
        m_index++;
        // Runs before callers reset m_pos, so it sees the size of the segment just sent.
        m_streamStatus.update(m_pos, 1L);
        if (isLastSegment) {
            m_streamStatus.setStatus(3);
            m_streamStatus.setEndTime(System.currentTimeMillis());
        }
        // A fresh message is created even after the last segment; close then drops it through
        // clear.
        createSegmentMessage();
        if (DEBUG1 && m_index%10000 == 0)
            m_streamStatus.writeDebugInfo();

    }
    catch (JMSException jex) {
        SonicStreamException sse = Util.createStreamException(jex, "Send Failed");
        saveError(sse);
        throw sse;
    }
    catch (Exception ex) {
        SonicStreamException sse = Util.createStreamException("Send Failed",
                                                               8,
                                                               ex);
        saveError(sse);
        throw sse;
    }
}
void setDebug(boolean value1, boolean value2) {DEBUG1 = value1; DEBUG2 = value2;}
/**
 * Write debug message.
 */
private void debug(String str) {Util.debug(m_debugName, str);}
/**
 * Save error info
 */
synchronized void saveError(SonicStreamException exc) {
    // Only the first error is kept; later errors do not overwrite its code or message.
    if (m_streamStatus.getStreamStatus() != 4) {
        m_streamStatus.setStatus(4);
        m_streamStatus.setErrorInfo(exc.getErrorCode(), exc.getMessage());
    }
}
/**
 * @return java.lang.String
 */
public String toString()
{
	return "LargeOutputStream " + m_streamId + " " + m_timeStamp;
}
private void checkClosed() throws SonicStreamException {
    if (m_closed)
        throw new SonicStreamException(
            "Stream has been closed",
            1
            );
}
private void checkError() throws SonicStreamException {
    // The recorded error code is used as an index into STREAM_ERRORS to build the message.
    if (m_streamStatus.getStreamStatus() == 4) {
        int err = m_streamStatus.getErrorCode();
        throw new SonicStreamException(
                    "Stream Error: "+SonicStreamConstants.STREAM_ERRORS[err],
                    err);
    }
}
private void clear() {
    m_pos = 0;
    m_index = 0;
    m_segmentMessage = null;

}
}

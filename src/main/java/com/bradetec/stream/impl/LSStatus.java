package com.bradetec.stream.impl;

import com.bradetec.stream.StreamStatus;

/**
 * The status of one large output stream, updated as its segments are sent.
 */
public class LSStatus implements StreamStatus {

    private final String    m_streamId;
    private int             m_status;
    private long            m_bytes;
    private long            m_messages;
    private long            m_startTime;
    private long            m_endTime;
    private int             m_errorCode;
    private String          m_errorText;

LSStatus(String streamId) {
    m_streamId = streamId;
}
/**
 * A snapshot taken under the lock, so callers see counts and times that belong together while
 * segments keep being sent.
 */
public synchronized LSStatus copy() {
    LSStatus s = new LSStatus(m_streamId);
    s.m_status = m_status;
    s.m_bytes = m_bytes;
    s.m_messages = m_messages;
    s.m_startTime = m_startTime;
    s.m_endTime = m_endTime;
    s.m_errorCode = m_errorCode;
    s.m_errorText = m_errorText;
    return s;
}
synchronized void setStatus(int status) {m_status = status;}
synchronized void setStartTime(long time) {m_startTime = time;}
synchronized void setEndTime(long time) {m_endTime = time;}
/**
 * Count a sent message of the given number of bytes.
 */
synchronized void update(long bytes, long messages) {
    m_bytes += bytes;
    m_messages += messages;
}
synchronized void setErrorInfo(int code, String text) {
    m_errorCode = code;
    m_errorText = text;
}
public String getStreamId() {return m_streamId;}
public synchronized int getStreamStatus() {return m_status;}
public synchronized long getBytesTransferred() {return m_bytes;}
public synchronized long getMessagesTransferred() {return m_messages;}
public synchronized long getStartTime() {return m_startTime;}
public synchronized long getEndTime() {return m_endTime;}
public synchronized int getErrorCode() {return m_errorCode;}
public synchronized String getErrorText() {return m_errorText;}
void writeDebugInfo() {
    Util.debug(m_streamId, toString());
}
public synchronized String toString() {
    // The error code and text appear only when the status is STATUS_ERROR.
    return "status=" + m_status + " bytes=" + m_bytes + " messages=" + m_messages +
        " start=" + m_startTime + " end=" + m_endTime +
        (m_status == STATUS_ERROR ? " error=" + m_errorCode + " " + m_errorText : "");
}
}

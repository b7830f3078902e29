package com.bradetec.ws.security.processingResult;

import com.bradetec.ws.security.action.Timestamp;

import java.util.Calendar;

/**
 * The wsu:Timestamp of the wsse:Security header.
 */
public class TimestampResult {

    private Calendar m_created;
    private Calendar m_expires;

    public TimestampResult(org.apache.ws.security.message.token.Timestamp timestamp) {
        m_created = timestamp.getCreated();
        m_expires = timestamp.getExpires();
    }

    public Calendar getCreated() {
        return m_created;
    }

    public Calendar getExpires() {
        return m_expires;
    }

    /**
     * False when the message has expired: past its Expires time, or older than the action's
     * time to live (seconds) when the action gives one.
     */
    public boolean validate(Timestamp action) {
        // Both checks use the same instant. A message exactly at its Expires time still passes.
        long now = System.currentTimeMillis();
        if (m_expires != null && now > m_expires.getTimeInMillis()) {
            return false;
        }
        // The TTL is in seconds and is scaled in long arithmetic. For example, a TTL of 300 allows
        // 300000 ms after Created. A TTL of zero or less, or a missing Created, skips this check.
        if (action != null && action.getTTL() > 0 && m_created != null
            && now > m_created.getTimeInMillis() + action.getTTL() * 1000L) {
            return false;
        }
        return true;
    }
}

package com.bradetec.wsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * What an outbound web-service request leaves behind for its reply: the JMS correlation id of the
 * request and the key store entry that signs the reply. Kept by the OperationContextManager under
 * a key, the name of the queue the reply comes back on.
 */
public class OperationContext
{
    private String m_key;
    private String m_jmsCorrelationID;
    private String m_signingCertAlias;
    private String m_signingCertPassword;

    public OperationContext()
    {
    }

    public String getKey()
    {
        return m_key;
    }

    public void setKey(String key)
    {
        m_key = key;
    }

    public String getJMSCorrelationID()
    {
        return m_jmsCorrelationID;
    }

    public void setJMSCorrelationID(String id)
    {
        m_jmsCorrelationID = id;
    }

    public String getSigningCertAlias()
    {
        return m_signingCertAlias;
    }

    public void setSigningCertAlias(String alias)
    {
        m_signingCertAlias = alias;
    }

    public String getSigningCertPassword()
    {
        return m_signingCertPassword;
    }

    public void setSigningCertPassword(String password)
    {
        m_signingCertPassword = password;
    }

    /**
     * Writes the fields as UTF strings, a null as the empty string.
     */
    public void toLogStream(OutputStream os) throws IOException
    {
        // The field order here must match fromLogStream; a null and an empty string are written
        // alike, so an empty field reads back as null.
        StreamUtil.writeUTF(nullToEmpty(m_key), os);
        StreamUtil.writeUTF(nullToEmpty(m_jmsCorrelationID), os);
        StreamUtil.writeUTF(nullToEmpty(m_signingCertAlias), os);
        StreamUtil.writeUTF(nullToEmpty(m_signingCertPassword), os);
    }

    /**
     * Reads what toLogStream wrote; an empty string comes back as null.
     */
    public void fromLogStream(InputStream is) throws IOException
    {
        // Same four fields in the same order as toLogStream wrote them.
        m_key = emptyToNull(StreamUtil.readUTF(is));
        m_jmsCorrelationID = emptyToNull(StreamUtil.readUTF(is));
        m_signingCertAlias = emptyToNull(StreamUtil.readUTF(is));
        m_signingCertPassword = emptyToNull(StreamUtil.readUTF(is));
    }

    /** Bytes written by toLogStream. */
    public int serSize()
    {
        // Must stay in step with toLogStream: one lengthUTF term per field written, in the same
        // null-to-empty form.
        return StringUtil.lengthUTF(nullToEmpty(m_key)) + StringUtil.lengthUTF(nullToEmpty(m_jmsCorrelationID))
            + StringUtil.lengthUTF(nullToEmpty(m_signingCertAlias)) + StringUtil.lengthUTF(nullToEmpty(m_signingCertPassword));
    }

    /** Memory estimate: the characters held. */
    public int memsize()
    {
        // Counts characters, not bytes; e.g. four fields of 10 characters each give 40.
        return nullToEmpty(m_key).length() + nullToEmpty(m_jmsCorrelationID).length()
            + nullToEmpty(m_signingCertAlias).length() + nullToEmpty(m_signingCertPassword).length();
    }

    private static String nullToEmpty(String s)
    {
        return s == null ? "" : s;
    }

    private static String emptyToNull(String s)
    {
        return s.length() == 0 ? null : s;
    }

    public String toString()
    {
        // The password is left out of this text.
        return "OperationContext[key=" + m_key + " correlationID=" + m_jmsCorrelationID
            + " alias=" + m_signingCertAlias + "]";
    }
}

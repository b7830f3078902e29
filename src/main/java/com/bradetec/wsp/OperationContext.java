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
        StreamUtil.writeUTF(nn(m_key), os);
        StreamUtil.writeUTF(nn(m_jmsCorrelationID), os);
        StreamUtil.writeUTF(nn(m_signingCertAlias), os);
        StreamUtil.writeUTF(nn(m_signingCertPassword), os);
    }

    /**
     * Reads what toLogStream wrote; an empty string comes back as null.
     */
    public void fromLogStream(InputStream is) throws IOException
    {
        m_key = en(StreamUtil.readUTF(is));
        m_jmsCorrelationID = en(StreamUtil.readUTF(is));
        m_signingCertAlias = en(StreamUtil.readUTF(is));
        m_signingCertPassword = en(StreamUtil.readUTF(is));
    }

    /** Bytes written by toLogStream. */
    public int serSize()
    {
        return StringUtil.lengthUTF(nn(m_key)) + StringUtil.lengthUTF(nn(m_jmsCorrelationID))
            + StringUtil.lengthUTF(nn(m_signingCertAlias)) + StringUtil.lengthUTF(nn(m_signingCertPassword));
    }

    /** Memory estimate: the characters held. */
    public int memsize()
    {
        return nn(m_key).length() + nn(m_jmsCorrelationID).length()
            + nn(m_signingCertAlias).length() + nn(m_signingCertPassword).length();
    }

    private static String nn(String s)
    {
        return s == null ? "" : s;
    }

    private static String en(String s)
    {
        return s.length() == 0 ? null : s;
    }

    public String toString()
    {
        return "OperationContext[key=" + m_key + " correlationID=" + m_jmsCorrelationID
            + " alias=" + m_signingCertAlias + "]";
    }
}

// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.pkcs7;

/** PKCS#7 plain data content. */
public class Data extends ContentInfo
{
    private byte[] m_content;

    public void setContent(byte[] data, int offset, int len)
    {
        m_content = new byte[len];
        System.arraycopy(data, offset, m_content, 0, len);
    }
}

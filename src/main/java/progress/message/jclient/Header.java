package progress.message.jclient;

import java.util.Enumeration;

import javax.jms.JMSException;

/** The MIME-style header of a part of a MultipartMessage. */
public interface Header
{
    public String getContentId();

    public void setContentId(String cid) throws JMSException;

    public String getContentType();

    public void setContentType(String type) throws JMSException;

    public Enumeration getHeaderFieldNames();

    public String getHeaderField(String name);

    public String getHeaderField(String name, String def);

    public void setHeaderField(String name, String value) throws JMSException;

    public void removeHeaderField(String name) throws JMSException;

    public void removeAllHeaders() throws JMSException;
}

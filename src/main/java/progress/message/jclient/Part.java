package progress.message.jclient;

import javax.activation.DataHandler;
import javax.jms.JMSException;

/** A part of a MultipartMessage: a header and content (an object of a MIME type, or bytes). */
public interface Part
{
    public Header getHeader();

    public DataHandler getDataHandler() throws JMSException;

    public void setDataHandler(DataHandler dataHandler) throws JMSException;

    public java.io.InputStream getInputStream() throws JMSException;

    public java.io.OutputStream getOutputStream() throws JMSException;

    public Object getContent();

    public byte[] getContentBytes();

    public void setContent(Object object, String type) throws JMSException;

    public void setContent(byte[] bytes) throws JMSException;
}

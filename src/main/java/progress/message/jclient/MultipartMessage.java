package progress.message.jclient;

import javax.jms.JMSException;

/** A message whose body is a list of parts, each found by index or by content id. */
public interface MultipartMessage extends Message
{
    public int getPartCount() throws JMSException;

    /**
     * Each lookup comes in two forms, by position (index) or by content id (cid).
     */
    public Part getPart(int index) throws JMSException;

    public Part getPart(String cid) throws JMSException;

    public boolean doesPartExist(String cid) throws JMSException;

    public javax.jms.Message getMessageFromPart(int index) throws JMSException;

    public javax.jms.Message getMessageFromPart(String cid) throws JMSException;

    /**
     * isMessagePart tells whether getMessageFromPart applies to a part.
     */
    public boolean isMessagePart(int index) throws JMSException;

    public boolean isMessagePart(String cid) throws JMSException;

    public void removePart(int index) throws JMSException;

    public void removePart(String cid) throws JMSException;

    public void addPart(Part part) throws JMSException;

    public void addPartAt(Part part, int index) throws JMSException;

    public Part createPart();

    public Part createPart(javax.activation.DataHandler handler) throws JMSException;

    public Part createPart(Object object, String type) throws JMSException;

    public Part createMessagePart(javax.jms.Message msg) throws JMSException;

    public boolean isReadOnly() throws JMSException;
}

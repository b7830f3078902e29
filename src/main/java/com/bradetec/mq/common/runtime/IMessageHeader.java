package com.bradetec.mq.common.runtime;

import com.bradetec.mf.common.MFException;

import java.util.Enumeration;

/**
 * The header of a message seen through the management API (browse, durable headers): the JMS header fields, the originating broker and the message's properties.
 */
public interface IMessageHeader
{
    public IMessageHeaderToken getToken() throws MFException;

    /**
     * The typed property getters follow those of javax.jms.Message, taking the property name. Use
     * propertyExists to tell whether a property is set at all.
     */
    public boolean getBooleanProperty(String name) throws MFException;

    public byte getByteProperty(String name) throws MFException;

    public double getDoubleProperty(String name) throws MFException;

    public float getFloatProperty(String name) throws MFException;

    public int getIntProperty(String name) throws MFException;

    public String getJMSCorrelationID() throws MFException;

    public byte [] getJMSCorrelationIDAsBytes() throws MFException;

    public int getJMSDeliveryMode() throws MFException;

    /**
     * Destinations come back as IDestination rather than as JMS destinations. JMSObjectFactory
     * converts them.
     */
    public IDestination getJMSDestination() throws MFException;

    public long getJMSExpiration() throws MFException;

    public String getJMSMessageID() throws MFException;

    public int getJMSPriority() throws MFException;

    public boolean getJMSRedelivered() throws MFException;

    public IDestination getJMSReplyTo() throws MFException;

    public long getJMSTimestamp() throws MFException;

    public String getJMSType() throws MFException;

    public long getLongProperty(String name) throws MFException;

    public Object getObjectProperty(String name) throws MFException;

    public Enumeration getPropertyNames() throws MFException;

    public short getShortProperty(String name) throws MFException;

    public String getStringProperty(String name) throws MFException;

    /**
     * Name of the broker the message came from, which a JMS message has no header field for.
     */
    public String getBrokerName() throws MFException;

    public boolean propertyExists(String name) throws MFException;
}

/*
 * Carries one queue message's metadata, and optionally the message object and its queue name, from
 * a backend DB session to callers through IDbQMsgData getters. The three constructors chain: the
 * shortest sets the six core values, and the longer ones add the queue name and message on top.
 * Fields are public, so callers may also read or change them directly.
 */
package progress.message.dbsc.data.impl;

import progress.message.dbsc.data.IDbQMsgData;

/**
 * Holds queue message info obtained from a backend DB session.
 * 
 */
public class DbQMsgData implements IDbQMsgData {
    
    public long m_messageId;
    public int m_messageSize;
    public long m_expiration;
    public int m_priority;
    public boolean m_persistent;
    public Object m_msg;
    public boolean m_redelivery;
    public String m_queueName;

    /**
     * Leaves m_msg and m_queueName null, so getMessage and getQueueName return null for objects
     * built here.
     */
    public DbQMsgData(long messageId, int messageSize,
    				  long expiration, int priority,
    				  boolean persistent, boolean redelivery) {
    				   
        m_messageId = messageId;
        m_messageSize = messageSize;
        m_expiration = expiration;
        m_priority = priority;
        m_persistent = persistent;
        m_redelivery = redelivery;
    }
    
    public DbQMsgData(long messageId, int messageSize,
    				  long expiration, int priority,
    				  boolean persistent, Object msg, boolean redelivery, String queueName) {
    				  
    	// Core values are set first by the six-argument constructor, then the two extras.
    	this(messageId, messageSize, expiration, priority, persistent, redelivery);
        m_queueName = queueName;
        m_msg = msg;
    }
    
    public DbQMsgData(long messageId, int messageSize,
    				  long expiration, int priority,
    				  boolean persistent, boolean redelivery, String queueName) {
    				  
    	// Passes null as the message, so only the queue name is added to the core values.
    	this(messageId, messageSize, expiration, priority, persistent, null,redelivery, queueName);
        m_queueName = queueName;
    }

    public long getMessageId() {
        return m_messageId;
    }

    public int getMessageSize() {
        return m_messageSize;
    }

    public long getExpiration() {
        return m_expiration;
    }

    public int getPriority() {
        return m_priority;
    }
    
    public boolean getPersistent() {
        return m_persistent;
    }
    
    public Object getMessage() {
        return m_msg;
    }

    public boolean getRedelivery() {
        return m_redelivery;
    }
    
    public String getQueueName() {
        return m_queueName;
    }

}

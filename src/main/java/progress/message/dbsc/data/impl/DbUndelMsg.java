/*
 * Holds the metadata of one undelivered message read from a backend DB session, and serves as its
 * own DB reference when no separate one is given. The constructors set every field except the
 * message gram, which setMgram fills in later once the message has been read.
 */
package progress.message.dbsc.data.impl;

import java.util.Date;
import java.util.HashSet;

import progress.message.dbsc.data.IDbRef;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;

/**
 * Holds undelivered message info obtained from a backend DB session.
 * 
 */
public class DbUndelMsg implements IDbUndelData, IDbRef {

    long m_ClientId;
    long m_MessageId;
    long m_SequenceNumber;
    int m_MessageSize;
    boolean m_Redelivery;
    Date m_Expiration;
    boolean m_FromRemoteBroker;
    IDbRef m_dbRef;
    /**
     * Stored as passed in; getUndelSubjectIds returns this same set, not a copy.
     */
    HashSet m_undelSubjectIds;
    
    // the following is not set at the time of construction 
    // only when a message is read by the DB 	
    IMgram m_mg;

    // Constructors : 
    public DbUndelMsg(long cid, 
    				  long mid, 
    				  long seq, 
    				  int size, 
    				  boolean red, 
    				  Date exp, 
    				  boolean frb,
					  HashSet undelSubjectIds){
    
	m_ClientId = cid;
	m_MessageId = mid;
	m_SequenceNumber = seq;
	m_MessageSize = size;
	m_Redelivery = red;
	m_Expiration = exp;
	m_FromRemoteBroker = frb;
	m_undelSubjectIds = undelSubjectIds;
    }

    /**
     * Used when the DB reference is a separate object; with the other constructor m_dbRef stays
     * null.
     */
    public DbUndelMsg(long cid, 
    				  long mid, 
    				  long seq, 
    				  int size, 
    				  boolean red, 
    				  Date exp, 
    				  boolean frb,
    				  IDbRef ref,
					  HashSet undelSubjectIds){
	this(cid, mid, seq, size, red, exp, frb, undelSubjectIds);
	m_dbRef = ref;
    }

    public void setMgram(IMgram mg){
	m_mg = mg;
    }

	/**
	 * Returns null until setMgram has been called.
	 */
	public IMgram getMgram() {
		return m_mg;
	}

	public long getClientId() {
		return m_ClientId;
	}

	public long getMessageId() {
		return m_MessageId;
	}

	public long getSequenceNumber() {
		return m_SequenceNumber;
	}

	public int getMessageSize() {
		return m_MessageSize;
	}

	public boolean getRedelivery() {
		return m_Redelivery;
	}

	public Date getExpiration() {
		return m_Expiration;
	}

	public boolean getFromRemoteBroker() {
		return m_FromRemoteBroker;
	}

	/**
	 * Falls back to this object, which implements IDbRef, so callers get a non-null reference.
	 */
	public IDbRef getDbRef() {
		if (m_dbRef != null) {
			return m_dbRef;
		} else {
			return this;
		}
	}

	/**
	 * @return the m_undelSubjectIds
	 */
	public HashSet getUndelSubjectIds() {
		return m_undelSubjectIds;
	}

	public String toString(){
		return "DbUndelMsg: cid= " + m_ClientId + " mid= "+ m_MessageId;
	}

}

/*
 * Holds the user, application ID, branch XID and TID of a prepared XA transaction branch, set
 * through the constructor and read through getters. Serialization is hand-written: writeObject
 * puts a version short first, then the four fields, and readObject fills them only when that
 * version matches.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IPreparedXABranchData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 * Holds information about a prepared XA transaction branch.
 */
public class PreparedXABranchData implements IPreparedXABranchData, Serializable
{ 
	private static final long serialVersionUID = 0;
	private static final short CURRENT_VERSION = 0;

	public String m_user;
	public String m_appID;
	public String m_branchXID;
	public int m_TID;

	public PreparedXABranchData()
	{
	}
	
	public PreparedXABranchData( String user, String appID, String branchXID, int TID )
	{
		m_user = user;
		m_appID = appID;
		m_branchXID = branchXID;
		m_TID = TID;
	}

	public String getUser()
	{
		return m_user;
	}
	
	public String getAppID()
	{
		return m_appID;
	}

	public String getBranchXID()
	{
		return m_branchXID;
	}

	public int getTID()
	{
		return m_TID;
	}

	/**
	 * Each string field must be non-null here, because writeUTF rejects null.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeShort( CURRENT_VERSION );

		stream.writeUTF( m_user );
		stream.writeUTF( m_appID );
		stream.writeUTF( m_branchXID );
		stream.writeInt( m_TID );
    }

	/**
	 * Fields are read in the order writeObject writes them. Any other version leaves them null and
	 * zero.
	 */
	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException {
        switch (stream.readShort())
        {
    		case CURRENT_VERSION:
			{
				m_user = stream.readUTF();
				m_appID = stream.readUTF();
				m_branchXID = stream.readUTF();
				m_TID = stream.readInt();
		        break;
			}

            default:
                 break;
        }
    }
}

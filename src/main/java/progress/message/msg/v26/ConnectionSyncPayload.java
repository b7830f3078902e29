/*
 * Holds connection sync entries indexed by channel and converts them to and from the payload body.
 * Reading deserializes entries until the stream ends and stores each one at the index of its
 * channel. syncPayload serializes the non-null entries in index order and then calls the base
 * sync, and m_syncd limits this to once per payload. Copies share the entry vector by reference.
 */
package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.AutoVec;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.xonce.ConnectionSyncData;

/**
 * A payload carrying connection sync data, indexed by channel.
 */

final class ConnectionSyncPayload extends DefaultPayload implements IConnectionSyncHandle {
    /**
     * Entries indexed by channel number; slots for channels without an entry are null.
     */
    private AutoVec m_syncData;
    
    public ConnectionSyncPayload(Mgram m)
    {
        super(m);
    }
    
    /**
     * Copies the vector reference and the sync flag, so a copy made after syncing does not
     * reserialize.
     */
    public ConnectionSyncPayload(ConnectionSyncPayload csp, Mgram m)
    {
        super(m);
        m_syncData = csp.m_syncData;
        m_syncd = csp.m_syncd;
    }
    
    public Object clone(Mgram m) throws CloneNotSupportedException
    {
        ConnectionSyncPayload csp = new ConnectionSyncPayload(this, m);
        cloneInternalData(csp);
        return csp;
    }

    public Object shallowClone(Mgram m) throws CloneNotSupportedException
    {
        ConnectionSyncPayload csp = new ConnectionSyncPayload(this, m);
        shallowCloneInternalData(csp);
        return csp;
    }

    public Object protectedClone(Mgram m) throws CloneNotSupportedException
    {
    	protectAll();
    	
        ConnectionSyncPayload csp = new ConnectionSyncPayload(this, m);
		protectedCloneInternalData(csp);
        return csp;
    }
    
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc) throws IOException, EMgramFormatError
    {
        super.initPayloadFromStream(is, sc);
        DataInput dis = getPayloadInputStreamHandle();
        m_syncData = new AutoVec();
        // Read sync entries until the end of the payload
        while(true) {
        	ConnectionSyncData csd = null;
            try {
                csd = ConnectionSyncData.deserialize(dis);
                // Reading stops only when deserialize throws EOFException. A later entry for the
                // same channel replaces the earlier one.
                m_syncData.setElementAt(csd, csd.getChannel());
            } catch(EOFException e) {
                break;
            }
        }
    }
    
    /**
     * Set by the first syncPayload so that later calls return at once; setConnectionSyncData does
     * not clear it.
     */
    boolean m_syncd = false;
    protected void syncPayload()
        {
        if (m_syncd)
            return;
        DataOutput os = getPayloadOutputStreamHandle();
        try
            {
            // Null slots are skipped, so the body holds only the present entries in channel order.
            // For example, entries at channels 0 and 3 write two records.
            for (int i = 0; i < m_syncData.size(); i++)
                {
                ConnectionSyncData c = (ConnectionSyncData)m_syncData.elementAt(i);
                if(c != null) {
                    c.serialize(os);
                }
            }
        } catch (IOException ioe)
            {
            }
        m_syncd = true;
        super.sync();
    }
       
    public AutoVec getConnectionSyncData()
        {
        return m_syncData;
    }

    public void setConnectionSyncData(AutoVec sync)
        {
        m_syncData = sync;
    }

    public IConnectionSyncHandle getConnectionSyncHandle()
    {
        return this;
    }

    public String summaryString()
        {
        StringBuffer sb = new StringBuffer();
        boolean needSeparator = false;
        // Joins the toString of the non-null entries with commas and skips null slots. For
        // example, entries at indexes 1 and 4 produce two items separated by one comma.
        for(int i = 0; i < m_syncData.size(); ++i) {
            if(m_syncData.elementAt(i) != null) {
                sb.append((needSeparator ? ",": "") + m_syncData.elementAt(i).toString());
                needSeparator = true;
            }
        }
        return sb.toString();
    }

}

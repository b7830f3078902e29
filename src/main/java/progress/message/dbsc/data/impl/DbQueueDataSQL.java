package progress.message.dbsc.data.impl;

import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQueueData;

/**
 * DB-neutral view of the queue information got from a DB session.
 * 
 * Each query result returns one of these objects.
 * 
 */
public class DbQueueDataSQL implements IDbQueueData {

    private String m_queueName;
    /**
     * Enumeration over all messages of the queue, kept with the name so one query result can be
     * walked later.
     */
    private IDbDataEnum m_allQMsgsEnum;
    
    public DbQueueDataSQL(String queueName, IDbDataEnum allQmsgsEnum) {
        m_queueName = queueName;
        m_allQMsgsEnum = allQmsgsEnum;
    }

	public String getQueueName() {
		return m_queueName;
	}

	public IDbDataEnum getAllQMsgsEnum() {
		return m_allQMsgsEnum;
	}
    
}

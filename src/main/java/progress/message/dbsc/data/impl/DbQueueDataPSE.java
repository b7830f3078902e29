package progress.message.dbsc.data.impl;

import progress.message.dbsc.data.IDbQueueData;

/**
 * DB-neutral view of the queue information got from a DB session.
 * 
 * Each query result returns one of these objects.
 * 
 */
public class DbQueueDataPSE implements IDbQueueData 
{
    /**
     * Only the queue name is kept; unlike the SQL variant this view carries no message
     * enumeration.
     */
    private String m_queueName;
    
    public DbQueueDataPSE(String queueName) {
        m_queueName = queueName;
    }

        public String getQueueName() {
                return m_queueName;
        }

}

/*
 * Keeps in memory the message deletions that must be synced to the log. Pub/sub deletes are stored
 * per message id and then per client id, either as the FULLY_ACKED sentinel for a whole-message
 * delete or as a tracker of individually deleted subjects. Queue deletes are a set of message ids.
 * writeSyncRecords copies both structures, each under its own table's monitor, and posts one
 * SyncDeleteMsgEvt to the log manager when anything is pending.
 */
package progress.message.broker;

import java.util.Enumeration;

import progress.message.util.DebugState;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;

class DeleteMsgManager extends DebugObject
{
    /**
     * Outer key is the message id, inner key the client id. The pub/sub methods here all
     * synchronize on this table.
     */
    private LongHashTable< LongHashTable< SubjectDeleteTracker > > m_pubSubDeletes = new LongHashTable< LongHashTable< SubjectDeleteTracker > >();
    /**
     * Each queue message id is stored as both key and value, so the table acts as a set.
     */
    private LongHashTable< Long > m_queueDeletes = new LongHashTable<Long>();
    
    /**
     * Sentinel compared by identity; it marks a client whose whole message delete is recorded and
     * overrides subject tracking.
     */
    private static final SubjectDeleteTracker FULLY_ACKED = new SubjectDeleteTracker();

    DeleteMsgManager()
    {
        super(!DebugState.GLOBAL_DEBUG_ON ? null : "DeleteMsgManager");
    }

    /**
     * A whole-message delete (subjectAck false) replaces any subject tracker with FULLY_ACKED. A
     * subject delete adds subjectTracking to the client's tracker, creating it on first use, and
     * is ignored once the client is FULLY_ACKED.
     */
    public void addPubSubDelete( long messageId, long clientId, boolean subjectAck, short subjectTracking )
    {
        if( DEBUG )
            debug( "Adding PubSub delete: " + messageId );
        
        synchronized( m_pubSubDeletes )
        {
            LongHashTable< SubjectDeleteTracker > cids = m_pubSubDeletes.get( messageId );
            
            if( cids == null )
            {
                cids = new LongHashTable< SubjectDeleteTracker >();
                m_pubSubDeletes.put( messageId, cids );
            }
            
            if( subjectAck )
            {
                SubjectDeleteTracker tracker = cids.get( clientId );
                
                if( tracker == FULLY_ACKED )
                    return;
                if( tracker == null )
                {
                    tracker = new SubjectDeleteTracker( messageId, clientId );
                    cids.put( clientId, tracker );
                }
                tracker.addDeletedSubject( subjectTracking );
            }
            else
                cids.put( clientId, FULLY_ACKED );
        }
    }
    
    /**
     * Returns true only when the client has a whole-message delete; a client with only subject
     * deletes yields false.
     */
    public boolean checkPubSubDelete( long messageId, long clientId )
    {
        if( DEBUG )
            debug( "checking for PubSub delete: " + messageId );
        
        boolean ret = false;
        
        synchronized( m_pubSubDeletes )
        {
            LongHashTable< SubjectDeleteTracker > cids = m_pubSubDeletes.get( messageId );
            if( cids != null ) {
                SubjectDeleteTracker tracker = cids.get(clientId);
                if( tracker == FULLY_ACKED )
                    ret = true;
            }
        }
        return ret;
    }
    
    
    /**
     * Reverses addPubSubDelete. A whole removal drops the client entry in any state. A subject
     * removal drops it only when removeDeletedSubject returns true. Message ids left with no
     * clients are removed from the outer table.
     */
    public void removePubSubDelete( long messageId, long clientId, boolean subjectAck, short subjectTracking )
    {
        if( DEBUG )
            debug( "Adding PubSub delete: " + messageId );
        
        synchronized( m_pubSubDeletes )
        {
            LongHashTable< SubjectDeleteTracker > cids = m_pubSubDeletes.get( messageId );
            
            if( cids == null )
                return;
            
            if( subjectAck  )
            {
                SubjectDeleteTracker tracker = cids.get( clientId );
                
                // Subject removals never clear a FULLY_ACKED entry; only a whole removal does.
                if( tracker == null || tracker == FULLY_ACKED )
                    return;
                
                if( tracker.removeDeletedSubject( subjectTracking ) )
                    cids.remove( clientId );
            }
            else
                cids.remove( clientId );
            
            if( cids.size() == 0 )
                m_pubSubDeletes.remove( messageId );
        }
    }
    
    public void addQueueDelete( long messageId )
    {
        if( DEBUG )
            debug( "Adding Queue delete: " + messageId );
        
        m_queueDeletes.put( messageId, messageId );
    }
    
    public void removeQueueDelete( long messageId )
    {
        if( DEBUG )
            debug( "Removing Queue delete: " + messageId );
        
        m_queueDeletes.remove( messageId );
    }
    
    /**
     * Pub/sub clients marked FULLY_ACKED are copied into new per-message tables. Subject trackers
     * go into a separate list as protectedClone results, and their serializedLength values are
     * summed for the event. The queue set is cloned under its own lock, and the event is built
     * after both locks are released.
     */
    public void writeSyncRecords() throws ECannotFlushEvents
    {
        LongHashTable< LongHashTable< SubjectDeleteTracker > > pubSubRecords = null;
        LongHashTable< Long > queueRecords = null;
        FastVector subjectAcks = null;
        int subjectAckLength = 0;
        
        synchronized( m_pubSubDeletes )
        {
            pubSubRecords = new LongHashTable< LongHashTable< SubjectDeleteTracker > >( m_pubSubDeletes.size() );
            
            for( Enumeration<Long> deletes = m_pubSubDeletes.keys(); deletes.hasMoreElements(); )
            {
                Long key = deletes.nextElement();
                LongHashTable< SubjectDeleteTracker > lht = m_pubSubDeletes.get( key.longValue() );
                // This per-message copy receives only FULLY_ACKED clients. A message whose clients
                // all have subject trackers is still written, but with an empty table.
                LongHashTable< SubjectDeleteTracker > lhtClone = new LongHashTable< SubjectDeleteTracker >( lht.size() );
                
                // The keys and elements enumerations are advanced together, so each tracker is
                // paired with its client id by position.
                Enumeration<SubjectDeleteTracker> elems = lht.elements();
                for( Enumeration<Long> keys = lht.keys(); keys.hasMoreElements();  )
                {
                    long cid = keys.nextElement();
                    SubjectDeleteTracker tracker = elems.nextElement();
                    
                    if( tracker == FULLY_ACKED )
                        lhtClone.put( cid, tracker );
                    else
                    {
                        if( subjectAcks == null )
                            subjectAcks = new FastVector( lht.size() / 2 );
                        subjectAcks.addElement( tracker.protectedClone() );
                        subjectAckLength += tracker.serializedLength();
                    }
                }
                
                pubSubRecords.put( key.longValue(), lhtClone );
            }
            if( DEBUG )
                debug( "Writing: " + pubSubRecords.size() + " PubSub records" );
        }
        
        synchronized( m_queueDeletes )
        {
            // A shallow clone, so the ids are captured while later adds and removes go to the live
            // table.
            queueRecords = ( LongHashTable )m_queueDeletes.clone();
            if( DEBUG )
                debug( "Writing: " + queueRecords.size() + " Queue records" );
        }
        
        // No event is posted when both tables are empty and there are no subject trackers.
        if( pubSubRecords.size() > 0 || queueRecords.size() > 0 || subjectAcks != null )
        {
            SyncDeleteMsgEvt evt = new SyncDeleteMsgEvt( pubSubRecords, queueRecords, subjectAcks, subjectAckLength );
            AgentRegistrar.getAgentRegistrar().getLogManager().tryAddEvent( evt, false );
        }
    }
}

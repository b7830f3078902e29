package progress.message.broker;

import progress.message.zclient.FastVector;
import progress.message.zclient.Label;

/**
 * An instance of this class is never shared amongst
 * threads.<p/>
 */

final class
RecipientVector
    extends FastVector
{

    /**
     * Fills every slot with an empty wrapper so the add methods can reuse slots instead of
     * allocating new wrappers.
     */
    RecipientVector ()
    {
        int i ;

        for (i = 0;
             i < m_data.length;
             i++)
            m_data[i] = new RecipientWrap (null, null);
    }


    RecipientVector (RecipientVector v)
    {
        super (v);
    }

    // used in the non-JMS case to add the client contexts to the recipientVector;
    void
    addElement (IClientContext cc, Label opts)
    {
        addElement(cc, opts, null);
    }
    
    /**
     * This method should only be called during Log Replay and not
     * during normal operation, and thus the IClientContext may not yet exist.
     * 
     * @param cid
     * @param targetNodeName
     * @param localQueueName
     * @param subjectFilterId
     * @param opts
     */
    public void
    addElement (long cid, String targetNodeName, String localQueueName, long subjectFilterId, Label opts)
    {
        RecipientWrap w;
        int i;
        
        // When the array is full, adding null grows it through the base class; the count is then
        // undone so the slot can take a wrapper.
        if (m_data.length == m_count)
        {
            //
            // Need to grow it before storing new element, but only
            // "grow" it if supplied param is null
            
            addElement (null);
            m_count--;
            
            //
            // Need to fill in holes due to having decremented
            // the count and growing the vector
            
            for (i = m_count;
                 i < m_data.length;
                 i++)
            {
                // Slots made by growing are null, so they get fresh wrappers before one is reused
                // below.
                m_data [i] = new RecipientWrap (null, null);
            }
        }
        
        // Reuses the existing wrapper in the next slot and sets every field, because it may still
        // hold values from an earlier use.
        w = (RecipientWrap) m_data [m_count++];

        //
        // Finally can finish storing the new element
        
        w.setClientContext(cid);
        w.setLocalQueueName(localQueueName);
        w.setTargetedNodeName(targetNodeName);
        w.setSubjectFilterId(subjectFilterId);
        w.m_label     = opts; // label fields are read-only, no need to copy
        // Log replay records no group subscriptions.
        w.m_groupSubscriptionList = null;
    }
    
    
    public void
    addElement(IClientContext cc, Label opts, LBSTrackingInfo groupSubscriptons)
    {
        RecipientWrap w ;
        int           i ;

        if (m_data.length == m_count) {
            //
            // Need to grow it before storing new element, but only
            // "grow" it if supplied param is null
            addElement (null);
            m_count-- ;
            //
            // Need to fill in holes due to having decremented
            // the count and growing the vector
            for (i = m_count;
                 i < m_data.length;
                 i++)
            {
                m_data [i] = new RecipientWrap (null, null);
            }
        }
        w = (RecipientWrap)m_data [m_count++];

        //
        // Finally can finish storing the new element
        w.setClientContext(cc);
        // cc must not be null here; the node, queue and filter id are copied from it.
        w.setTargetedNodeName(cc.getTargetNodeName());
        w.setLocalQueueName(cc.getLocalQueueName());
        w.setSubjectFilterId(cc.getSubjectFilterId());
        w.m_label     = opts; // label fields are read-only, no need to copy
        w.m_groupSubscriptionList = groupSubscriptons;
    }

    public Object
    clone ()
    {
        int i ;
        RecipientVector v = new RecipientVector (this) ;

        // The copy holds only the live elements, each wrapper cloned, so changing a clone's
        // wrappers leaves this vector alone.
        v.m_data = new Object [m_count] ;
        for(i = 0;
            i < m_count;
            i++) {
            v.m_data [i] = ((RecipientWrap)m_data [i]).clone () ;
        }

        return v ;
    }
}

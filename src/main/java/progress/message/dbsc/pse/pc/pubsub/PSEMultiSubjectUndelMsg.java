package progress.message.dbsc.pse.pc.pubsub;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Undelivered entry for a message that a client will take on several subjects; the subject ids are
 * kept in a separate persistent short array owned by this object.
 */
public class PSEMultiSubjectUndelMsg extends PSEUndelMsg
    implements IPSEUndelMsg, IPersistentHooks
{
    /**
     * Null when no subject list is set; destroyed whenever it is replaced or this object is
     * destroyed.
     */
    private short[] _UndelSubjectIds;

    /**
     * Creates an undelivered message
     * 
     * @param cid the id of the client this is undelivered for
     * @param mid message id
     * @param seq sequence number in the client queue for this message
     * @param size size of the undelivered message
     * @param red redelivery flag
     * @param timeout timeout expiration
     * @param frb true if received from the remote broker
     * @param pers true if a persistent message
     * @param undelSubjectIds list of subjects that the client wants it delivered on
     * @param msg Message 
     */
    public PSEMultiSubjectUndelMsg(long cid, long mid, long seq, int size, boolean red, Date timeout, 
        boolean frb, boolean pers, java.util.Collection undelSubjectIds, IPSEMessage msg)
    {
        super(cid, mid, seq, size, red, timeout, frb, pers, msg);

        setUndelSubjectIds(undelSubjectIds);
    }

    // -----------------------------------------
    // Accessors - need to have fetch-dirty action 
    // -----------------------------------------

    /**
     * Sets the subjects to the specified collection
     * 
     * @param undelSubjectIds set of short subject ids
     * @see #getUndelSubjectIds
     */
    public void setUndelSubjectIds(java.util.Collection undelSubjectIds)
    {
        Object _ODIField1 = null;
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // The old array is destroyed before replacement so it does not remain orphaned in the
        // store.
        if (_UndelSubjectIds != null)
            ObjectStore.destroy(_UndelSubjectIds);

        // A null collection clears the list, and getUndelSubjectIds then returns null.
        if (undelSubjectIds == null)
        {
            if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
            _UndelSubjectIds = null;
            return;
        }

        // Every element must be a Short, or the cast below throws ClassCastException; an empty
        // collection gives a zero-length array, not null.
        short[] US = new short[undelSubjectIds.size()];
        Iterator i = undelSubjectIds.iterator();

        int ct = 0;
        while (i.hasNext())
        {
            // dirty the new array only once
            if (US != _ODIField1)
            {
                ObjectStore.dirty(US);
                _ODIField1 = US;
            }
            US[ct] = ((Short) (i.next())).shortValue();
            ct ++;
        }

        // Marks this object dirty only when its state bit 2 is set, and always before the field is
        // written.
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        _UndelSubjectIds = US;
        return;
    }

    /**
     * Gets the subject ids for this client if the client wants received multi-subject pub/sub
     * Messages are only sent to the client if there is a match to one of the subjects specified
     * 
     * @return Set of short subject ids for this client (null if no subjects)
     * @see #setUndelSubjectIds
     */
    public HashSet getUndelSubjectIds()
    {
        Object _ODIField1 = null;
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // Null means no subject list, so an empty set is never returned for it.
        if (_UndelSubjectIds == null) return null;

        HashSet ret = new HashSet(_UndelSubjectIds.length);
        for (int i= 0; i < _UndelSubjectIds.length; i++)
        {
            // The array is fetched once, on the first pass; an empty array is never fetched and
            // yields an empty set.
            if (_UndelSubjectIds != _ODIField1)
            {
                ObjectStore.fetch(_UndelSubjectIds);
                _ODIField1 = _UndelSubjectIds;
            }
            ret.add(new Short(_UndelSubjectIds[i]));
        }
        return ret;
    }

    // -----------------------------------------
    // IPersistentHooks
    // -----------------------------------------
    public void postInitializeContents() 
    { 
        // Fetches the subject array as soon as this object's contents are initialized.
        if (_UndelSubjectIds != null)
            ObjectStore.fetch(_UndelSubjectIds);
    }

    public void preFlushContents() { }
    public void preClearContents() { }
    public void preDestroyPersistent()
    {
        // Fetches first so the real array reference is seen, then destroys the array with this
        // object.
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        if (_UndelSubjectIds != null)
        {
            ObjectStore.destroy(_UndelSubjectIds);
            if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
            _UndelSubjectIds = null;
        }
    }

    // -----------------------------------------
    // ODI methods
    // -----------------------------------------
    public String toStringAll()
    {
         if (ODIObjectState < 0) ObjectStore.fetch(this);

        // call super
        String ret = super.toStringAll();

        // Arrays.toString prints "null" when no subject list is set.
        ret += "\tUndelSubIds: " + Arrays.toString(_UndelSubjectIds);

        return ret;
    }

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

    public void initializeContents(GenericObject genericobject)
    {
        // Field index 1 is this class's own slot; the superclass numbers its fields separately
        // through its own ClassInfo.
        _UndelSubjectIds = (short[])genericobject.getArrayField(1, myOdiClassInfoInstance);
        /* include superclass fields as well */
        super.initializeContents(genericobject);
        return;
    }

    public void flushContents(GenericObject genericobject)
    {
        genericobject.setArrayField(1, _UndelSubjectIds, myOdiClassInfoInstance);
        /* include superclass fields as well */
        super.flushContents(genericobject);
        return;
    }

    public void clearContents()
    {
        _UndelSubjectIds = null;
        /* include superclass fields as well */
        super.clearContents();
        return;
    }

    /**
     * Used by the store to build an empty instance before initializeContents fills it.
     */
    public PSEMultiSubjectUndelMsg(ClassInfo classinfo)
    {
        super(classinfo);
    }

    private static final ClassInfo getClassInfoInstance()
    {
        try
        {
            return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.PSEMultiSubjectUndelMsg"));
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // A null ClassInfo is returned if the class cannot be loaded by name.
            return null;
        }
    }
}

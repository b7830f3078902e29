/*
 * Holds a file number and a position as a persistent object whose fields the store reads and
 * writes through GenericObject field slots 1 and 2. The setters call ObjectStore.dirty before
 * assigning when bit value 2 is set in ODIObjectState. The getters call ObjectStore.fetch first
 * when that state is negative, so field access should go through these accessors. The store drives
 * initializeContents, flushContents, clearContents and the ODI state and reference accessors.
 */
package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

@SuppressWarnings("serial")
public class PSESyncPoint implements IPersistent
{

    private int			_FileNumber;
    private long		_Position;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public PSESyncPoint(int fn, long pos)
    {
	_FileNumber = fn;
	_Position = pos;
    }
    public void setFileNumber(int fn)
    {
	// The dirty call comes before the assignment so the store records the change; with a state of
	// 0 the field is simply assigned.
	if ((this.ODIObjectState & 2) != 0) {
	    ObjectStore.dirty(this);
	}
	_FileNumber = fn;

    }
    public void setPos(long pos)
    {
	if ((this.ODIObjectState & 2) != 0) {
	    ObjectStore.dirty(this);
	}
	_Position = pos;
    }
    public int getFileNumber()
    {
	// A negative state makes fetch run before the field is returned.
	if (this.ODIObjectState < 0)
	    ObjectStore.fetch(this);
	return _FileNumber;
    }
    public long getPos()
    {

	if (this.ODIObjectState < 0)
	    ObjectStore.fetch(this);
	return _Position;
    }

    public void initializeContents(GenericObject gen_obj)
    {
	ClassInfo _odiClassInfo = myOdiClassInfoInstance;
	// Slot numbers must match flushContents: the file number in slot 1, the position in slot 2.
	this._FileNumber = gen_obj.getIntField(1, _odiClassInfo);
	this._Position = gen_obj.getLongField(2, _odiClassInfo);

    }
    public void flushContents(GenericObject gen_obj)
    {
	ClassInfo localClassInfo = myOdiClassInfoInstance;
	gen_obj.setIntField(1, this._FileNumber, localClassInfo);
	gen_obj.setLongField(2, this._Position, localClassInfo);

    }
    public void clearContents()
    {
	this._FileNumber = 0;
	this._Position = 0;
    }

    public void ODIsetState(byte objectState)
    {
	this.ODIObjectState = objectState;
    }
    public byte ODIgetState()
    {
	return this.ODIObjectState;
    }
    public void ODIsetRef(ObjectReference ref)
    {
	this.ODIref = ref;
    }
    public ObjectReference ODIgetRef()
    {
	return this.ODIref;
    }

    private static final ClassInfo getClassInfoInstance()
    {
	try {
	    return ClassInfo.get(Class
		    .forName("progress.message.dbsc.pse.pc.reg.PSESyncPoint"));
	}
	catch (ClassNotFoundException localClassNotFoundException) {
	}
	return null;
    }

    public String toStringAll()
    {
	StringBuffer buf = new StringBuffer("PSESyncPoint: ");
	buf.append("\tFileNumber: " + getFileNumber());
	buf.append("\tPosition: " + getPos());
	return buf.toString();
    }

	static ClassInfo myOdiClassInfoInstance = PSESyncPoint.getClassInfoInstance();

    // Creates an empty instance; contents are loaded later through initializeContents
    public PSESyncPoint(com.zenvenix.ClassInfo info)
    {
    }
    @Override
    protected synchronized Object clone() throws CloneNotSupportedException
    {
	// Fetching first means the shallow copy carries loaded values; the copy then gets no reference
	// and state 0, so its accessors do not call the store until its state is set.
	if (this.ODIObjectState < 0) {
	    ObjectStore.fetch(this);
	}
	PSESyncPoint clone = (PSESyncPoint) super.clone();
	clone.ODIref = null;
	clone.ODIObjectState = 0;
	return clone;
    }

}

package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;

/**
 *<br>
 *Base class implementing <code>com.zenvenix.IPersistent</code> and
 *<code>com.zenvenix.IPersistentHooks</code>; it provides support for
 *<code>clone()</code> and <code>destroy()</code>.<br>
 *
 *@see com.zenvenix.IPersistent
 *@see com.zenvenix.ObjectStore#fetch(Object)
 *@see com.zenvenix.ObjectStore#dirty(Object)
 *@see com.zenvenix.ObjectStore#evict(Object)
 *@see com.zenvenix.ObjectStore#isPersistent(Object)
 *
 */

public abstract class Persistent implements
        IPersistent,
        IPersistentHooks
{
// Object state values: a negative state means the read barrier is set,
// bit 2 is the write barrier and bit 4 marks a cached object.
// States 1 and 3 are the lazy forms of 0 and 2.

    public static final String className = "com.zenvenix.Persistent";
     
    /**
     * Starts at 0 with both barriers down; transient, so the state is never serialized.
     */
    private transient byte objectState = 0;

    protected transient ObjectReference ref;

    public abstract void initializeContents(GenericObject go);
    public abstract void clearContents();
    public abstract void flushContents(GenericObject go);
    
    // Default implementations; some subclasses override.
    public void preFlushContents() {}
    public void preClearContents()  {}

    public void postInitializeContents() {}


    /**
     * <em>Basic fetch method.</em> Fetches a persistent object or array.
     * Other objects are ignored.
     *
     * @param  object Any object.
     *@see com.zenvenix.Persistent#dirty(Object)
     *
     */
    public static void
    fetch(Object object)
    {
	if (object instanceof IPersistent)
	{
	    fetch((IPersistent) object);
	}
	else if (Utilities.isArray(object))
	{
	    ObjectManager.fetch(object);
	}
    } // Persistent.fetch(Object)


    /**
     * <em>Basic fetch method for persistence-capable objects.</em>
     * The object is fetched only if its read barrier is set.
     *
     * @param  persistent Any persistence-capable Object.
     *@see com.zenvenix.Persistent#dirty(Object)
     */
    public static void
    fetch(IPersistent persistent)
    {
	if (persistent.ODIgetState() < 0)
	{
	    ObjectManager.fetch(persistent);
	}
    } // Persistent.fetch(IPersistent)

    public static void
    fetch(Persistent persistent)
    {
        fetch((IPersistent) persistent);
    }


    public static void
    fetch(String string)
    {
         // no op
    }

    public static void
    deepFetch(Object root)
    {
        ObjectManager.deepFetch(root);
    } // Persistent.deepFetch(Object)

    public static void
    deepFetch(String root)
    {
        ; // no op
    }


    /**
     * <em>Basic dirty method.</em> Marks a persistent object or array as dirty.
     * Other objects are ignored.
     *
     * @param  object Any object.
     *@see com.zenvenix.Persistent#fetch(Object)
     */
    public static void
    dirty(Object object)
    {
	if (object instanceof IPersistent)
	{
	    dirty((IPersistent) object);
	}
	else if (Utilities.isArray(object))
	{
	    ObjectManager.dirty(object);
	}
    } // Persistent.dirty(Object)

    public static void
    dirty(Persistent persistent)
    {
        dirty((IPersistent) persistent);
    }

    /**
     * <em>Basic dirty method for persistence-capable objects.</em>
     * The object is dirtied only if its write barrier is set.
     *
     * @param  persistent Any persistence-capable Object.
     */
    public static void
    dirty(IPersistent persistent)
    {
	if ((persistent.ODIgetState() & 2) != 0)
	{
	    ObjectManager.dirty(persistent);
	} // if
    } // Persistent.dirty(IPersistent)

    // Strings cannot be modified.
    public static void
    dirty(String string)
    {
	throw new ObjectException(
	    "Attempt to call dirty() on a String, which cannot be modified.");
    } // Persistent.dirty(String)

    /**
     * A copy of an object whose read barrier is set would hold unfetched fields, so cloning is
     * refused until it is fetched or dirtied.
     */
    @Override
    protected Object
    clone()
	throws CloneNotSupportedException
    {
	if (objectState < 0)
	{
	    throw new ObjectException(
		"The invocation of clone() must be preceded by a call to either "
		+ "com.zenvenix.Persistent.fetch() or "
		+ "com.zenvenix.Persistent.dirty()");
	} // if

	Persistent	   copy = (Persistent) super.clone();

	// The copy starts with both barriers down and no reference, so it is not tied to the
	// persistent identity of the original.
	copy.objectState = 0;
	copy.ref = null;
	return copy;
    }

    /**
     * Destroys this object if it is persistent.
     *
     */
    public final void
    destroyInternal()
    {
	// Non-persistent objects are skipped, and unlike ObjectStore.destroy no preDestroyPersistent
	// hook is called here.
	if (ObjectStore.isPersistent(this))
	{
            ObjectManager.destroy(this);
	}
    }

    public void
    destroy()
    {
	destroyInternal();
    }


    /**
     * No-op hook.
     */
    public void
    preDestroyPersistent()
    {
	// NO-OP
    } // preDestroyPersistent

    public static boolean
    hasWriteBarrier(
	IPersistent	 persistent)
    {
	  // Bit 2 is the write barrier; states 2 and 3 both have it, as do the negative hollow and
	  // cached states.
	  return ((persistent.ODIgetState() & 2) != 0);
    }


    public static boolean
    hasReadBarrier(
	IPersistent	 persistent)
    {
          return persistent.ODIgetState() < 0;
    }



    public static boolean
    isCached(
	IPersistent	 persistent)
    {
	// Bit 4 marks a cached object; -122 has it and -126 does not.
	return ((persistent.ODIgetState() & 4) != 0);
    }

    public static void
    makeHollow(
	IPersistent	 persistent)
    {
        // -126 is negative, so the read barrier is set, and it has bit 2 set and bit 4 clear.
        persistent.ODIsetState((byte) -126);
    }



    public static void
    makeCached(
	IPersistent	 persistent)
    {
        // -122 differs from the hollow state only by bit 4, so it is cached with both barriers
        // set.
        persistent.ODIsetState((byte) -122);
    }

    public static void
    makeReadable(
	IPersistent	 persistent)
    {
        // The write barrier stays set and the read barrier is cleared; the lazy form keeps the
        // lazy marker.
        persistent.ODIsetState(
            isLazyObject(persistent)
                 ? (byte) 3
                 : (byte) 2);
    }


    public static void
    makeWritable(
	IPersistent	 persistent)
    {
        // Both barriers are cleared; the lazy form of 0 is 1.
        persistent.ODIsetState(
            isLazyObject(persistent)
                 ? (byte) 1
                 : (byte) 0);
    }

    /** Returns the hash code of <code>Object</code> for this instance,
        ignoring any override of <code>hashCode()</code>. */
    public final int
    transientHashCode()
    {
         // This uses the identity hash, which stays stable even when a subclass overrides hashCode
         // with content.
         return super.hashCode();
    }


    public static void
    setLazyObject(
	IPersistent	 persistent,
	boolean		  lazy)
    {
        byte mode = persistent.ODIgetState();
        byte newState;

        if (lazy)
        {
            // Any state other than 2 becomes 1, so a write barrier is kept only when the present
            // state is exactly 2.
            newState  =    (mode == 2)
                          ? (byte) 3
                          : (byte) 1;
        }
        else if (mode == 1)
        {
            newState = 0;
        }
        else if (mode == 3)
        {
            newState = 2;
        }
        else
        {
            // Only the two lazy states can be made non-lazy; any other state throws.
            throw new FatalInternalException(
                "Attempt to set lazyObject to false, but "
                + "present state is not barriersDownAndLazy or "
                + "writeBarrierSetAndLazy. objectState="
                + mode);
        }

        persistent.ODIsetState(newState);
    }


    public static boolean
    isLazyObject(
	IPersistent	 persistent)
    {
	byte mode = persistent.ODIgetState();
	// Only 1 and 3 count as lazy; negative states never do.
	return (mode == 1
		|| mode == 3);
    }

    /*
     * Instance methods
     */

    public boolean
    isStale()
    {
	return ObjectManager.isStale(this);
    }

    public boolean
    isDestroyed()
    {
	return ObjectManager.isDestroyed(this);
    } // com.zenvenix.Persistent.isDestroyed()

    public final ObjectReference ODIgetRef(){return ref;}
    public final void ODIsetRef(ObjectReference r){ref = r;}
    public final byte ODIgetState(){return objectState;}
    public final void ODIsetState(byte s){objectState = s;}

}

package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Object Store's core class.  You can use com.zenvenix.ObjectStore to fetch,
 * dirty, destroy, and migrate persistent and non-persistent objects.
 *
 * <p> com.zenvenix.ObjectStore is also used to initialize and shut down the
 * current session. <br>
 *
 * The commands are: <pre><blockquote>
 *<br>
 *    ObjectStore.initialize(name, properties)<br>
 *    ObjectStore.shutdown(terminateSession)<br>
 *<br>
 *</blockquote></pre></p><p>
 * @see com.zenvenix.Placement
 * @see com.zenvenix.Segment
 */
public class ObjectStore
	implements ObjectStoreConstants
{

    //Embedded open modes.

    /**
     *Open mode for updating a database.
     */
    public static final int OPEN_UPDATE = UPDATE;

    /**
     *Open mode for opening the database read-only.
     */
    public static final int OPEN_READONLY = READONLY;

    /**
     *Open mode for multiversion opening the database read-only.
     */
    public static final int OPEN_MVCC = MVCC;

    /**
     *Open mode for opening the database for non-blocking updating.
     */
    public static final int OPEN_UPDATE_NON_BLOCKING = UPDATE_NON_BLOCKING;

    /**
     *Open mode for opening the database for non-blocking read-only.
     */
    public static final int OPEN_READONLY_NON_BLOCKING =
	READONLY_NON_BLOCKING;

    /**
     *Open mode specifying the default open mode.
     */
    public static final int OPEN_DEFAULT = DEFAULT;

//
// Project and version information
//

static public int
majorRelease() { return 8; }

static public int
minorRelease() { return 5; }

static public int
maintenanceRelease() { return 226; }

static public String
productName()
{
    return ObjectManager.productName();
}

static public int
whichProduct()
{
    return ObjectManager.whichProduct();
}

static public String
storageSystemName()
{
    return ObjectManager.storageSystemName();
}

/**
 * Creates a new session with the given properties and joins it, after
 * leaving the current session.
 * <br><br>
 * Nothing is done if the current session is active.
 *
 * @param name The first argument passed to <code>Session.create()</code>.
 * @param parameters The parameters used to create the session.
 * @return true if initialization completes; false if the current session is active.
 *
 */
static public boolean
initialize(
    String	  name,
    Properties	  parameters)
{
    // A session that exists but is not active is not enough to block initialization; it is left
    // and replaced below.
    Session		  os_session = Session.getCurrent();
    if (os_session != null && os_session.isActive())
    {
        // An active session is never left or replaced here; callers must check the result to learn
        // that nothing was created.
        return false;
    } // if the current session is active

    // Leaving first ensures the new session is not created while another one is still joined by
    // this thread.
    Session.leave();
    os_session = Session.create(name,parameters);
    // this session will be made current
    os_session.join();

    return true;
}

/**
 *Leaves the current session and, if requested, terminates it.
 *
 *@param terminateSession Whether the current session is terminated.
 *@see com.zenvenix.ObjectStore#initialize(String, Properties)
 */
public static void
shutdown(boolean terminateSession)
{
    // With no current session this method does nothing, even when termination is requested.
    Session	os_session = Session.getCurrent();
    if (os_session != null)
    {
        // The session is left before it is terminated, so the reference kept in os_session is what
        // gets terminated.
        Session.leave();
	if (terminateSession)
	{
	    os_session.terminate();
	} // the session must be terminated
    } // if there is a current session
} // ObjectStore.shutdown()

//
// Odd settings
//

/**
 *No-op.
 */
public static void
setNumExpectedSessions(int numExpectedSessions)
{
}

/**
 *Sets whether lazy write locking is enabled.
 * @param lazyWriteLocking  boolean value to set it ON or OFF
 * @see com.zenvenix.ObjectStore#getLazyWriteLocking()
 */
public static void
setLazyWriteLocking(boolean lazyWriteLocking)
{
    // This flag is only stored in this class; no method here other than the getter reads it.
    ObjectStore.lazyWriteLocking = lazyWriteLocking;
}

/**
 * Gets whether lazy write locking is set or not.
 * @return true if lazyWriteLocking is set; false, otherwise.
 * @see com.zenvenix.ObjectStore#setLazyWriteLocking(boolean)
 */
public static boolean
getLazyWriteLocking()
{
    return ObjectStore.lazyWriteLocking;
} // ObjectStore.getLazyWriteLocking


//
// Auto-open mode
//

/**
 *Gets the current mode that the ObjectStore is using for automatically
 *opening databases.
 *
 *@return The current mode that the ObjectStore is using for automatically
 *opening databases.
 *@see com.zenvenix.ObjectStore#setAutoOpenMode(int)
 */
public static int
getAutoOpenMode()
{
    return ObjectManager.getAutoOpenMode();
}

/**
 *Sets the mode in which databases are opened automatically.
 *
 *@param mode The mode for opening databases, for example:<br>
 *     <code>DISABLE_AUTO_OPEN</code><br>
 *     <code>OPEN_UPDATE</code><br>
 *     <code>OPEN_READONLY</code><br>
 *@see com.zenvenix.ObjectStore#getAutoOpenMode()
 */
public static void
setAutoOpenMode(int mode)
{
    ObjectManager.setAutoOpenMode(mode);
}

//
// Fetch and Dirty
//


/**
 * <em>Basic fetch method.</em> Fetches a persistent object or array.
 * Other objects are ignored.
 *
 * @param  object Any object.
 *@see com.zenvenix.ObjectStore#dirty(Object)
 *
 */
public static void
fetch(Object object)
{
    // Objects that are neither persistence-capable nor arrays fall through silently, so
    // fetch(Object) never throws for them.
    if (object instanceof IPersistent)
    {
	// The cast makes the call go to the overload that tests the read barrier instead of recursing.
	fetch((IPersistent) object);
    }
    else if (Utilities.isArray(object))
    {
	ObjectManager.fetch(object);
    }
} // ObjectStore.fetch(Object)


/**
 * <em>Basic fetch method for persistence-capable objects.</em>
 * The object is fetched only if its read barrier is set.
 *
 * @param  persistent Any persistence-capable Object.
 *@see com.zenvenix.ObjectStore#dirty(Object)
 */
public static void
fetch(IPersistent persistent)
{
    // A negative state means the read barrier is set; any state of zero or more is taken as
    // already fetched and skipped.
    if (persistent.ODIgetState() < 0)
    {
	ObjectManager.fetch(persistent);
    }
} // ObjectStore.fetch(IPersistent)


/**
 * <em>Basic fetch method for arrays of Objects.</em>
 *
 * @param  objects Any array of Objects.
 *@see com.zenvenix.ObjectStore#dirty(Object[])
 */
public static void
fetch(Object[] objects)
{
    // Only an array whose first element still has the default value
    // is handed on to be fetched.
    if (objects.length > 0 && objects[0] == null)
    {
	// An empty array is never handed on, and neither is one whose first element is non-null.
	ObjectManager.fetch(objects);
    }
} // ObjectStore.fetch(Object[])


/**
 * <em>Basic fetch method for arrays of byte.</em>
 *
 * @param  bytes Array of byte.
 */
public static void
fetch(byte[] bytes)
{
    // The same test as for Object arrays: only a non-empty array whose first element is zero is
    // handed on.
    if (bytes.length > 0 && bytes[0] == (byte) 0)
    {
	ObjectManager.fetch(bytes);
    }
} // ObjectStore.fetch(byte[])

/**
 * <em>Basic fetch method for arrays of char.</em>
 *
 * @param  chars Array of char.
 */
public static void
fetch(char[] chars)
{
    if (chars.length > 0 && chars[0] == (char) 0)
    {
	ObjectManager.fetch(chars);
    }
} // ObjectStore.fetch(char[])

/**
 * <em>Basic fetch method for arrays of short.</em>
 *
 * @param  shorts Array of short.
 */
public static void
fetch(short[] shorts)
{
    if (shorts.length > 0 && shorts[0] == (short) 0)
    {
	ObjectManager.fetch(shorts);
    }
} // ObjectStore.fetch(short[])

/**
 * <em>Basic fetch method for arrays of int.</em>
 *
 * @param  ints Array of int.
 */
public static void
fetch(int[] ints)
{
    if (ints.length > 0 && ints[0] == 0)
    {
	ObjectManager.fetch(ints);
    }
} // ObjectStore.fetch(int[])


/**
 * <em>Basic fetch method for arrays of long.</em>
 *
 * @param  longs Array of longs.
 */
public static void
fetch(long[] longs)
{
    if (longs.length > 0 && longs[0] == (long) 0)
    {
	ObjectManager.fetch(longs);
    }
} // ObjectStore.fetch(long[])

/**
 * <em>Basic fetch method for arrays of boolean.</em>
 *
 * @param  booleans Array of boolean.
 */
public static void
fetch(boolean[] booleans)
{
    if (booleans.length > 0 && booleans[0] == false)
    {
	ObjectManager.fetch(booleans);
    }
} // ObjectStore.fetch(boolean[])


/**
 * <em>Basic fetch method for arrays of float.</em>
 *
 * @param  floats Array of float.
 */
public static void
fetch(float[] floats)
{
    if (floats.length > 0 && floats[0] == (float) 0.0)
    {
	ObjectManager.fetch(floats);
    }
} // ObjectStore.fetch(float[])

/**
 * <em>Basic fetch method for arrays of double.</em>
 *
 * @param  doubles Array of double.
 */
public static void
fetch(double[] doubles)
{
    if (doubles.length > 0 && doubles[0] == 0.0)
    {
	ObjectManager.fetch(doubles);
    }
} // ObjectStore.fetch(double[])


/**
 * Strings are never fetched; this overload keeps fetch(Object) from being picked for them.
 */
public static void
fetch(String string)
{
    // No-op
} // ObjectStore.fetch(String)

/**
 * <em>Fetch method for complex objects.</em> Fetches the objects reachable
 * from the object you pass in.
 *
 * @param root Any persistent or non-persistent object.
 *@see com.zenvenix.ObjectStore#fetch(Object)
 */
public static void
deepFetch(Object root)
{
    // Unlike fetch(Object), no read-barrier or first-element test is made here; every root is
    // handed on.
    ObjectManager.deepFetch(root);
} // ObjectStore.deepFetch(Object)

/**
 * No-op.
 */
public static void
deepFetch(String string)
{
    // Strings carry no references to follow, so a deep fetch on one does nothing.
    ;
} // ObjectStore.deepFetch(String)

/**
 * <em>Basic dirty method.</em> Marks a persistent object or array as dirty.
 * Throws an <code>ObjectException</code> for immutable wrapper objects;
 * other objects are ignored.
 *
 * @param  object Any object.
 *@see com.zenvenix.ObjectStore#fetch(Object)
 */
public static void
dirty(Object object)
{
    // The order matters: an IPersistent that is also some other type is always handled by the
    // barrier test first.
    if (object instanceof IPersistent)
    {
	dirty((IPersistent) object);
    }
    else if (Utilities.isArray(object))
    {
	ObjectManager.dirty(object);
    }
    else if (object instanceof Boolean
        || object instanceof Byte
        || object instanceof Short
        || object instanceof Character
        || object instanceof Integer
        || object instanceof Long
        || object instanceof Float
        || object instanceof Double
        )
    {
	// Immutable wrapper objects can not be modified.
	throw new ObjectException(
	    "Attempt to call dirty() on an immutable object.");
    }
} // ObjectStore.dirty(Object)


/**
 * <em>Basic dirty method for persistence-capable objects.</em>
 * The object is dirtied only if its write barrier is set.
 *
 * @param  persistent Any persistence-capable Object.
 */
public static void
dirty(
    IPersistent		 persistent
)
{
    // bit 2 is the write barrier
    if ((persistent.ODIgetState() & 2) != 0)
    {
        // With bit 2 clear the call returns without effect, so dirtying an object that is already
        // writable is cheap.
        ObjectManager.dirty(persistent);
    } // if
} // ObjectStore.dirty(IPersistent)


/**
 * <em>Basic dirty method for arrays of Objects.</em>
 *
 * @param  objects Any array of Objects.
 *@see com.zenvenix.ObjectStore#fetch(Object[])
 */
public static void
dirty(Object[] objects)
{
    // Unlike fetch(Object[]), this passes the array on with no test of its contents or length.
    ObjectManager.dirty(objects);
} // ObjectStore.dirty(Object[])

public static void
dirty(String string)
{
    // Strings are always rejected here, while other immutable values only throw when passed as
    // Object.
    throw new ObjectException(
	"Attempt to call dirty() on a String, which cannot be modified.");
} // ObjectStore.dirty(String)


/**
 *Destroys the specified object. If the object implements
 *<code>IPersistentHooks</code>, its <code>preDestroyPersistent()</code>
 *method is called first.
 *
 *@see com.zenvenix.ObjectStore#destroy(com.zenvenix.IPersistent)
 */
public static void
destroy(Object object)
{
    // The hook runs before the object is destroyed, so it can still read the object's state; an
    // exception from it stops the destroy.
    if (object instanceof IPersistentHooks)
    {
	((IPersistentHooks) object).preDestroyPersistent();
    }

    ObjectManager.destroy(object);
}


/**
 *Destroys the specified object. If the object implements
 *<code>IPersistentHooks</code>, its <code>preDestroyPersistent()</code>
 *method is called first.
 *
 *@see com.zenvenix.ObjectStore#destroy(Object)
 */
public static void
destroy(IPersistent persistent)
{
    // The null check keeps a null argument from reaching the hook; it is still passed on to be
    // destroyed.
    if (persistent != null && persistent instanceof IPersistentHooks)
    {
	((IPersistentHooks) persistent).preDestroyPersistent();
    }

    ObjectManager.destroy(persistent);
}

//
// Migrate
//

/**
 * Moves an object to the specified placement.
 *
 * @param object  The object to migrate.
 * @param newPlacement The new placement for the object.
 */
public static void
migrate(Object object, Placement newPlacement)
{
    if (object == null)
    {
        // Both arguments are checked before any migration starts, so a null never reaches the
        // object manager.
        Utilities.throwNullArgumentException("ObjectStore", "migrate", "object");
    }
    if (newPlacement == null)
    {
        Utilities.throwNullArgumentException("ObjectStore", "migrate", "placement");
    }
    ObjectManager.migrate(object, newPlacement);
} // ObjectStore.migrate(Object, Placement)

/** Same as <code>migrate(Object, Placement)</code>; the flag is ignored. */
public static void
migrate(Object object, Placement newPlacement, boolean object_mutable)
{
    // The third argument is dropped; both overloads behave the same.
    migrate(object,newPlacement);
} // ObjectStore.migrate(Object, Placement, boolean)

//
// Non-core methods
//

/**
 * Returns true if the argument object is persistent.
 * @param object Any object.
 */
public static boolean
isPersistent(Object object)
{
    return ObjectManager.isPersistent(object);
} // ObjectStore.isPersistent(Object)

/**
 * Returns true if the argument object is persistent.
 * @param persistent Any persistence-capable Object.
 */
public static boolean
isPersistent(IPersistent persistent)
{
    return ObjectManager.isPersistent(persistent);
} // ObjectStore.isPersistent(IPersistent)

/**
 * Returns true if the argument is a persistent array.
 * @param objects Any array of Objects.
 */
public static boolean
isPersistent(Object[] objects)
{
    return ObjectManager.isPersistent(objects);
} // ObjectStore.isPersistent(Object[])

//
// Cache manipulation
//

/**
 * Evicts a persistent object from the cache, leaving it hollow.
 * A null argument is ignored.
 *
 * @param  object Any object.
 */
public static void
evict(Object object)
{
    // Null is ignored here as in the other evict overloads; no exception is raised.
    if (object == null) return;

    // Without a state the object is left hollow, the same as passing RETAIN_HOLLOW to
    // evict(Object, int).
    ObjectManager.evict(object, RETAIN_HOLLOW);
} // ObjectStore.evict(Object)


public static void
evict(IPersistent persistent)
{
    if (persistent == null) return;
    ObjectManager.evict(persistent, RETAIN_HOLLOW);
} // ObjectStore.evict(IPersistent)


public static void
evict(String string)
{
    if (string == null) return;

    ObjectManager.evict(string, RETAIN_HOLLOW);
} // ObjectStore.evict(String)


/**
 * Evicts a persistent object from the cache into the given state.
 * A null argument is ignored.
 *
 * @param  object Any object.
 */
public static void
evict(Object object, int newState)
{
    if (object == null) return;

    ObjectManager.evict(object, newState);
} // ObjectStore.evict(Object, int)


public static void
evict(IPersistent persistent, int newState)
{
    if (persistent == null) return;
    ObjectManager.evict(persistent, newState);
} // ObjectStore.evict(IPersistent, int)

public static void
evictAll(int newState)
{
    ObjectManager.evictAll(newState);
} // ObjectStore.evictAll(int)

/**
 * Clears the cache and then evicts the object, leaving it stale.
 * A null argument is ignored.
 * @param  object Any object.
 */
public static void
evictAndForget(Object object)
{
    if (object == null) return;
    // The whole cache is cleared before this one object is evicted, so every cached object is
    // affected, not only the argument.
    clearCache();
    // The object is left stale rather than hollow, unlike the one-argument evict.
    ObjectManager.evict(object, RETAIN_STALE);
} // ObjectStore.evictAndForget(Object)


/**
 * Returns an iterator over the objects in the ObjectStore cache.
 */
public static Iterator
getCachedObjects()
{
    return ObjectManager.getCachedObjects();
} // ObjectStore.getCachedObjects()

/**
 * Decaches the specified persistent object from the ObjectStore cache.
 * A null argument is ignored.
 *
 * @param  object  An ObjectStore persistent instance
 */
public static void
decache(Object object)
{
    if (object == null) return;

    ObjectManager.decache(object);
} // ObjectStore.decache(Object)


/**
 * Clears the cache.
*/
public static void
clearCache()
{
    ObjectManager.clearCache();
}

public static void
clearCache(int wantedSize)
{
    ObjectManager.clearCache(wantedSize);
}

public static int
getCachedObjectTxnAge(Object object)
{
    return ObjectManager.getCachedObjectTxnAge(object);
}

//
// State
//

/**
 * Returns true if the specified object is stale.
 */
public final static boolean
isStale(Object object)
{
    return ObjectManager.isStale(object);
} // ObjectStore.isStale(Object)

/**
 * Returns true if the specified object has been destroyed.
 *
 *@param object ObjectStore persistent instance or transient object whose
 * state is being checked.
 * @see com.zenvenix.ObjectStore#isStale(Object)
 */
public static final boolean
isDestroyed(Object object)
{
    return ObjectManager.isDestroyed(object);
} // ObjectStore.isDestroyed(Object)

/**
 * Acquires a lock of a certain type for the specified object.
 *
 * @param  object    A persistent object or array.
 * @param  lockMode    The lock mode to use.
 * @param  timeOut   The timeout in milliseconds.
 */
public static void
acquireLock(
    Object                object,
    int                   lockMode,
    int                   timeOut
)
{
    ObjectManager.acquireLock(object, lockMode, timeOut);
} // ObjectStore.acquireLock(Object)


/**
 * Replaces the identity of an ObjectStore-persistent object.
 * The first argument is the current persistent object; the second argument
 * is installed as its new identity.
 *
 * @param  objectFrom  Any ObjectStore-persistent instance that will be
 * replaced.
 * @param  objectTo Any Object that is installed as a new identity.
 * @see com.zenvenix.ObjectStore#_classBecome(Hashtable)
 */
public static void
_instanceBecome(Object objectFrom, Object objectTo)
{
    ObjectManager.instanceBecome(objectFrom, objectTo);
} // ObjectStore._instanceBecome(Object, Object)


/**
 * Replaces classes in the database as given by the mapping.
 *
 * @param  replacements	 Mapping of class names to class names.
 * @see com.zenvenix.ObjectStore#_instanceBecome(Object, Object)
 */
public static void
_classBecome(Hashtable replacements)
{
    ObjectManager.classBecome(replacements);
} // ObjectStore._classBecome(Hashtable)


/**
 * Renames a class in the database.
 *
 * @param  currentClassName  Name of the class to be renamed.
 * @param  newClassName The new name of the class.
 * @see com.zenvenix.ObjectStore#_instanceBecome(Object, Object)
 * @see com.zenvenix.ObjectStore#_classBecome(Hashtable)
 */
public static void
_renameClass(
    String		  currentClassName,
    String		  newClassName)
{
    ObjectManager.renameClass(currentClassName, newClassName);
} // ObjectStore._renameClass(String, String)

/**
 * Deletes the class specified by name.
 *
 * @param  className  Name of the class to delete.
 * @see com.zenvenix.ObjectStore#_instanceBecome(Object, Object)
 * @see com.zenvenix.ObjectStore#_classBecome(Hashtable)
 */
public static void
_deleteClass(String className)
{
    ObjectManager.deleteClass(className);
} // ObjectStore._deleteClass(String)

/**
 * Sets the placement object to be used for serialization.
 *
 * @param placement Placement
 * @see com.zenvenix.ObjectStore#getPlacementForSerialization()
 */
public static void
setPlacementForSerialization(Placement placement)
{
    ObjectManager.setPlacementForSerialization(placement);
} // ObjectStore.setPlacementForSerialization(Placement)

/**
 *Gets the placement object that is used for serialization.
 *
 * @return The placement object used for serialization.
 * @see com.zenvenix.ObjectStore#setPlacementForSerialization(Placement)
 */
public static Placement
getPlacementForSerialization()
{
    // The getter always passes false to the object manager.
    return ObjectManager.getPlacementForSerialization(false);
} // ObjectStore.getPlacementForSerialization()


/**
 * Sets the lock timeout (in milliseconds).
 *
 * @param timeInMilli The lock timeout <em>in milliseconds</em>.
 *
 */
public static void
setLockTimeout(int timeInMilli)
{
    ObjectManager.setLockTimeout(timeInMilli);
}

/**
 * Gets the lock timeout (in milliseconds).
 *
 * @return The lock timeout <em>in milliseconds</em>.
 * @see com.zenvenix.ObjectStore#setLockTimeout
 */
public static int
getLockTimeout()
{
    return ObjectManager.getLockTimeout();
} // ObjectStore.getLockTimeout()


/**
 * Only static members are used, so no instance is ever created.
 */
private ObjectStore() {}

/*
 * Variables for internal use
 */
private static boolean lazyWriteLocking = false;

} // com.zenvenix.ObjectStore

/*
 * Keeps key/value pairs in a separately chained hash table whose array, entry count, reorg
 * threshold and optional alternate dictionary are persisted through GenericObject fields 1 to 4.
 * While the array is unallocated, nTableEntries holds the negated slot count and reorgThreshold
 * holds that slot count times the load factor, so the load factor can still be derived; the first
 * put allocates the array. Most public operations fetch this object, forward to altRep when it is
 * set, and dirty the table, array or entry before changing it. Lookups that hit an unreadable
 * entry keep the first ObjectNotFoundException and raise it as ReferencedObjectNotFoundException
 * only when no entry matches. Java serialization writes a header and then the pairs, and reading
 * replays each pair through put.
 */
package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.Primes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Persistent hash table dictionary. The table of entries may be allocated
 * lazily, and all operations are delegated to an alternate representation
 * when one is set.
 */

public class OSHashtable extends OSDictionary implements Cloneable, Serializable, IPersistentHooks, IPersistentCacheHooks {

   static final long serialVersionUID = -4154870047818990379L;

   // name spaces
   static final int KEYS		=	0;
   /**
    * KEYS, VALUES and ENTRIES select whether iterators and views yield keys, values or entries.
    */
   static final int VALUES	=	1;
   static final int ENTRIES	=	2;

   // persistent fields
   OSHashtableEntry	table [];
   /**
    * Number of stored entries, or, while table is null, the negated slot count the lazy array will
    * get, so a negative value marks an unallocated table.
    */
   private int		nTableEntries;
   /**
    * Entry count at which put grows the table; it is the slot count times the load factor,
    * truncated, e.g. 7 slots at load factor 10 give 70.
    */
   private	int		reorgThreshold;
   /**
    * When non-null, most operations are forwarded to this dictionary instead of using the table.
    */
   private OSDictionary	altRep;

   // The loadFactor defines the frequency of reorgs relative to the number of
   // entries.

   private static final float loadFactorDefault = 10.0f;
   /**
    * Read by OSHashtable(int) and so by OSHashtable(); being static, a change affects every later
    * construction through them.
    */
   private static		 boolean lazyAllocationDefault = false;

   // class info

   static final private ClassInfo OSHI = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSHashtable"));

   // cross-session lifecycle routines

   public void initializeContents(GenericObject go) {
		// Field indexes 1 to 4 must match the ones written in flushContents.
		table = (OSHashtableEntry []) go.getArrayField(1, OSHI);
		nTableEntries = go.getIntField(2, OSHI);
		reorgThreshold = go.getIntField(3, OSHI);
		altRep = (OSDictionary) go.getClassField(4, OSHI);
		super.initializeContents(go);

		if(table != null) ObjectStore.fetch(table);					// need this to ensure that fetch of elements works okay
	}

   int getTick() {
   	return(-1);
   }

   public void flushContents(GenericObject go) {
 		go.setArrayField(1, table, OSHI);
		go.setIntField(2, nTableEntries, OSHI);
		go.setIntField(3, reorgThreshold, OSHI);
		go.setClassField(4, altRep, OSHI);
		super.flushContents(go);
	}

   public void clearContents() {
		table = null;
		nTableEntries = 0;
		reorgThreshold = 0;
		altRep = null;
		super.clearContents();
	}

   public synchronized void destroy() {
   	ObjectStore.destroy(this);
	}

	/**
	 * Destroys every chain and then the array itself, so no entry outlives the table; it returns
	 * early when ref is null or the array was never allocated.
	 */
	public void preDestroyPersistent() {
		if(ref == null) return;
		fetch();												// bring the entire OSHashTable into cache
		if(table == null) return;								// OSHashtable is lazy, nothing more to do
		for(int i=0; i<table.length; i++) {
			if(table[i] != null) table[i].destroyChain();		// destroy all entries of the chain
		}
		ObjectStore.destroy(table);								// destroy the table array itself
	}

   public void preFlushContents() {}
   public void preClearContents() {}
   public void postInitializeContents() {}

   public void preFlushContentsToCache() {}

   public void postInitializeContentsFromCache() {
		if(table != null) ObjectStore.fetch(table);					// need this to ensure that fetch of elements works okay
   }

   /**
    * Divides the threshold by the slot count, using the negated nTableEntries while lazy; e.g.
    * threshold 70 over 7 slots gives 10.0.
    */
   private float loadFactor() {
		int nSlots = table == null ? -nTableEntries : table.length;
		return (float)reorgThreshold/(float)nSlots;
	}

	/**
	 * Slot count is capacity divided by load factor, passed through Primes.nextPrime, but at least
	 * 11 for load factors below 1 and at least 5 otherwise; e.g. capacity 50 at load factor 10
	 * gives 50/10 = 5, so max(5, nextPrime(5)).
	 */
	private static int recommendedSlots(int capacity, float loadFactor) {
		int slots = (int)(capacity/loadFactor);
		int minSlots = loadFactor < 1.0 ? 11 : 5;
		return Math.max(minSlots, Primes.nextPrime(slots));
	}

 	/**
 	 * Sizes for 1.5 times the current entries at the unchanged load factor, e.g. 70 entries give
 	 * capacity 105 and 105/10 = 10 slots before prime rounding.
 	 */
 	private void grow() {
		float saveLoadFactor = loadFactor();
		reorg(recommendedSlots((nTableEntries*3)/2, saveLoadFactor), false, saveLoadFactor);	// over allocate to prevent repeated growth
	}

	/**
	 * Moves every entry into a fresh array of newLength slots, pushing each onto the head of its
	 * new bucket, so chain order can reverse; with rehash set each entry recomputes its hash
	 * first. Masking with 0x7fffffff clears the sign bit so the modulo index is never negative.
	 * The old array is destroyed only after all entries have moved.
	 */
	private void reorg(int newLength, boolean rehash, float loadFactor) {
		dirty();										// mark OSHashtable modified
		// Setting the threshold from the new length keeps the caller's load factor across the
		// resize.
		reorgThreshold = (int)(newLength*loadFactor);
		OSHashtableEntry newTable[] = new OSHashtableEntry[newLength];

		if(table != null) {
			for(int idx=0; idx<table.length; idx++) {
				OSHashtableEntry entry = table[idx];
				while(entry != null) {
					OSHashtableEntry nextEntry = entry.getNext();	// *** must do here as entry's next will be clobbered ***
					if(rehash) entry.rehash();
					int hashIndex = (entry.hash & 0x7fffffff) % newTable.length;
					entry.setNext(newTable[hashIndex]);
					newTable[hashIndex] = entry;
					entry = nextEntry;
				}
			}
			ObjectStore.destroy(table);						// now that all the entries are copied, destroy old table
		}
		table = newTable;
	}

	/**
	 * loadFactor() is evaluated while table is still null, so it reads the lazy slot count;
	 * nTableEntries is reset afterwards because until now it held that negated slot count rather
	 * than a count of entries.
	 */
	private void allocateLazyTable() {
		reorg(-nTableEntries, false, loadFactor());
		nTableEntries = 0;
	}

	/**
	 * Walks one bucket chain and needs a non-null table. Returns the matching entry or null; if
	 * nothing matches but some entry could not be read, the first such failure is raised instead
	 * of returning null.
	 */
	private OSHashtableEntry findEntry(Object key) {
		int hash = key.hashCode();
		int hashIndex = (hash & 0x7fffffff) % table.length;
		OSHashtableEntry entry = table[hashIndex];
		ObjectNotFoundException oe = null;
		while(entry != null) {
			try {
				if(matchEntry(entry, key, hash)) break;		// *** exit is on matching entry ***
			} catch(ObjectNotFoundException oee) {
				if(oe == null) oe = oee;					// save to throw later, if no other entry found
			}
			entry = entry.next;
		}
		if(entry == null && oe != null) {
			throwReferencedObjectNotFoundException(oe, true);
		}
		return(entry);
	}

	/**
	 * An entry matches when its stored hash equals the key's hash and the key equals the stored
	 * key; comparing hashes first skips equals for most non-matching entries.
	 */
	private boolean matchEntry(OSHashtableEntry entry, Object key, int hash) {
		if(ref != null) ObjectStore.fetch(entry);			// fetching or comparing can throw ObjectNotFoundException
		if(entry.hash == hash && key.equals(entry.key)) return(true);
		return(false);
	}

	private static void checkNull(Object object, String argName, String method) {
		// Null keys and values are rejected with a message naming the argument and the method.
		if(object == null) throw new NullPointerException("The " + argName + " argument to OSHashtable." + method + " is null.");
	}

   // api

   public OSHashtable(ClassInfo classInfo) {}

   public OSHashtable(int capacity) {
   	this(capacity, lazyAllocationDefault, loadFactorDefault);
   }

   public OSHashtable(int capacity, boolean lazyAllocation) {
   	this(capacity, lazyAllocation, loadFactorDefault);
   }

   /**
    * Rejects a non-positive capacity or load factor. With lazyAllocation only the slot count is
    * recorded, encoded as a negative nTableEntries, and the first put builds the array; otherwise
    * reorg builds it now.
    */
   public OSHashtable(int capacity, boolean lazyAllocation, float loadFactor) {
		if(capacity <= 0) throw new IllegalArgumentException("OSHashtable initialCapacity");
		if(loadFactor <= 0.0) throw new IllegalArgumentException("OSHashtable loadFactor");
   		int size = recommendedSlots(capacity, loadFactor);
		if(lazyAllocation) {
			nTableEntries = -size;						// don't allocate table until first modifying op
			reorgThreshold = (int)(size*loadFactor);	// note this gives meaningful loadFactor
	   	}
	   	else {
			reorg(size, false, loadFactor);   		// will allocate and initialize table
   		}
   }

   public OSHashtable() {
   	// Capacity 50 at the default load factor 10 asks for 50/10 = 5 slots before prime rounding.
   	this(50);
   }

   // accessors

   public int size() {
   	fetch();
   	// A negative count marks an unallocated lazy table, which holds no entries.
   	if(nTableEntries < 0) return(0);
   	if(altRep != null) return(altRep.size());
   	return(nTableEntries);
   }

   public boolean isEmpty() {
   	fetch();
   	if(altRep != null) return(altRep.isEmpty());
   	if(table == null) return(true);
   	return(nTableEntries == 0);
   }

   // iterators

   public synchronized IndexIterator keys() {
   	fetch();
   	if(altRep != null) return(altRep.keys());
   	// An unallocated table yields the shared empty iterator rather than a new one.
   	if(table == null) return(EmptyIterator.theEmptyIterator);
   	return(new OSHashtableIterator(this, KEYS));
   }

   public synchronized IndexIterator elements() {
   	fetch();
   	if(altRep != null) return(altRep.elements());
   	if(table == null) return(EmptyIterator.theEmptyIterator);
   	return(new OSHashtableIterator(this, VALUES));
   }

   // search operations

   public synchronized boolean contains(Object value) {
   	// Scans every chain comparing values with equals, so cost grows with the whole table, not one
   	// bucket; an unreadable entry is remembered and reported only if no value matches.
   	checkNull(value, "value", "contains");
   	fetch();
   	if(altRep != null) return(altRep.contains(value));
   	if(table == null) return(false);								// lazy OSHashtables start life out empty
		ObjectNotFoundException oe = null;
		for(int i=0; i<table.length; i++) {
			OSHashtableEntry entry = table[i];
			while(entry != null) {
				if(ref != null) ObjectStore.fetch(entry);			// equal comparison can throw ObjectNotFoundException
				try {
					if(entry.element.equals(value)) {
						return(true);
					}
				} catch(ObjectNotFoundException oee) {
					if(oe == null) oe = oee;						// save to throw later, if no other entry found
				}
				entry = entry.next;
			}
		}

		if(oe != null) throwReferencedObjectNotFoundException(oe, false);

		return(false);
   }

   public boolean containsKey(Object key) {
   	return(containsKey(key, false));
   }

   public synchronized boolean containsKey(Object key, boolean keepLastReference) {
   	checkNull(key, "key", "containsKey");
   	fetch();
   	if(altRep != null) return(altRep.containsKey(key));
   	if(table == null) return(false);								// lazy OSHashtables start life out empty
		OSHashtableEntry entry = findEntry(key);
		// The result is taken before the optional evict call, which receives the entry, or null
		// when none was found.
		boolean found = entry != null;
		if(keepLastReference) ObjectStore.evict(entry, 2);
   	return(found);
   }

   public Object get(Object key) {
   	return(get(key, false));
   }

   public synchronized Object get(Object key, boolean keepLastReference) {
   	checkNull(key, "key", "get");
   	fetch();
   	if(altRep != null) return(altRep.get(key));
   	if(table == null) return(null);									// lazy OSHashtables start life out empty
   	// findEntry may throw ReferencedObjectNotFoundException when no key matches and some entry in
   	// the bucket was unreadable.
   	OSHashtableEntry entry = findEntry(key);
   	if(entry == null) return(null);
   	Object value = entry.element;
   	if(keepLastReference) ObjectStore.evict(entry, 2);
   	return(value);
   }

   public Object getKey(Object key) {
   	return(getKey(key, false));
   }

   public synchronized Object getKey(Object key, boolean keepLastReference) {
   	checkNull(key, "key", "getKey");
   	fetch();
   	if(altRep != null) return(altRep.getKey(key));
   	if(table == null) return(null);									// lazy OSHashtables start life out empty
   	OSHashtableEntry entry = findEntry(key);
   	if(entry == null) return(null);
   	// Returns the stored key object, which can be a different instance that only equals the
   	// argument.
   	Object keyValue = entry.key;
   	if(keepLastReference) ObjectStore.evict(entry, 2);
   	return(keyValue);
   }

   // modifiers

   public synchronized Object put(Object key, Object value) {
   	checkNull(key, "key", "put");
   	checkNull(value, "value", "put");
   	fetch();
   	if(altRep != null) return(altRep.put(key, value));
   	if(table == null) allocateLazyTable();
   	// The hash is computed once and reused for matching, for the new entry, and for the index
   	// after a grow.
   	int hashCode = key.hashCode();
   	int hashIndex = (hashCode & 0x7fffffff) % table.length;
		OSHashtableEntry entry = table[hashIndex];
		Object oldValue = null;
		ObjectNotFoundException oe = null;
		// An existing key has its element replaced and the old value returned, leaving the count
		// unchanged.
		while(entry != null) {
			boolean found = false;
			try {
				found = matchEntry(entry, key, hashCode);
			} catch(ObjectNotFoundException oee) {
				if(oe == null) oe = oee;							// save to throw later, if no other entry found
			}
			if(found) {
				if(ref != null) ObjectStore.dirty(entry);			// dirty must be before change
				oldValue = entry.element;							// must come before set
				entry.element = value;
				return(oldValue);
			}
			entry = entry.next;
		}
		// Only reached when no key matched, so a saved failure is raised here instead of adding a
		// new entry.
		if(oe != null) throwReferencedObjectNotFoundException(oe, true);
		// The check runs before the increment, so with threshold 70 adding the 71st distinct key
		// triggers the grow.
		if(nTableEntries >= reorgThreshold) {						// grow and compute new index in prep for adding entry
			grow();
			hashIndex = (hashCode & 0x7fffffff) % table.length;
		}
   	dirty();
   	++nTableEntries;
   	entry = new OSHashtableEntry(key, value, hashCode);
		OSHashtableEntry chain = table[hashIndex];					// link in right after the chain head
		// Inserting behind a non-null head changes only that head's next link, so the array needs
		// no dirty call; an empty bucket instead needs the array dirtied.
		if(chain != null) {
			if(ref != null) ObjectStore.dirty(chain);			   	// will be setting its next link
			entry.next = chain.next;
			chain.next = entry;
		}
		else {
			if(ref != null) ObjectStore.dirty(table);
			entry.next = null;
			table[hashIndex] = entry;
		}
		return(null);
	}

   public synchronized Object remove(Object key) {
   	checkNull(key, "key", "remove");
   	fetch();
   	if(altRep != null) return(altRep.remove(key));
   	if(table == null) return(null);									// lazy OSHashtables start life out empty
		int hashCode = key.hashCode();
		int hashIndex = (hashCode & 0x7fffffff) % table.length;
		OSHashtableEntry lastEntry = null;
		ObjectNotFoundException oe = null;
		// lastEntry trails one step behind so the match can be unlinked from either the bucket
		// head or its predecessor.
		for(OSHashtableEntry entry = table[hashIndex]; entry != null; entry = entry.getNext()) {
			boolean found = false;
			try {
				found = matchEntry(entry, key, hashCode);
			} catch(ObjectNotFoundException oee) {
				if(oe == null) oe = oee;							// save to throw later, if no other entry found
			}
			if(found) {
				Object value = entry.element;
				if(lastEntry == null) {
					if(ref != null) ObjectStore.dirty(table);	// array must be written
					table[hashIndex] = entry.next;
				}
				else {
					if(ref != null) ObjectStore.dirty(lastEntry);// removing an entry will modify lastEntry's next field
					lastEntry.next = entry.next;
				}
				ObjectStore.destroy(entry);						// marks entry destroyed
				dirty();											// mark OSHashtable as modified - nTableEntries decrement is the change in this case
				--nTableEntries;
				return(value);
			}
			lastEntry = entry;
		}
		// As in put, a saved failure is raised only when no entry matched.
		if(oe != null) throwReferencedObjectNotFoundException(oe, true);
		return(null);
   }

   public synchronized boolean removeValue(Object value) {
   	checkNull(value, "value", "removeValue");
   	fetch();
   	if(altRep != null) return(altRep.removeValue(value));
   	if(table == null) return(false);								// lazy OSHashtables start life out empty
		ObjectNotFoundException oe = null;
		// Removes only the first entry whose value equals the argument, scanning buckets in index
		// order and chains from their head.
		for(int i=0; i<table.length; i++) {
			OSHashtableEntry lastEntry = null;
			OSHashtableEntry entry = table[i];
			while(entry != null) {
				if(ref != null) ObjectStore.fetch(entry);
				try {
					if(entry.element.equals(value)) {
						Object oldValue = entry.element;
						if(lastEntry == null) {
							if(ref != null) ObjectStore.dirty(table);
							table[i] = entry.next;
						}
						else {
							if(ref != null) ObjectStore.dirty(lastEntry);
							lastEntry.next = entry.next;
						}
						ObjectStore.destroy(entry);
						dirty();
						--nTableEntries;
						return(true);
					}
				} catch(ObjectNotFoundException oee) {
					if(oe == null) oe = oee;						// save to throw later, if no other entry found
				}
				lastEntry = entry;
				entry = entry.next;
			}
		}
		if(oe != null) throwReferencedObjectNotFoundException(oe, false);
		return(false);
	}

   public synchronized void clear() {
   	// dirty() runs before the altRep check, so this object is marked modified even when only
   	// altRep is cleared.
   	dirty();
   	if(altRep != null) {altRep.clear(); return;}
   	// A lazy table returns here, keeping its encoded slot count because nTableEntries is not
   	// reset.
   	if(table == null) return;
   	if(ref != null) ObjectStore.dirty(table);
   	// The array keeps its length; each chain is destroyed and its slot emptied.
   	for(int i=0; i<table.length; i++) {
			if(table[i] != null) table[i].destroyChain();
	   	table[i] = null;
   	}
   	nTableEntries = 0;
   }

	/**
	 * Drops every entry whose key or element is null or can no longer be fetched, decrementing the
	 * count for each.
	 */
	public synchronized void clearDestroyed() {
  		fetch();
  		if(table == null) return;
		for(int i=0; i<table.length; i++) {
			Object entryKey = null;
			OSHashtableEntry lastEntry = null;
			OSHashtableEntry entry = table[i];
			while(entry != null) {
				if(ref != null) ObjectStore.fetch(entry);
				// The next link is read before the entry may be destroyed.
				OSHashtableEntry nextEntry = entry.next;
				if(objectIsDestroyed(entry.key) || objectIsDestroyed(entry.element)) {
   					if(lastEntry == null) {
						if(ref != null) ObjectStore.dirty(table);
   						table[i] = nextEntry;
   					}
   					else {
   						lastEntry.setNext(nextEntry);
   					}
   					ObjectStore.destroy(entry);
					dirty();
					--nTableEntries;
   				}
				else {
					// lastEntry advances only past kept entries, so consecutive removals relink to
					// the last surviving entry.
					lastEntry = entry;
				}
				entry = nextEntry;
			}
		}
 	}

	/**
	 * Rebuilds at the same length and load factor with each entry's hash recomputed; does nothing
	 * while the table is lazy.
	 */
	public synchronized void rehash() {
		fetch();
		if(table != null) reorg(table.length, true, loadFactor());
	}

	/**
	 * Sizes for the larger of the requested capacity and the current size. A lazy table only
	 * records the new slot count; an allocated one is rebuilt only when the new length is below
	 * two thirds or above three halves of the current one, e.g. for 11 slots only lengths under 7
	 * or over 16 cause a reorg.
	 */
	public synchronized void resize(int newCapicity) {
   		if(newCapicity < 0) throw new IllegalArgumentException("negative newCapicity");
   		fetch();
     	int newLength = recommendedSlots(Math.max(newCapicity, size()), loadFactor());
		if(table == null) {
			nTableEntries = -newLength;
		}
		else {
			if(newLength < table.length*2/3 || newLength > table.length*3/2)
				reorg(newLength, false, loadFactor());
		}
	}

	/**
	 * A lazy table only recomputes its threshold from the recorded slot count; an allocated one is
	 * rebuilt at its current length only when the truncated threshold would change.
	 */
	public synchronized void setLoadFactor(float newLoadFactor) {
   		if(newLoadFactor <= 0.0f) throw new IllegalArgumentException("loadFactor <= 0");
   		fetch();
   		if(table == null) {
	   		reorgThreshold = (int)(-nTableEntries*newLoadFactor);
   		}
   		else {
			if(reorgThreshold != (int)(table.length*newLoadFactor)) {
		    		reorg(table.length, false, newLoadFactor);
   			}
   		}
   	}

	// standard ojbect api

	public synchronized Object clone() {
		fetch();
		try {
	    	OSHashtable h = (OSHashtable)super.clone();
	    	if(altRep != null) {									// if are dispatching to another dict, must clone it as well
	    		h.altRep = (OSDictionary)altRep.clone();
	    		return(h);
	    	}
	     	// The clone gets its own array holding clones of each chain head.
	     	if(table != null) {
		    	h.table = new OSHashtableEntry[table.length];
		    	for(int i=0; i<table.length; i++) {
		    		if(table[i] != null) {
			    		h.table[i] = (OSHashtableEntry)table[i].clone();
		    		}
		    	}
	     	}
			return(h);
		} catch(CloneNotSupportedException e) {
	   		throw new FatalInternalException("Attempt to clone OSHashtable failed");
		}
   }

   // PrintString

   public synchronized String toString() {
   	fetch();
   	if(altRep != null) return(altRep.toString());
		Iterator iter = keys();
		StringBuffer b = new StringBuffer();
		b.append("[");
		while(iter.hasNext()) {
			Object key = iter.next();
			ObjectStore.fetch(key);
			Object val = get(key);
			ObjectStore.fetch(val);
			b.append("[");
			b.append(key.toString());
			b.append(",");
			// A value that is this table prints as this, which stops endless recursion through
			// toString.
			if(val == this) b.append("this");
			else b.append(val.toString());
			b.append("]");
		}
		b.append("]");
		return(b.toString());
	}

	/**
	 * A null reference, or one whose fetch throws ObjectNotFoundException, counts as destroyed.
	 */
	private boolean objectIsDestroyed(Object obj) {
		try {
			if(obj!= null) ObjectStore.fetch(obj);
			return(obj == null);
		} catch(ObjectNotFoundException oe) {
			return(true);
		}
	}

	/**
	 * Always throws; the original failure's stack trace is printed into the message text so it
	 * survives the rethrow, and keyNotElement only picks the word key or value.
	 */
	private static void throwReferencedObjectNotFoundException(ObjectNotFoundException oe, boolean keyNotElement) {
		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		PrintWriter stream = new PrintWriter(byteArrayOut);
		oe.printStackTrace(stream);
		stream.flush();
		String string = keyNotElement ? "key" : "value";
		throw new ReferencedObjectNotFoundException ("A " + string + " object referenced by this OSHashtable was was not found.  This object may have been destroyed by an earlier operation.  You can use the clearDestroyed() method to clear any entries from this OSHashtable which reference destroyed objects.\n" +
													 "Stack trace at point of original failure:\n" + 
													 "*****************************************\n" +
														byteArrayOut +
													 "*****************************************\n"
													);
	}

	/**
	 * Needs the whole structure in memory: it refuses to run while this object has a read barrier,
	 * and afterwards compares the pairs found with nTableEntries. It writes table length, count,
	 * threshold and altRep, then each key and element in bucket order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		if(Persistent.hasReadBarrier(this)) {
			throw new ObjectStoreException("OSHashtable.writeObject() invoked without a preceding call to ObjectStore.deepFetch()");
		}
		int entryCount = 0;
		int tableLength = table != null ? table.length : 0;
	    out.writeInt(tableLength);
	    out.writeInt(nTableEntries);
	    out.writeInt(reorgThreshold);
	    out.writeObject(altRep);
		// A lazy table writes only the header, whose negative count readObject uses to stay lazy.
		if(table == null) return;
		for(int i=0; i<table.length; i++) {
			OSHashtableEntry entry = table[i];
			while(entry != null) {
		    	out.writeObject(entry.key);
      	  		out.writeObject(entry.element);
		    	entry = entry.next;
		    	++entryCount;
			}
		}
		if(entryCount != nTableEntries) throw new ObjectStoreException("OSHashtable.writeObject() seems to have been invoked without a preceding call to ObjectStore.deepFetch(), since its cached element count (" + nTableEntries + ") != computed count (" + entryCount + ")");
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int tableLength = in.readInt();
 	    int entryCount = in.readInt();
		reorgThreshold = in.readInt();
		altRep = (OSDictionary)in.readObject();
	    // A non-negative count means the array existed: one of the written length is created and
	    // each pair is put back, rebuilding the count from zero; a negative count restores the
	    // lazy encoding with no array.
	    if(entryCount >= 0) {
			table = new OSHashtableEntry[tableLength];
    		nTableEntries = 0;
			for(int i=0; i<entryCount; i++) {
				put(in.readObject(), in.readObject());		// must play back exactly to match state of original Hashtable
			}
    	}
		else {
			nTableEntries = entryCount;
		}

	}

	// java.util Hashtable parity API

   public static void setLazyAllocationDefault(boolean state) {
   	lazyAllocationDefault = state;
	}

   public static boolean getLazyAllocationDefault() {
   	return(lazyAllocationDefault);
	}

   public boolean isLazy() {
   	return(table == null);
	}

	public boolean containsValue(Object value) {
		return(contains(value));
	}

	/**
	 * Each mapping goes through put, so a null key or value throws NullPointerException partway,
	 * leaving the earlier mappings added.
	 */
	public synchronized void putAll(Map mappings) {
		Iterator iter = mappings.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	// java.util Collection parity

	public synchronized Set keySet() {
		if(altRep != null) return(altRep.keySet());
		return(new OSHashtableSetView(this, KEYS));
	}

	public synchronized Collection values() {
		if(altRep != null) return(altRep.values());
		// The view holds this table and forwards to it on each call, so later changes show
		// through.
		return(new OSHashtableCollectionView(this, VALUES));
	}

	public synchronized Set entrySet() {
		if(altRep != null) return(altRep.entrySet());
		return(new OSHashtableSetView(this, ENTRIES));
	}

	public synchronized Set entries() {
		return(entrySet());
	}

}

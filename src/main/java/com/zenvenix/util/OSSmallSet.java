package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.GenericObject;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.ReferencedObjectNotFoundException;
import com.zenvenix.imp.IPersistentCacheHooks;
import com.zenvenix.imp.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *  A persistence-capable container
 *  similar to <code>java.util.Set</code> optimized for small
 *  cardinality, that is, containers with few elements.  Any kind of
 *  object can be added to the container.  Null values are not allowed.  Uses
 *  an open address hash table which is
 *  implemented as a linear array of <code>objects</code> inside of
 *  <code>OSSmallSet</code>.
 *  <p>
 *  Notice entries should be treated as immutable, that is, once added
 *  their hash codes should never change.  Otherwise, in order to keep
 *  the table consistent it will be necessary to rehash it by hand.
 *
 */

public class OSSmallSet extends OSAbstractSet
                        implements Serializable, FastContains, IPersistentCacheHooks {

    /**
     * Version number for serialization of persistent objects.
     */
    static final long serialVersionUID = -7382884312151318213L;


     // Fields
    /**
     * The <code>table</code> holds the contents of the Set.
     * The table size is kept odd and larger than the
     * value of <code>nEntries</code>.
     * The <code>table</code> is <code>null</code> while its allocation
     * is still pending (see <code>nEntries</code>).
     *
     */
    protected Object[] table;

    /**
     * The <code>nEntries</code> contains the number of elements in the
     * <code>table</code>.
     * If <code>nEntries</code> is negative, this indicates that the table
     * was lazily allocated.  The absolute value of <code>nEntries</code>
     * is the size of array which should be allocated initially when
     * it is required.  In this condition the table itself should be null.
     */
    protected int nEntries;


     // Object versioning
    /*
     * <code>versionNumber</code> is written with every serialized instance
     * of this object and checked when it is read back.
     * See the <code> readObject</code> method for more details.
     *
     */
    private static final byte versionNumber = 1;


     // ClassInfo Initialization
    /*
     * <code>classInfo</code> holds a reference to the ClassInfo for this class.
     */
    private static final ClassInfo classInfo =
                 ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSSmallSet"));



	// Persistent Cache Hooks

	/**
	 * This method is invoked to initialize the fields of a new instance
	 * (this) from POF.
	 * @param context a GenericObject through which field initialization values
	 *  	can be read.
	 */
	public void initializeContents(GenericObject context) {
		// Field 1 holds the table and field 2 the entry count. The table is a separate persistent
		// array, so it is fetched here as well as this set.
		table   = (Object[]) context.getArrayField(1, classInfo);
		nEntries   = context.getIntField(2, classInfo);
        if (table != null) ObjectStore.fetch(table);
	}

	/**
	 * This method is invoked to flush the contents of
	 * an instance (this) to POF.
	 * @param context a GenericObject through which (POF) field
     *  	values can be written.
	 */
	public void flushContents(GenericObject context) {
		// The elements live in the table array, not in this object. When this set holds its write
		// lock the table is marked dirty too, so element changes are flushed with it.
		if (table != null) {
            if (!hasWriteBarrier()) ObjectStore.dirty(table);
        }
		context.setArrayField(1, table, classInfo);
		context.setIntField(2, nEntries, classInfo);
	}

    /**
     * This method is invoked to clear the contents of
     * an instance (this).
     */
    public void clearContents() {
        table   = null;
		nEntries   = 0;
    }


	/** Constructor used when an instance is created
     * from its ClassInfo.
     */
     public OSSmallSet(ClassInfo argClassInfo) {
         // no-op
     }


	// Cache Coherency
	/**
	 *  Return true iff this object does not have a valid read lock
	 */
	private boolean hasReadBarrier() {
		// A negative state (sign bit set) marks the missing read lock.
		return ODIObjectState < 0;
	}

	/**
	 * Return true iff this object does not have a write lock
	 */
	private boolean hasWriteBarrier() {
		// Bit 2 of the state marks the missing write lock.
		return (ODIObjectState & 2) != 0;
	}

    /**
     * Performs the fetch barrier operations in the current layer.
     */
    private void fetch() {
        if (hasReadBarrier())
            ObjectStore.fetch(this);
    }

    /**
     * Performs the dirty barrier operations in the current layer.
     */
    private void dirty() {
        if (hasWriteBarrier())
            ObjectStore.dirty(this);
    }

    /**
     *  Allow the <code>table</code> to be cascade deleted when the
     *  <code>OSSmallSet</code> is deleted.  Because <code>table</code>
     *  is an array, this can't be done
     *  automatically by the object store so objectstore just
     *  calls this method automatically.
     */

    public void preDestroyPersistent() {
        // Fetch first so that table reflects the stored state before it is inspected.
        fetch();
        // A lazy table (null) has nothing to destroy, and a transient set owns no stored array.
        if (table == null || !ObjectStore.isPersistent(this)) return;
        ObjectStore.destroy(table);
    }

    /**
     * Nothing needs to be done before flushing the contents to the cache.
     */
    public void preFlushContentsToCache() {
    }

    /**
     * Fetches the <code>table</code> of an <code>OSSmallSet</code>
     * initialized from the cache.
     */
    public void postInitializeContentsFromCache() {
        if (table != null) ObjectStore.fetch(table);
    }

    /*  Helper methods for the encapsulation
     */

	/**
	 * Answer whether <code>SmallSet</code> needs to grow if a new element is added.
	 */
	protected boolean needsToGrow() {
		// Keeps the load at or below three quarters, so at least one slot is always null and
		// probing in findEntry terminates. With 5 slots the limit is (15+1)/4 = 4: the set holds 4
		// entries and adding a fifth grows first.
		return nEntries >= (nSlots() * 3 + 1) / 4;
	}

	/**
	 * Helper method for growing big enough.
	 */
	protected void grow() {
		// Doubling minus one keeps the size odd: 5, 9, 17, 33.
		reorg(nSlots() * 2 - 1);
	}



	/**
	 * Recommend a size for the <code>SmallSet</code>'s table.
	 * The result is always odd.
	 */
	protected int recommendedSize(int capacity) {
		// Sizes the table so capacity entries fit under the needsToGrow limit. For example,
		// capacity 10 gives (41)/3 = 13 slots, whose limit (39+1)/4 = 10 admits all ten. Capacity
		// 6 gives 8, which is bumped to 9.
		int recommended = (capacity <= 4) ? 5 : (capacity * 4 + 1) / 3;
		return (recommended % 2 == 1) ? recommended : recommended + 1;
	}

    /**
     * Helper method for allocating
     * the lazy table with the size recorded
     * in the negative value of <code>nEntries</code>.
     */
    protected void allocateLazyTable() {
		// A non-negative count here means the table was dropped without recording a pending size.
		if (nEntries >= 0) {
            throw new FatalInternalException("Corrupt OSSmallSet.nEntries");
        }
        // With table null, reorg only allocates; there are no old entries to re-add.
        reorg(-nEntries);       // table must grow to according to recommendation
        nEntries = 0;           // set nEntries appropriately to indicate laziness has been satisfied
    }

	private int nSlots() {
		// Zero while the table is still lazy.
		return table == null ? 0 : table.length;
	}

    private int nextSlot(int slot) {
        // Probing wraps from the last slot back to slot 0.
        return (slot + 1) % table.length;
    }

	private int findEntry(Object obj) {
		return findEntry(obj, false);
	}

	/**
	 * Returns the slot holding <code>obj</code>, or <code>-slot - 1</code>
	 * where <code>slot</code> is the empty slot where it would be stored.
	 */
	private int findEntry(Object obj, boolean ignoreObjNotFoundExceptions) {
		/* Find which slot we ought to be in. */
		ObjectNotFoundException firstNotFoundException = null;
		// Masking off the sign bit, rather than negating, keeps every hash code, including
		// Integer.MIN_VALUE, a non-negative index.
		int slot = (obj.hashCode() & 0x7FFFFFFF) % table.length;
		Object slotContents = table[slot];
		// Ends at the first null slot, which always exists because of the needsToGrow limit.
		while (slotContents != null) {
            try {
        		// equals may throw ObjectNotFoundException when a slot refers to a destroyed
        		// object. The probe goes on past it, and the first such exception is reported only
        		// if obj is not found.
        		if (obj.equals(slotContents)) {
                    return slot;
                }
            }
            catch (ObjectNotFoundException ex) {
                if (firstNotFoundException == null) firstNotFoundException = ex;
            }
			slot = nextSlot(slot);
			slotContents = table[slot];
		}
       if (firstNotFoundException != null && !ignoreObjNotFoundExceptions)
                throwReferencedObjectNotFound(firstNotFoundException);
		// Encodes "not found" so that slot 0 becomes -1; any negative result means absent.
		return (-slot - 1);
	}


    /**
     * Remove an element at a slot, and while doing
     * so compact the slots of the open-addressed hash table
     * to collect any empty slots caused by the removal.
     * This call assumes that the entry at the slot has
     * already been verified to be <code>non-null</code>.
     */
    private void removeFromSlot(int slot) {
        // Mark the set dirty before the table is modified.
        dirty();

        // decrement number of entries
        nEntries--;

        // null the slot to be removed
        table[slot] = null;

        // start an open address shuffle starting
        // at one forward of this emptied slot
        int holeSlot = slot;
        // Backward-shift deletion: every entry in the cluster after the hole is looked up again.
        // Any entry whose probe would now stop at the hole is moved into it, so no probe chain is
        // broken by the new null.
        int shuffleSlot = nextSlot(holeSlot);
        Object occupant = table[shuffleSlot];

        while (occupant != null) {
            // Destroyed entries must not abort the shuffle, so their lookup exceptions are ignored
            // here.
            int lookupSlot = findEntry(occupant, true);
            if (lookupSlot < 0) {
                int lookupHoleTime = -lookupSlot-1;

                // An entry still found at its own slot (non-negative result) stays put. A
                // not-found result can only point at the current hole.
                if (lookupHoleTime == holeSlot) {
                    // a lookup of this object now stops at the hole,
                    // so move it into the hole, null out its old slot
                    // and keep on shuffling.
                    table[holeSlot] = occupant;
                    table[shuffleSlot] = null;
                    holeSlot = shuffleSlot;
                }
                else {
                    // This should never happen !
                    throw new FatalInternalException("Corruption in OSSmallSet.remove");
                }
            }
            // The shuffle ends at the first null after the cluster.
            shuffleSlot = nextSlot(shuffleSlot);
            occupant = table[shuffleSlot];
        }
    }


	/**
	 * Helper method for growing, shrinking or rehashing.
	 */
	private void reorg(int newSlots) {
		// Dirty before the table reference is replaced.
		dirty();

        boolean success = false;
		Object[] oldTable = table;
		int oldNEntries = nEntries;

		// Entries are re-added through add, so each is placed by its hash in the new size.
		// nEntries is rebuilt by those adds.
		table = new Object[newSlots];
		nEntries = 0;
		if (oldTable != null) {
			try {
				for (Object obj: oldTable) {
					if (obj != null) add(obj);
				}

                /* the old table is no longer referenced, so if this set
                 * is persistent its storage is destroyed now.
                 */
                if (ObjectStore.isPersistent(this)) ObjectStore.destroy(oldTable);
                // Only after all entries moved is the old state abandoned. On any exception the
                // finally block puts back the old table and count.
                success = true;

            } catch (ObjectNotFoundException ex) {
				// An entry references a destroyed object.
				// Rethrow the exception with a better remedy message.
 			 	throwReferencedObjectNotFound(ex);
			} finally {
				if (!success) {
					// Recover the previous table content.
 					table = oldTable;
					nEntries = oldNEntries;
				}
			}
		} // end if oldTable
	}



    /**
     * Helper method for converting <code>ObjectNotFoundException</code> to
     * <code>ReferencedObjectNotFoundException</code>
     */
    private static void throwReferencedObjectNotFound(ObjectNotFoundException ex) {
		// The original stack trace is copied into the new exception's message, so the failing
		// access site is not lost.
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		PrintWriter dest = new PrintWriter(outputBuffer);
		ex.printStackTrace(dest);	// record the failure site.
		dest.flush();
		throw new ReferencedObjectNotFoundException (
					"An object referenced by this OSSmallSet was not found."
					+ "  This object may have been destroyed by an earlier operation."
					+ "  You can use the clearDestroyed() method to clear any entries from"
					+ " this OSSmallSet which reference destroyed objects.\n"
					+ "Stack trace at point of original failure:\n"
					+ "*****************************************\n"
					+ outputBuffer
					+ "*****************************************\n");
	}

	/*
	 *----------------------
	 * Java serialization protocol
	 *----------------------
     */

    private void writeObject(ObjectOutputStream out) throws IOException {
        // fetch() is not called here; the application must do a
        // deep fetch before serializing this set.
        if (hasReadBarrier()) {
            // Stream layout: version byte, table length, nEntries, then only the non-null
            // elements.
            throw new ObjectStoreException ("OSSmallSet.writeObject() invoked without "
                    + "a preceding call to ObjectStore.deepFetch()");
        }

        // for versioning
        out.writeByte(versionNumber);

        // write out table dimension
        out.writeInt((table == null) ? 0 : table.length);

        // write out nEntries
        out.writeInt(nEntries);

        // A lazy or cleared set writes no elements. Its negative count carries the pending table
        // size.
        if (table==null) {
            return;
        }

        // write out the non-null table elements, counting them
        // to detect a missing deepFetch
        int iElems = 0;
        int dim = table.length;
        for (int i = 0; i < dim; i++) {
            Object obj = table[i];
            if (obj!=null) {
                iElems++;
                out.writeObject(obj);
            }
        }

        // Unfetched elements show up as null slots, so fewer are written than nEntries says.
        if (iElems != nEntries) {
            throw new ObjectStoreException ("OSSmallSet.writeObject() seems to have been invoked without "
                 + "a preceding call to ObjectStore.deepFetch(), since its cached element count ("
                 + nEntries + ") != computed count (" + iElems + ")");
        }
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The version byte must match the one written by writeObject.
        if (in.readByte() != versionNumber) {
             throw new IOException("Wrong version of OSSmallMap found.");
        }

        // read table dimension
        int dim = in.readInt();

        // read nEntries
        int nEntriesImport = in.readInt();

        // A negative count restores the lazy state, and the stored dimension is not used.
        if (nEntriesImport < 0) {
            // No table needs to be allocated, lazy allocation
            // presumably when first element added.
            table = null;
            nEntries = nEntriesImport;
        }
        else {
            // Table needs to be allocated at this time.
            table = new Object[dim];
            nEntries = 0;

            // just add each one, nEntries will naturally
            // be incremented during the reading
            for (int i = 0 ; i < nEntriesImport; i++) add(in.readObject());
        }
    }


    /**
     * Construct a <code>OSSmallSet</code> with a specified size for the
     * internal table.  The table is <b>lazily</b> allocated on the first add.
     */
    public OSSmallSet(int capacity){
        // The table size is held as a negative count until the first add. For example, capacity 0
        // gives -5.
        if (capacity<0) {
            throw new IllegalArgumentException("negative initialCapacity");
        }
        nEntries = -recommendedSize(capacity);
    }

    /**
     *  Construct an empty <code>OSSmallSet</code>.  The table is <b>lazily</b>
     *  allocated on the first add.
     */
    public OSSmallSet() {
        // Capacity 3 gives a pending table of 5 slots.
        this(3);
    }

    /**
     *  Constructs an <code>OSSmallSet</code> containing the elements of the
     *  specified collection.
     *
     */
    public OSSmallSet(Collection c) {
        // The pending table is sized for c.size() elements before they are added.
        this(c.size());             // Picks a recommended size for internal table.
        addAll(c);                  // Add elements in the Collection.
    }

    /*
     *-----------------------------------------------------
     * Methods of <code>Set</code>
     *-----------------------------------------------------
     */


    /**
     * Returns the number of elements in this set.
     *
     */
    public int size() {
        fetch();
        // A negative count marks a lazy table with no elements.
        return nEntries < 0 ? 0 : nEntries;      // entries < 0 possible if lazily allocated
    }


    public boolean isEmpty() {
        fetch();
        return nEntries <= 0 ;                   // entries < 0 possible if lazily allocated
    }


    /**
     * Returns <code>false</code> for a <code>null</code> argument.
     * The argument is located via its hash code and compared
     * with the <code>equals</code> method.
     */
    public boolean contains(Object obj) {
        if (obj == null) {
            return false;
        }
        fetch();
        // No table means no elements, and it avoids probing a null table.
        return table != null && findEntry(obj) >= 0;
    }

    /**
     * Returns an iterator over the elements of this <tt>Set</tt>.
     * The iterator reads the live table of this set.
     */
    public Iterator iterator() {
        // The iterator works on the live table, so changes made outside its own remove affect the
        // iteration.
        return new SmallSetIterator();
    }


    /**
     * Adds an element to the <code>Set</code>
     *
     */
    public boolean add(Object obj) {
        if (obj == null) {
            Utilities.throwNullArgumentException("OSSmallSet", "add", "obj");
        }

        // The set itself is rejected as its own element.
        if (obj == this) {
			throw new IllegalArgumentException(
				"OSSmallSet: Set may not contain itself");
		}

        fetch();

        // The lazy table must exist before findEntry can probe it.
        if (table==null) {
            // assume lazy allocation has occured
            allocateLazyTable();
        }

        // Duplicates are detected before growing, so an existing element never causes a resize.
        int slot = findEntry(obj);
        if (slot >= 0) {
            return false;                     // obj already in table, no change to set
        }
        else if (needsToGrow()) {
            grow();
            // Growing rehashes every entry, so the slot found before is no longer valid and is
            // looked up again.
            slot = findEntry(obj);
            if (slot >= 0) {
                throw new FatalInternalException(
                    "Unfound obj mysteriously found after growing the OSSmallSet");
            }
        }

        // Decodes the -slot - 1 result of findEntry.
        slot = -slot - 1; // Convert the not-found encoded slot back to a slot.
        // Dirty before the count and table are changed.
        dirty();
		nEntries ++;
		table[slot] = obj;
	    return true;                       // obj not already in table, so modified
    }


    public boolean remove(Object obj) {
        if (obj == null) {
            Utilities.throwNullArgumentException("OSSmallSet", "remove", "obj");
        }

        fetch();

        // A lazy table holds no elements.
        if (table==null) { // table not allocated yet
            return false;  // set is empty
		}

        int slot = findEntry(obj);
        if (slot < 0) {
			return false; // obj not in table, set is unmodified
		}
		removeFromSlot(slot);
        return true;  // obj was in the table
    }


    public void clear() {
        fetch();
        if (table==null) {
            return;
        }
        dirty();
        // The table array is a separate persistent object and is destroyed with the contents.
        if (ObjectStore.isPersistent(this)) ObjectStore.destroy(table);
        table=null;
        // Returns to the lazy state of a default set, with a pending table of 5 slots.
        nEntries=-recommendedSize(3);
   }


    /*
     *------------------------------------------------------------------
     * User level extensions not defined in <code>java.util.Set</code>.
     *------------------------------------------------------------------
     */

    /**
     * Removes any entries which reference destroyed objects.
     */
    public void clearDestroyed() {
        fetch();
        if (table==null) {
            return;
        }
        boolean removedSomething = false;
        int dim = table.length;
        for (int slot = 0; slot < dim; slot++) {
            Object occupant = table[slot];
            boolean destroyed = ObjectStore.isDestroyed(occupant);

            // Slots are nulled directly here, which can break probe chains. The reorg below
            // rebuilds the table whenever anything was removed.
            if (destroyed) {
                removedSomething = true;

                dirty();
                // decrement number of entries
                nEntries--;

                // null the slot to be removed
                table[slot] = null;
            }
        }

        if (removedSomething) {
            // size() now counts only the surviving entries.
            reorg(recommendedSize(size()));
        }
    }


	/**
	 * Forces a rehash of the <code>SmallSet</code>'s contents.
	 */
    public void rehash(){
        fetch();                                          // Read-lock the container
        // Rehashing re-places entries whose hash codes have changed since they were added.
        reorg(recommendedSize(size()));
    }

	/**
	 * Resizes a <code>OSSmallSet</code>
	 */
    public void resize(int newCapacity) {
        if (newCapacity < 0) {
            throw new IllegalArgumentException("negative newCapicity");
        }
        fetch();
        // The new size never drops below what the current entries need.
        newCapacity = recommendedSize(Math.max(newCapacity, size()));
        // The table is rebuilt only if the size changes by more than a third or a half. For
        // example, with 9 slots it is rebuilt only for a recommended size below 6 or above 13.
        if (newCapacity < nSlots() * 2 / 3 ||
            newCapacity > nSlots() * 3 / 2) {
            reorg(newCapacity);
        }
    }

    protected class SmallSetIterator implements Iterator {
        /**
         * Both start at -1, so the first hasNext scans from slot 0.
         */
        protected int nextSlot = -1;
        protected int currSlot = -1;
        protected boolean currentRemoved = false;
        /**
         * Already returned elements from the start of the table, which a wrapping
         * shuffle may move into slots not yet scanned.
         */
        private final ArrayList shiftedReturned = new ArrayList();

        SmallSetIterator() {
        }

        private boolean alreadyReturned(Object obj) {
            for (Object returned : shiftedReturned) {
                if (returned == obj) return true;
            }
            return false;
        }

        public boolean hasNext() {
            fetch();
            if (table == null) {
                return false;
            }
            int dim = table.length;
            // Equality means the element at nextSlot was already returned by next, so the scan
            // must advance. Repeated hasNext calls without next do not move.
            if (nextSlot == currSlot) {
                // after a removal the current slot may hold a shuffled element
                if (!currentRemoved) {
                    nextSlot++;
                }
                while (nextSlot < dim && (table[nextSlot] == null || alreadyReturned(table[nextSlot]))) {
                    nextSlot++;
                }
            }
            if (nextSlot < dim) {
                return true;
            }
            else {
                return false;
            }
        }


        public Object next(){
            Object res = null;
            if (!hasNext()) {
                throw new NoSuchElementException("OSSmallSet.Iterator has no next");
            }
            // Making currSlot equal nextSlot tells the following hasNext to advance.
            currSlot = nextSlot;
            currentRemoved = false;
            return table[currSlot];
        }

        public void remove() {
            fetch();
            Object occupant = (currSlot < 0) ? null : table[currSlot];
            // Only one removal is allowed per next, and only after next has been called.
            if (occupant != null && !currentRemoved) {
                // A shuffle that wraps past the last slot may move these returned elements forward.
                for (int s = 0; s < currSlot && table[table.length - 1] != null && table[s] != null; s++) {
                    shiftedReturned.add(table[s]);
                }
                OSSmallSet.this.removeFromSlot(currSlot);
                currentRemoved = true;
                return;
            }
            // Else illegal usage ...
            throw new IllegalStateException("OSSmallSet.Iterator");
        }
    }
 }

package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

/** 
    Iterator over an OSHashSet that fails when the set is modified
    other than through this iterator.
*/
class OSHashSetIterator implements Iterator {

private OSHashSet theSet;
private Iterator hashIter;
private Object currentObject;
private boolean removed;
private int modificationTick;

OSHashSetIterator(OSHashSet theSet) { 
    this.theSet = theSet;
    hashIter = theSet.keyIterator();
    currentObject = null;
    // Starts out true so that remove() before the first next() throws.
    removed = true;
    modificationTick = theSet.getTick();
}

// removed: constructed -> true; next -> false; remove -> true;
public boolean hasNext() {
    checkStale();
    return hashIter.hasNext();
}

public Object next() { 
    checkStale();
    // removed is cleared before hashIter.next(), so if that call throws, remove() no longer
    // refuses.
    removed = false;
    currentObject = hashIter.next();
    return currentObject;
}

public void remove() { 
    checkStale();
    if (removed) {
        throw new IllegalStateException("OSHashSetIterator.remove");
    }
    removed = true;
    theSet.remove(currentObject); 
    // Resyncing the tick lets the iteration continue after its own removal.
    modificationTick = theSet.getTick();
}

private void checkStale() { 
    if (modificationTick != theSet.getTick()) 
        throw new ConcurrentModificationException("OSHashSet modified while iterating");
}
} // class OSHashSetIterator

package com.zenvenix.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

/** 
    Iterator over an OSHashBag that returns each key as often as it occurs
    and fails when the bag is modified other than through this iterator.
*/
class OSHashBagIterator implements Iterator {

private OSHashBag theBag;
private Iterator hashIter;
private int countRemaining;
private Object currentObject;
private boolean removed;
private int modificationTick;

OSHashBagIterator(OSHashBag bag) { 
    theBag = bag;
    hashIter = theBag.keyIterator();
    currentObject = null;
    countRemaining = 0;
    // Starts out true so that remove() before the first next() throws.
    removed = true;
    modificationTick = bag.getTick();
}

// removed: constructed -> true; next -> false; remove -> true;
public boolean hasNext() { checkTick(); if (countRemaining > 0) return true; return hashIter.hasNext(); }

public Object next() { 
    checkTick();
    if (countRemaining > 0) countRemaining--;
    else { currentObject = hashIter.next(); countRemaining = theBag.duplicateCount(currentObject) - 1; }
    removed = false;
    return currentObject;
}

public void remove() { 
    checkTick();
    if (removed) throw new IllegalStateException("OSHashBagIterator.remove");
    removed = true; 
    // Only one occurrence is removed; the counter already returned for this key is left as it was.
    theBag.remove(currentObject); 
    // Resyncing the tick lets the iteration continue after its own removal.
    modificationTick = theBag.getTick();
}

private void checkTick() { 
    if (modificationTick != theBag.getTick()) 
        throw new ConcurrentModificationException("OSHashBag modified while iterating");
}
}

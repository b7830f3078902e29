package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks every object of a database segment by segment, optionally only instances of ofType;
 * current holds the element next() will return, and null means exhausted.
 */
public class DatabaseObjectIterator implements java.util.Iterator {

    private Database database;            // The database we're walking
    private Class ofType;                 // Restrict iterator to instances of
                                          // this class, if specified
    private com.zenvenix.DatabaseSegmentEnumeration segments;       // SegmentEnumeration
    private Segment segment;              // Current segment
    private Iterator segmentObjects;      // Current segment objects
    private Object current;               // The current object

    public DatabaseObjectIterator(Database d) {
        this(d, null);
    }

    public DatabaseObjectIterator(Database d, Class c) {
        database = d;
        ofType = c;
    }

    public boolean hasNext() {
        // The first hasNext() call loads the segments and the first element lazily.
        if (segments == null)
            advance();
        return current != null;
    }

    public Object next() {
        if (hasNext()) {
            Object result = current;
            // Advancing after capturing the result keeps current one element ahead.
            advance();
            return result;
        } 
        
        // If we get here then we've pointed off the end of the database
        throw new NoSuchElementException("No more elements in the iterator");
    }

    public void remove() {
        throw new UnsupportedOperationException("Iterator.remove() on a " +
            "DatabaseObjectIterator is not supported");
    }

    private void advance() {

        // If this is our first action on the DatabaseObjectIterator, 
        // initialize the state
        if (segments == null)
            initialize();

        // If there are no objects left in the current segment and the segment
        // enumeration is empty, then we're done and we set the current to null
        if (!segmentObjects.hasNext()) {
            if (!segments.hasMoreElements()) {
                current = null;
                return;
            }

            // Move onto the next segment
            segment = (Segment)segments.nextElement();
            createObjectIterator();

            // If the new segment also happens to be empty, move to the next one
            if (!segmentObjects.hasNext()) {
                // Empty segments are skipped by recursion, one call per consecutive empty segment.
                advance();
                return;
            }
        }

        // So we have some more objects
        current = segmentObjects.next();
    }

    private void initialize() {

        // Only do the initialization if there is a segment to work on
        if (segments == null) {
            segments = database.getSegments();
            if (segments.hasMoreElements())
                segment = (Segment)segments.nextElement();
            else
                throw new FatalInternalException("No segments in database");
            createObjectIterator();
        }
    }

    private void createObjectIterator() {
        if (ofType == null)
            segmentObjects = segment.getObjects();
        else
            segmentObjects = segment.getObjects(ofType);
    }
}

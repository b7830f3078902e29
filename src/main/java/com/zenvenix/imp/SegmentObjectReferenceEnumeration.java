package com.zenvenix.imp;

import com.zenvenix.util.BitSet;

import java.util.NoSuchElementException;

/**
 * This class is <b>not</b> thread safe and 
 * must be externally synchronized by the caller.
 */
public class SegmentObjectReferenceEnumeration  {
    public SegmentObjectReferenceEnumeration( Segment segment ) {
	this( segment, null );
    }

    public SegmentObjectReferenceEnumeration( Segment segment, Class ofType ) 
    {
        // getDatabase throws if the database is closed, so an enumeration can only be built on an
        // open database.
        Database db = (Database) segment.getDatabase();
        this.segment = segment;
        if (ofType != null) {
    	  this.ofType = ofType;
          isUserDefinedType = Utilities.isUserDefinedType(ofType);
          AFTs = segment.om.schemaManager.getAFTSubClasses(ofType, db);
          schemaClassCount = db.serverGetSchemaClassCount();
      
          // AFT sizes are computed only for non-array, non-String types. Otherwise sizes stays
          // null.
          if (ofType.isArray()) {
		//nothing is needed
          } else if (ofType != String.class) {
              sizes = segment.om.schemaManager.getAFTSizes(AFTs);
          } 
       }

       refSize = segment.om.objectAccess.referenceSize;

       buffer = new byte[segment.serverGetObjectsBufferSize()*refSize];
       // Starting one reference before 0, with length still 0, makes the first advance land on 0
       // and then fetch from the server.
       pos = -refSize;
       first = true;
    }

    /**
     * This method must be externally synchronized by the caller.
     */
    public boolean hasMoreElements() {
        if (first) { 
            advance(); 
            first=false; 
        }
        return (buffer != null);
    }

    /**
     * This method must be externally synchronized by the caller.
     */
    public ObjectReference nextElement() {
        if (!hasMoreElements())
            throw new NoSuchElementException("No more objects.");
	
        // last must be set before advance, which passes it to the server as the point to continue
        // from once the buffer runs out.
        last = segment.om.objRefFactory.createMutating(buffer, pos);
        advance();
        return last;
    }

    private void advance() {
        // first, if ofType is a user-defined type, check to see if there
        // have been any new schema additions to the database since we 
        // last visited, in which case we need to recompute any AFTs in 
        // the segment for our new types:
        if (ofType != null && isUserDefinedType) {
            Database db = (Database) segment.getDatabase();
            int newCount = db.serverGetSchemaClassCount();
            // The schema class count is re-read on every advance, so AFTs are extended when
            // classes are added during iteration.
            if (schemaClassCount != newCount) { 
                // something has changed - update info:
                segment.om.schemaManager.extendAFTSubClasses(ofType, AFTs, db);
                schemaClassCount = newCount;
                if (ofType.isArray()) {
                    // nothing is needed
                } else if (ofType != String.class) {
                    sizes = segment.om.schemaManager.getAFTSizes(AFTs);
                } 
            }
        }
        
        pos += refSize;
        if (pos < length) return;

        int rem;
        if (ofType == null)
            rem = segment.serverGetObjects(buffer, last);
        else {
            rem = segment.serverGetObjects(buffer, last, AFTs, sizes, ofType.isArray());
        }
        
        if (rem != 0) {
            // rem counts references: 3 with a refSize of 8 gives 24 valid bytes. Zero ends the
            // enumeration by nulling buffer.
            length = rem * refSize;
            pos = 0;
        } else {
            // No objects found
            buffer = null;
            return;
        }
    }
  
  private Segment segment;
  private int refSize;
  private byte[] buffer;
  private int pos;					// Access next object
  private int length;				// Number of valid bytes in buffer
  private MutatingObjRef last = null;

  private BitSet AFTs = null;
  private int [] sizes = null;
  
  private Class  ofType = null;
  private boolean isUserDefinedType;
  private boolean first; 
  private int schemaClassCount; 
}

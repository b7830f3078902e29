/*
 * Static helpers that read and change an ObjectReference. They find where a reference lives
 * (segment, database, cluster, export id), read and set single bits in its short flags word, and
 * build display strings for its type and location. A reference is in exported form when its
 * placement is a Segment, and the cluster and export-id getters branch or fail on that test. Each
 * flag setter reads the whole flags word, changes only its own bits and writes the word back, so
 * all other bits are kept. The type and OID string builders rely on a current ObjectManager for
 * schema lookups.
 */
package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;
import com.zenvenix.Placement;

/** Contains some routines for accessing an ObjectReference
 *  in various ways.
 */        
public class ObjRefUtils implements ObjectReference.Constants {

// Placement related

    /** Returns true iff objRef is null (no object or persistent identity).
     */
    public static boolean isNull(ObjectReference objRef) {
        // A type code of zero marks the null reference; OIDString and typedOIDString test this
        // before reading the location.
        return objRef.getAFTypeCode() == 0;
    }

    /** Local Database that contains this ObjectReference
     */
    public static Database getDatabase(ObjectReference objRef) {
        return getSegment(objRef).getDatabaseInternal();
    }

    /** Permanent id of Database that contains this ObjectReference
     */
    public static int getDatabaseId(ObjectReference objRef) {
        return getDatabase(objRef).getDatabaseId();
    }

    /** Segment containing received object.
     */
    public static Segment getSegment(ObjectReference objRef) {
        // The placement's segment is cast to the local Segment class so that getDatabase can reach
        // its internal database accessor.
        return (Segment)objRef.getPlacement().getSegment();
    }

    public static int getSegmentId(ObjectReference objRef) {
        return objRef.getPlacement().getSegment().getSegmentId();
    }

    /** Cluster containing received object.
     */
    public static Cluster getCluster(ObjectReference objRef) {
        Placement placement = objRef.getPlacement();
        // Any placement that is not a Cluster makes the cast throw, and that error is turned into
        // a FatalInternalException.
        try {
            return (Cluster) placement;
        } catch (ClassCastException e) {
            throw(new FatalInternalException(
                "Attempt to get the cluster of an exported object reference."));
        }
    }

    public static int getClusterId(ObjectReference objRef) {
        // Exported references are answered with the fixed id -4 before getCluster is reached,
        // because getCluster would throw for them.
        if (isExportedForm(objRef)) {
            //id for Exported Objects
            return -4;
        }
        return getCluster(objRef).getClusterId();
    }

    public static long getExportId(ObjectReference objRef) {
        if (! isExportedForm(objRef)) {
            throw(new FatalInternalException("getExportId() on an unexported ObjectReference"));
        }
        // In the exported form the location field is returned as the export id.
        return objRef.getLocation();
    }

    public static boolean isArray(ObjectReference objRef) {
        // An element count of -1 marks a non-array reference.
        return objRef.getArrayElementCount() != -1;
    }
    
// Flags related Information

    // clear read barrier and cached bits, set write barrier
    public static void makeReadable(ObjectReference objReference) {
        // Because & binds tighter than |, this computes (flags & ~(RB|CACHED)) | WB: the read
        // barrier and cached bits are cleared and the write barrier is set. The short cast is
        // needed because the bit arithmetic is done in int.
        objReference.setFlags( (short) 
             ( (objReference.getFlags() & 
               ~(RB_BIT | CACHED_BIT) | WB_BIT) ));
    }
    // set read barrier, write barrier and cached bits
    public static void makeCached(ObjectReference objReference) {
        objReference.setFlags( (short) 
             ( (objReference.getFlags() | 
               RB_BIT | WB_BIT | CACHED_BIT) ));
    }
    
    public static void makeWritable(ObjectReference objReference) {
        // Unlike makeReadable, this also clears the write barrier, so none of the three bits
        // remain set.
        objReference.setFlags( (short) 
             ( (objReference.getFlags() & 
               ~(RB_BIT | CACHED_BIT) & ~WB_BIT) ));
    }
    
    public static void makeHollow(ObjectReference objReference) {
        // Evaluates as ((flags & ~CACHED) | WB) | RB: the cached bit is cleared and both barriers
        // are set.
        objReference.setFlags( (short) 
               ( (objReference.getFlags() & 
                 ~CACHED_BIT
                  | WB_BIT) | RB_BIT ));
    }

    public static void setStale(ObjectReference objReference) {
        // A stale reference loses its cached bit as well.
        objReference.setFlags( (short) 
               ( (objReference.getFlags() & ~CACHED_BIT) | STALE_BIT) );
    }
    
    public static void setDestroyed(ObjectReference objReference, boolean b) {
        short flags = objReference.getFlags();

        if (b) {
            // Marking destroyed clears stale, so at most one of the two bits is set by this path.
            // Clearing destroyed leaves stale untouched.
            flags |= DESTROYED_BIT;
            flags &= ~STALE_BIT;
        } else {
            flags &= ~DESTROYED_BIT;
        }
        objReference.setFlags(flags);
    }
    public static void setNewlyPersistent(ObjectReference objReference, boolean b) {
        short flags = objReference.getFlags();

        if (b) {
          flags |= NEWLY_PERSISTENT_BIT;
        } else {
          flags &= ~NEWLY_PERSISTENT_BIT;
        }
        objReference.setFlags(flags);
    }

    /** Set or clear the reference's newly exported bit.
     */
    public static void setNewlyExported(ObjectReference objReference, boolean b) {
        short flags = objReference.getFlags();
        if (b) {
          // The form check runs only when setting the bit. Clearing is allowed on either form.
          if (isExportedForm(objReference)) throw(new FatalInternalException(
             "newlyExported bit should only be set for the local reference form of an ObjectReference"));
          flags |= NEWLY_EXPORTED_BIT;
        } else {
          flags &= ~NEWLY_EXPORTED_BIT;
        }
        objReference.setFlags(flags);
    }

    public static void setHasExportedForm(ObjectReference objReference, boolean b) {
        short flags = objReference.getFlags();
        if (b) {
          // As with the newly exported bit, only a local-form reference may be marked as having an
          // exported form.
          if (isExportedForm(objReference)) throw(new FatalInternalException(
              "HAS_EXPORTED_FORM_BIT bit should only be set for the " + 
              "local reference form of an ObjectReference"));
          flags |= HAS_EXPORTED_FORM_BIT;
        } else {
          flags &= ~HAS_EXPORTED_FORM_BIT;
        }
        objReference.setFlags(flags);
    }

    // Property Related Informations
    
    // fault Face Related Information
    public static boolean hasRB (ObjectReference objReference) {
        return (objReference.getFlags() & RB_BIT) != 0;
    }
    
    public static boolean hasWB (ObjectReference objReference) {
        return (objReference.getFlags() & WB_BIT) != 0;
    }
    
    public static boolean isCached(ObjectReference objReference) {
        return (objReference.getFlags() & CACHED_BIT) != 0;
    }

    public static boolean isNewlyPersistent(ObjectReference objReference) {
        return (objReference.getFlags() & NEWLY_PERSISTENT_BIT) != 0;
    }
    
    public static boolean isStale(ObjectReference objReference) {
        return (objReference.getFlags() & STALE_BIT) != 0;
    }
    
    public static boolean isDestroyed(ObjectReference objReference) {
        return (objReference.getFlags() & DESTROYED_BIT) != 0;
    }
    
    /** Returns true if the reference was newly exported.
     */
    public static boolean isNewlyExported(ObjectReference objReference) {
        return (objReference.getFlags() & NEWLY_EXPORTED_BIT) != 0;
    }

    /** Returns true iff the object is stale or destroyed.
     */
    public static boolean isInvalid(ObjectReference objReference) {
        // A single mask test covers both bits, so either one alone makes the reference invalid.
        return (objReference.getFlags() & (STALE_BIT | DESTROYED_BIT)) != 0;
    }

    public static boolean hasExportedForm(ObjectReference objReference) {
        return (objReference.getFlags() & HAS_EXPORTED_FORM_BIT) != 0;
    }
    
    /** Asks the current server for the storage offset of the reference.
    */
    public static long getStorageOffset(ObjectReference objReference) {
        // assureCurrent supplies the ObjectManager whose server is asked for the offset.
        return ObjectManager.assureCurrent().sv.
            serverGetStorageOffset(objReference);
    }

    public static boolean isExportedObject(ObjectReference objReference) {
        // True both for the exported form itself and for a local reference flagged as having one.
        return isExportedForm(objReference) || hasExportedForm(objReference);
    }
    
    public static boolean isExportedForm(ObjectReference objReference) {
        return objReference.getPlacement() instanceof Segment;
    }

// Type info, for toString()
    public static String typeString(ObjectReference ref) {

        // The schema manager maps type codes to names for every branch below.
        SchemaManager schemaManager = ((ObjectManager)ObjectManager.getCurrent()).schemaManager;
        int afTypeCode = ref.getAFTypeCode();
        int arrayDimensions = ref.getArrayDimensions();

        // A scalar reference prints its type name, and a null one prints an empty string.
        if (arrayDimensions == 0) {
            return isNull(ref) ? "" : schemaManager.getTypeName(afTypeCode);
        }
        else if ((arrayDimensions == 1) && Utilities.isStringTypeCode(afTypeCode))
        {
            // A one-dimensional array with a string type code is shown as plain "String".
            return "String";
        }

        String result = "";
        // Only the outermost dimension has a known count, so it alone is printed with a number.
        result += "[" + ref.getArrayElementCount() + "]";
        
        if (arrayDimensions == 1) {
            // For example, an element count of 5 gives the element type name followed by "[5]".
            return schemaManager.getTypeName(Utilities.arrayElementTypeCode(afTypeCode))+ result;
            
        }

        int elementTypeCode = Utilities.arrayElementTypeCode(afTypeCode);

        // For arrays of strings, one dimension belongs to the string itself and is not printed.
        // For example, 3 dimensions and a count of 4 give "String[4][]".
        if ( elementTypeCode == Utilities.arrayElementTypeCode(Utilities.getStringTypeCode())) {
            for (int i = 2; i < arrayDimensions; i++) {
                result += "[]";
            }
            return "String" + result;
        }

        // Each inner dimension adds "[]". For example, 3 dimensions and a count of 4 give the
        // element name plus "[4][][]".
        for( int i = 1; i < arrayDimensions; i++) {
            result += "[]";
        }

        return schemaManager.getTypeName(elementTypeCode) + result;
      
    }

    /**
     * Shared text for null references in both OIDString(ObjectReference) and typedOIDString.
     */
    static String nullOIDString = "<null>";


    
    
    public static String OIDString(long oid) {
        // For example, oid 255 gives "<ff>".
        return "<" + Long.toHexString(oid) + ">";
    }

    public static String OIDString(ObjectReference objRef) {
        if (isNull(objRef)) {
            return nullOIDString;
        }
        return OIDString(objRef.getLocation());
    }
    

    /** Compose a string containing the type and the oid 
     */
    public static String typedOIDString(ObjectReference ref) {
        if (isNull(ref)) {
            return nullOIDString;
        }        
        // For example, a one-dimensional array with count 2 at location 26 gives "( name[2]
        // )<1a>", where name is the element type's schema name.
        return "( " + typeString(ref) + " )" + OIDString(ref);
    }


}

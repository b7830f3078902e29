package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.Placement;

/** Base definition for reference types.
 */
public abstract class ReferenceType {
    /** There are two predefined reference types which are supported in the
     *  current implementation.
     */
    public static ReferenceType REF_4BYTE_LOCAL = new Ref4ByteLocal(1);

    /**
     * Enumerated values are what getReferenceType(int) decodes: 1 for the 4-byte type and 2 for
     * the 8-byte type. REF_4BYTE_LOCAL must stay declared above DEFAULT, or DEFAULT is initialized
     * to null.
     */
    public static ReferenceType REF_8BYTE_LOCAL = new Ref8ByteLocal(2);

    /**
     * getReferenceType(int) accepts values 1 through NUM_TYPES. Values 3 and 4 have no instance of
     * their own and map to REF_8BYTE_LOCAL.
     */
    public static final int NUM_TYPES = 4;

    // Default reference type.
    public static ReferenceType DEFAULT = REF_4BYTE_LOCAL;
    
    public int getEnumeratedValue() { return enumeratedValue; }

    /**
     * DEFAULT is not final, so this returns whatever DEFAULT holds at the time of the call.
     */
    public static ReferenceType getKeyReferenceType() { return DEFAULT; }

    /**
     * Classes are matched by identity, so a subclass of a reference class is not recognized and
     * throws UnsupportedOperationException.
     */
    public static int getEnumeratedValue( Class c ) {
        if( c == REF_4BYTE_LOCAL.getReferenceClass() ) {
            return REF_4BYTE_LOCAL.enumeratedValue;
        } else if( c == REF_8BYTE_LOCAL.getReferenceClass() ) {
            return REF_8BYTE_LOCAL.enumeratedValue;
        } else {
            throw new UnsupportedOperationException( c.getName() + " not supported" );
        }
    }

    public static ReferenceType getReferenceType( Class c ) {
        if( c == REF_4BYTE_LOCAL.getReferenceClass() ) {
            return REF_4BYTE_LOCAL;
        } else if( c == REF_8BYTE_LOCAL.getReferenceClass() ) {
            return REF_8BYTE_LOCAL;
        } else {
            throw new UnsupportedOperationException( c.getName() + " not supported" );
        }
    }
    
    /**
     * Any value outside 1 to 4 throws. Values 2, 3 and 4 all return REF_8BYTE_LOCAL.
     */
    public static ReferenceType getReferenceType( int enumeratedValue ) {
        switch( enumeratedValue ) {
        case 1:
            return REF_4BYTE_LOCAL;
            
        case 2:
            return REF_8BYTE_LOCAL;
            
        case 3:
            return REF_8BYTE_LOCAL;
            
        case 4:
            return REF_8BYTE_LOCAL;
            
        default:
            throw new UnsupportedOperationException( "Invalid enumerated value " + enumeratedValue );
        }
    }

    /**
     * This is final and derived from the enumerated value rather than the runtime class, so values
     * 3 and 4 print as the 8-byte name.
     */
    public final String toString() {
        switch( getEnumeratedValue() ) {
        case 1:
            return "ReferenceType.REF_4BYTE_LOCAL";
            
        case 2:
            return "ReferenceType.REF_8BYTE_LOCAL";
            
        case 3:
            return "ReferenceType.REF_8BYTE_LOCAL";
            
        case 4:
            return "ReferenceType.REF_8BYTE_LOCAL";
            
        default:
            throw new UnsupportedOperationException( "Invalid enumerated value " + enumeratedValue );
        }
    }

    protected ReferenceType( int enVal ) { enumeratedValue = enVal; }

    //////////////// Field Get Methods

    /** Get a field of type Reference from a specific offset within an
     *  object.
     */
    public abstract Reference getFieldValue( GenericObject obj, int offset,
                                             ClassInfo fieldClass );

    /**
     * Every slot holds NULL() rather than a Java null, and NULL() is called once per element. A
     * length of 0 yields an empty array.
     */
    public Reference[] getEmptyArray( int length ) {
      Reference[] array = new Reference[length];
      for( int i = 0; i < length; i++ ) {
        array[i] = NULL();
      }
      return array;
    }

    //////////////// ByteArray Accessors

    public abstract Reference makeReference( byte[] bytes, int offset );

    /** Get an encoding of a reference into a byte array. */
    public abstract byte[] getBytes( Reference ref );
    
    /** Set a field of type Reference in the database for the specified
     *  object.
     */
    public abstract void setFieldValue( Reference ref, GenericObject obj,
                                        int offset, ClassInfo fieldClass );

    /**
     * The static lookups compare this result with ==, so each type should return one fixed Class.
     * If two types returned the same class, REF_4BYTE_LOCAL would win.
     */
    public abstract Class getReferenceClass();

    public abstract Reference[] getArrayFieldValue( int length,
	     GenericObject obj, int offset, ClassInfo fieldClass );

    public abstract void setArrayFieldValue( Reference[] values,
	     GenericObject obj, int offset, ClassInfo fieldClass);

        // Return the size in bytes.
    public abstract int size();

    // This is for initialization of arrays.
    public abstract Reference NULL();

    public abstract void copy( Reference src, Reference dst );

    //////////////// Validation / Search Methods

    public abstract boolean equals( Reference ref, ObjectReference objRef );

    /** Transform a reference into an object. */
    public abstract Object resolve( Reference ref, com.zenvenix.Cluster defaultCluster,
				    int segId );

    /** Transform a reference into an object using the given cluster. */
    public abstract Object resolve( Reference ref, com.zenvenix.Cluster defaultCluster );

    /** Transform an object into a reference according
     *  to the specified reference type.
     */
    public abstract Reference getReference( Object obj );

    /** Transform an object reference into a reference. */
    public abstract Reference getReference( ObjectReference objRef );

    //////////////// Virtual Object Support Methods

    public abstract ReferenceType childLeafType();

    public abstract void resolveObjectReference( ObjectReference parentOR,
        Placement parentPlace, Reference fieldRef, int clusterId, int segId );

    //////////////// Field Encoding Methods

    public abstract void encodeNull( byte[] bytes, int offset,
				     ObjectAccess om );


    public abstract boolean isNullEncoding( byte[] bytes,
		    int offset, ObjectAccess om );

    public abstract byte[] encodeToByteArray( Reference ref, byte[] bytes );

    /** Encode a reference into a byte array using the specified reference type. */
    public abstract void encode( byte[] bytes, int offset,
	    Reference ref, ObjectAccess om );

    public abstract void encode( byte[] bytes, int offset, Reference ref );

    public abstract Reference decode( byte[] bytes, int offset, ObjectAccess om );

    public abstract Reference decode( byte[] bytes, int offset );

    public abstract Reference decode( byte[] bytes );

    //////////////// ObjectReference Construction Method

    /** Build an object reference. */
    public abstract ObjectReference createObjectReference( Reference ref, Cluster clu, int segmentId );

    private int enumeratedValue;
}

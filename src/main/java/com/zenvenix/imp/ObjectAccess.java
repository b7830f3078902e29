package com.zenvenix.imp;

import com.zenvenix.FatalInternalException;

import java.util.NoSuchElementException;

/**
 * Encodes and decodes primitives, strings, arrays and object references
 * in their stored byte representation.
 *
 * <p> Encode methods include the word "encode" and decode methods
 * include the word "decode".  A value is addressed as a byte array
 * together with the offset of the value within it.  Methods dealing
 * with object references have "ObjRef" in their names, and methods
 * dealing with immediate references (primitives or strings stored
 * directly in the reference) have "Imm" in their names.
 */
public abstract class ObjectAccess implements TypeCodeConstants {

    /** Sizes in bytes of the stored primitive representations. */
    /** byte size = 1byte */
    public static final byte byteSize       = 1;
    /** char size = 2bytes */
    public static final byte charSize       = 2;
    /** short size = 2bytes */
    public static final byte shortSize      = 2;
    /** int size = 4bytes */
    public static final byte intSize        = 4;
    /** long size = 8bytes */
    public static final byte longSize       = 8;
    /** float size = 4bytes */
    public static final byte floatSize      = 4;
    /** double size = 8bytes */
    public static final byte doubleSize     = 8;
    /** boolean size = 1bytes */
    public static final byte booleanSize    = 1;

    public byte referenceSize;

    /**
     * Whether immediate string references are used, taken from the
     * com.zenvenix.useImmediateStrings property.
     */
    private boolean sessionUsesImmediateStrings;

    protected ObjectAccess(Server s, boolean defaultUseImmediate) {
	// The property is read once when the object is built. Any value other than "true", ignoring
	// case, turns immediate strings off.
	sessionUsesImmediateStrings = java.lang.Boolean.valueOf(
	    s.om.getProperty("com.zenvenix.useImmediateStrings", 
			       defaultUseImmediate ? "true" : "false"));
    }

    //=======================================================================
    // Accessor Methods
    //=======================================================================

    /** Decodes the location field of an in-memory object reference. */
    public abstract long decodeObjRefLocation(byte [] buf, int offset);

    /** Decodes the database id of an in-memory object reference. */
    public abstract int decodeObjRefDatabaseId(byte [] buf, int offset);

    /** Decodes the segment id of an in-memory object reference. */
    public abstract int decodeObjRefSegmentId(byte [] buf, int offset);

    /** Decodes the cluster id of an in-memory object reference. */
    public abstract int decodeObjRefClusterId(byte [] buf, int offset);

    /** 
     * Checks whether the object reference is null
     * 
     *@param   buf    the local storage array
     *@param   offset the starting offset for the object reference within the buffer
     *				    
     *@return true if the reference is null and false otherwise
     */
    public abstract boolean isNull(byte [] buf, int offset);

    /**
     * Checks whether the object reference is not really
     * a reference, but an immediate object such as a char, short, byte,
     * int, long, float, double or boolean.
     * @param buf    the local storage array
     * @param offset the starting offset for the object reference within the buffer
     * @return  true if the reference is not really a reference.
     * @see #isImmediateString
     */
    public abstract boolean isImmediateObject(byte [] buf, int offset);

    /**
     * Checks whether the object reference is a reference to an
     * immediate string.
     *<p>
     * @param    buf    the local storage array
     * @param    offset the starting offset for the object reference within the buffer
     * @return  true if the reference is a reference to an immediate string
     * @see #isImmediateObject
     */
    public abstract boolean isImmediateString(byte [] buf, int offset);

    /** Decodes the type code of an in-memory object reference. */
    public abstract int decodeObjRefTypeCode(byte [] buf, int offset);

    /** Decodes the array element count of an in-memory object reference. */
    public abstract int decodeObjRefArrayElementCount(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate byte field.
     *
     * @param buf the local storage array
     * @param offset the starting offset for the object reference within the buffer
     *
     * @return the byte found
     */
    public abstract byte decodeImmByteRef(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate char field.
     */
    public abstract char decodeImmCharRef(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate short field.
     */
    public abstract short decodeImmShortRef(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate int field.
     */
    public abstract int decodeImmIntegerRef(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate long field.
     */
    public abstract long decodeImmLongRef(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate float field.
     */
    public abstract float decodeImmFloatRef(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate double field.
     */
    public abstract double decodeImmDoubleRef(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate boolean field.
     */
    public abstract boolean decodeImmBooleanRef(byte [] buf, int offset);

    /** 
     * Decodes an in-memory immediate string.
     */
    public abstract String decodeImmStringRef(byte [] buf, int offset);

    /** 
     * Determines whether the specified object can be encoded as an imm object ref.
     */
    public final boolean isImmRefEncodable(Object o, boolean isField) {
	if (o instanceof String) {
	    // A string can be encoded as immediate only when it is a field, the session setting is on,
	    // and the subclass accepts that string.
	    return sessionUsesImmediateStrings && isField && isImmRefEncodable((String) o);
	}
	else {
	    // Any object that is not a primitive wrapper, such as an arbitrary object, gets a null
	    // pinfo here and so is reported as not encodable.
	    JavaPrimInfo pinfo = Utilities.findPrimitiveWrapperInfo(o);
	    return (pinfo != null && isImmRefEncodable(pinfo.typeCode));
	}
    }

    /** 
     * Returns true if a primitive of the specified type code can be encoded
     * as an immediate object reference.
     */
    protected abstract boolean isImmRefEncodable(int javaPrimitiveTypeCode); 

    /** 
     * Returns true if the specified string can be encoded as an immediate
     * object reference.
     */
    protected abstract boolean isImmRefEncodable(String s);

    /** 
     * Encode methods for immediate references to primitives and strings
     */
    public abstract void encodeImmByteRef(byte[] buf, int offset, byte val); 

    public abstract void encodeImmCharRef(byte[] buf, int offset, char val); 

    public abstract void encodeImmShortRef(byte[] buf, int offset, short val); 

    public abstract void encodeImmIntegerRef(byte[] buf, int offset, int val); 

    public abstract void encodeImmLongRef(byte[] buf, int offset, long val); 

    public abstract void encodeImmFloatRef(byte[] buf, int offset, float val); 

    public abstract void encodeImmDoubleRef(byte[] buf, int offset, double val); 

    public abstract void encodeImmBooleanRef(byte[] buf, int offset, boolean val); 

    public abstract void encodeImmStringRef(byte[] buf, int offset, String val); 

    //=======================================================================
    // Encoding Methods
    //=======================================================================

    /** Encodes an object reference into buf at offset. */
    public abstract void encodeObjRef(byte[] buf, int offset, ObjectReference ref);

    /**
     * Encodes a null object reference into buf at offset.
     */
    public abstract void encodeNull(byte[] buf, int offset);

    /** 
     * Reads a byte from buf at offset.
     */
    public static byte decodeByte(byte[] buf, int offset) {
	return buf[offset];
    }
    
    /** 
     * Reads a big-endian char from buf at offset.
     */
    public static char decodeChar(byte[] buf, int offset) {
	return (char)decodeShort(buf, offset);
    }
    
    /** 
     * Reads a big-endian short from buf at offset.
     */
    public static short decodeShort(byte[] buf, int offset) {
	// The high byte keeps its sign and the low byte is masked, so after the cast bytes 0xFF 0xFE
	// give (short)-2.
	return (short)(buf[offset++] << 8  | buf[offset] & 0xFF);
    }
    
    /** 
     * Reads a big-endian int from buf at offset.
     */
    public static int decodeInt(byte[] buf, int offset) {
	// Only the top byte keeps its sign, which the shift into bit 31 makes correct. For example FF
	// FF FF FE gives -2.
	int value = buf[0 +offset] << 24;
	value |= (buf[1+offset] & 0xFF) << 16;
	value |= (buf[2+offset] & 0xFF) << 8;
	value |= buf[3+offset] & 0xFF;
	return value;
    }

    /** 
     * Reads a big-endian 3 byte int from buf at offset.
     */
    public static int decode3ByteInt(byte[] buf, int offset) {
	// The top byte is sign-extended, so the result ranges from -2^23 to 2^23-1. For example FF FF
	// FF gives -1.
	int value =         buf[0 +offset] << 16;
	value |= (buf[1+offset] & 0xFF) << 8;
	value |= buf[2+offset] & 0xFF;
	return value;
    }
    
    /**
     * Loads a long from the specified byte array at the specified offset.
     */
    public static long decodeLong(byte[] buf, int offset) {
	// The low word is masked with 0xFFFFFFFFL so that its sign bits do not overwrite the high
	// word.
	return (((long)decodeInt(buf, offset))<<32) | (0xFFFFFFFFL & decodeInt(buf, offset+4));
    }
    
    /** 
     * Loads a float from the specified byte array at the specified offset.
     * @see #decodeInt
     */
    public static float decodeFloat(byte[] buf, int offset) {
	return Float.intBitsToFloat(decodeInt(buf, offset));
    }
    
    /** 
     * Loads a double from the specified byte array at the specified offset.
     * @see #decodeLong
     */
    public static double decodeDouble(byte[] buf, int offset) {
	return Double.longBitsToDouble(decodeLong(buf, offset));
    }
    
    /** 
     * Loads a boolean from the specified byte array at the specified offset.
     * 
     * Any non-zero byte is true.
     * @return the boolean equivalent to value encoded at buffer[offset]
     */
    
    public static boolean decodeBoolean(byte[] buf, int offset) {
	// Any non-zero byte decodes as true, while encodeBoolean writes only 1 or 0.
	return buf[offset] != 0; 
    }
    
    /** 
     * Writes a byte into buf at offset.
     */
    public static void encodeByte(byte[] buf, int offset, byte val) {
	buf[offset] = val;
    }
    
    /** 
     * Writes a big-endian char into buf at offset.
     */
    public static void encodeChar(byte[] buf, int offset, char val) {
	encodeShort(buf,offset,(short)val);
    }
    
    /** 
     * Writes a big-endian short into buf at offset.
     */
    public static void encodeShort(byte[] buf, int offset, short val) {
	// The unsigned shift sends the high byte first, which is big-endian order and matches
	// decodeShort.
	buf[offset++] = (byte) (val >>> 8);
	buf[offset] = (byte) val;
    }
    
    /** 
     * Writes a big-endian int into buf at offset.
     */
    public static void encodeInt(byte[] buf, int offset, int val) {
	buf[offset++] = (byte) (val >>> 24);
	buf[offset++] = (byte) (val >>> 16);
	buf[offset++] = (byte) (val >>> 8);
	buf[offset] = (byte) val;
    }
    
    /** 
     * Zeroes the 4 bytes at offset.
     */
    protected static void encodeIntZero(byte[] buf, int offset) {
	buf[offset+3] = (byte) 0;
	buf[offset+2] = (byte) 0;
	buf[offset+1] = (byte) 0;
	buf[offset] = (byte) 0;
    }
    
    /** 
     * Sets the 4 bytes at offset to -1.
     */
    protected static void encodeIntMinusOne(byte[] buf, int offset) {
	buf[offset+3] = (byte) -1;
	buf[offset+2] = (byte) -1;
	buf[offset+1] = (byte) -1;
	buf[offset] = (byte) -1;
    }
    
    /** 
     * Writes the low 3 bytes of an int big-endian into buf at offset.
     */
    public static void encode3ByteInt(byte[] buf, int offset, int val) {
	// Only the low 24 bits are written; higher bits are dropped.
	buf[offset++] = (byte) (val >>> 16);
	buf[offset++] = (byte) (val >>> 8);
	buf[offset] = (byte) val;
    }
    
    /**
     * Writes a big-endian long into buf at offset.
     */
    public static void encodeLong(byte[] buf, int offset, long val) {
	encodeInt(buf,offset,(int)(val >>> 32));
	encodeInt(buf,(offset+4),(int)(val));
    }
    
    /**
     * Stores a float into the specified byte array at the specified offset.
     * @see #encodeInt
     */
    public static void encodeFloat(byte[] buf, int offset, float val) {
	encodeInt(buf, offset, Float.floatToIntBits(val));
    }
    
    /**
     * Stores a double into the specified byte array at the specified offset.
     * @see #encodeLong
     */
    public static void encodeDouble(byte[] buf, int offset, double val) {
	encodeLong(buf, offset, Double.doubleToLongBits(val));
    }
    
    /**
     * Stores a boolean as 1 or 0 into the specified byte array at the specified offset.
     */
    public static void encodeBoolean(byte[] buf, int offset, boolean val) {
	buf[offset] = (val? (byte) 1 : (byte) 0);
    }
    
    /**
     * Decodes the stored contents of obj, starting at index, into the
     * given Java array.
     */
    void decodeArrayContents(GenericObject obj, int index, Object arr) {
	// Component types are checked by identity against the primitive TYPE classes. Any other type
	// that is not exactly Reference.class is treated as an Object[] of references.
	Class elemClass = arr.getClass().getComponentType() ;
	if (elemClass == Byte.TYPE) 
	    decodeByteArray(obj, index, (byte []) arr);
	else if (elemClass == Character.TYPE) 
	    decodeCharArray(obj, index, (char []) arr);
	else if (elemClass == Short.TYPE) 
	    decodeShortArray(obj, index, (short []) arr);
	else if (elemClass == Integer.TYPE) 
	    decodeIntArray(obj, index, (int []) arr);
	else if (elemClass == Long.TYPE) 
	    decodeLongArray(obj, index, (long []) arr);
	else if (elemClass == Float.TYPE)
	    decodeFloatArray(obj, index, (float []) arr);
	else if (elemClass == Double.TYPE)
	    decodeDoubleArray(obj, index, (double []) arr);
	else if (elemClass == Boolean.TYPE)
	    decodeBooleanArray(obj, index, (boolean []) arr);
	else if (elemClass == Reference.class) 
	    decodeReferenceArray(obj, index, (Reference []) arr);
	else 
	    decodeObjectReferenceArray(obj, index, (Object []) arr);
    }
    /**
     * Decodes the stored contents of obj, starting at index, into the
     * given Reference array using the given reference type.
     */
    void decodeReferenceArrayContents(GenericObject obj, int index, Reference [] arr, ReferenceType rt) {
	decodeReferenceArray(obj, index, arr, rt);
    }
    /**
     * Decodes the stored contents of obj into the given Java array.
     */
    void decodeArrayContents(GenericObject obj, Object arr) {
	decodeArrayContents(obj, 0, arr);
    }
    
    /**
     * Decodes the stored contents of obj into the given Reference array.
     */
    void decodeReferenceArrayContents(GenericObject obj, Reference [] arr, ReferenceType rt) {
	decodeReferenceArrayContents(obj, 0, arr, rt);
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * byte array.
     */
    private static void decodeByteArray(GenericObject obj, int index, byte [] arr) {
	int count = arr.length;
	if (count == 0) return; 
	byte ptr[] = obj.rep; 
 	// Elements 1..count-1 are copied before element 0, as in every decode loop below. A
 	// zero-length array returns before this line, so the count arr.length-1 is never negative.
 	java.lang.System.arraycopy(ptr, index+1, arr, 1, arr.length-1);
	arr[0] = ptr[index];
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * char array.
     */
    
    private static void decodeCharArray(GenericObject obj, int index, char [] arr) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	for (int i=1; i<count; i++,dex+=charSize) {
	    arr[i] = decodeChar(ptr, dex+charSize);
	}
	// Element 0 is decoded last, after the loop. Element i is read at index + i*charSize: the
	// loop's dex starts at index, and each read adds one more charSize.
	arr[0] = decodeChar(ptr, index);
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * short array.
     */
    private static void decodeShortArray(GenericObject obj, int index, short [] arr) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	for (int i=1; i<count; i++,dex+=shortSize) {
	    arr[i] = decodeShort(ptr, dex+shortSize);
	}
	arr[0] = decodeShort(ptr, index);
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * int array.
     * @see #decodeInt
     */
    private static void decodeIntArray(GenericObject obj, int index, int [] arr) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	for (int i=1; i<count; i++,dex+=intSize) {
	    arr[i] = decodeInt(ptr, dex+intSize);
	}
	arr[0] = decodeInt(ptr, index);
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * array of Reference types, using the reference type of the
     * array's component type.
     */
    
    private static void decodeReferenceArray(GenericObject obj, int index, Reference [] arr) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	ReferenceType rt = 
	    ReferenceType.getReferenceType(arr.getClass().getComponentType());
	// dex starts one reference past index, so element i is read at index + i*rt.size(), and
	// element 0 is read last at index.
	dex+=rt.size();
	for (int i=1; i<count; i++,dex+=rt.size()) {
	    arr[i] = rt.decode(ptr,dex);
	}
	arr[0] = rt.decode(ptr,index);
    }
    /** 
     * Copies in-memory array contents into this Java array 
     * of Reference types, using the given reference type.
     */
    private static void decodeReferenceArray(GenericObject obj, int index, Reference [] arr, ReferenceType rt) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	dex+=rt.size();
	for (int i=1; i<count; i++,dex+=rt.size()) {
	    arr[i] = rt.decode(ptr,dex);
	}
	arr[0] = rt.decode(ptr,index);
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * long array.
     * @see #decodeLong
     */
    private static void decodeLongArray(GenericObject obj, int index, long [] arr) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	// The step is the literal 8, which equals longSize, so element i is read at index + i*8.
	for (int i=1; i<count; i++,dex+=8) {
	    arr[i] = decodeLong(ptr, dex+longSize);
	}
	arr[0] = decodeLong(ptr, index);
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * float array
     * @see #decodeFloat
     */
    private static void decodeFloatArray(GenericObject obj, int index, float [] arr) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	// The step is intSize, which equals floatSize (4). The read position of each element is the
	// same as in the int loop.
	for (int i=1; i<count; i++,dex+=intSize) {
	    arr[i] = decodeFloat(ptr, dex+floatSize);
	}
	arr[0] = decodeFloat(ptr, index);
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * double array
     * @see #decodeDouble
     */
    private static void decodeDoubleArray(GenericObject obj, int index, double [] arr) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	for (int i=1; i<count; i++,dex+=longSize) {
	    arr[i] = decodeDouble(ptr, dex+doubleSize);
	}
	arr[0] = decodeDouble(ptr, index);
    }
    
    /** 
     * Copies in-memory array contents into this Java
     * boolean array
     * @see #decodeBoolean
     */
    private static void decodeBooleanArray(GenericObject obj, int index, 
						  boolean [] arr) {
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = obj.rep; 
	int dex = index;
	for (int i=1; i<count; i++,dex+=booleanSize) {
	    arr[i] = decodeBoolean(ptr, dex+booleanSize);
	}
	arr[0] = decodeBoolean(ptr, index);
    }
    
    /** 
     * Resolves the in-memory object references into this Java
     * <code>arr[]</code> through the current object manager.
     */
    private void decodeObjectReferenceArray(GenericObject referrer, int index, Object [] arr) {
	ObjectManager om = ObjectManager.assureCurrent();
	int count = arr.length;
	if (count == 0) return;
	byte ptr[] = referrer.rep; 
	int dex = index;
	// ObjectManager.assureCurrent() runs before the zero-length check, so it runs even for an
	// empty array. Element i is read at index + i*referenceSize.
	dex+=referenceSize;
	for (int i=1; i<count; i++,dex+=referenceSize) {
	    arr[i] = om.getJavaReference(ptr, dex);
	}
	arr[0] = om.getJavaReference(ptr, index);
    }
    
    //=========================================================================
    // Formatting
    //=========================================================================
    
    static String printBytes(byte[] buf ) {
	StringBuffer s = new StringBuffer();
	for( int i=0; i< buf.length; i++ ) {
	    // Each byte is printed as unpadded hex, so 0x0A prints as "a".
	    s.append(Integer.toHexString((int)buf[i] & 0xFF));
	    s.append(" ");
	}
	return s.toString();
    }
    
    
    
    //=========================================================================
    // Encoding Methods
    //=========================================================================
    
    /**
     * Encodes the contents of a Java array into the stored
     * representation of obj, starting at offset.
     * @see #encodeByteArray
     * @see #encodeShortArray
     * @see #encodeCharArray
     * @see #encodeIntArray
     * @see #encodeReferenceArray
     * 
     */
    void encodeArrayContents(GenericObject obj, int offset, Object arr) {
	Class elemClass = arr.getClass().getComponentType() ;
	if (elemClass == Byte.TYPE) 
	    encodeByteArray(obj, offset, (byte []) arr);
	else if (elemClass == Character.TYPE) 
	    encodeCharArray(obj, offset, (char []) arr);
	else if (elemClass == Short.TYPE) 
	    encodeShortArray(obj, offset, (short []) arr);
	else if (elemClass == Integer.TYPE) 
	    encodeIntArray(obj, offset, (int []) arr);
	else if (elemClass == Long.TYPE) 
	    encodeLongArray(obj, offset, (long []) arr);
	else if (elemClass == Float.TYPE) 
	    encodeFloatArray(obj, offset, (float []) arr);
	else if (elemClass == Double.TYPE) 
	    encodeDoubleArray(obj, offset, (double []) arr);
	else if (elemClass == Boolean.TYPE) 
	    encodeBooleanArray(obj, offset, (boolean []) arr);
	else if (elemClass == Reference.class) 
	    encodeReferenceArray(obj, offset, (Reference []) arr);
	else 
	    encodeObjectReferenceArray(obj, offset, (Object []) arr);
    }
    
    /** 
     * Extension for encoding an array of Reference types.
     */
    void encodeReferenceArrayContents(GenericObject obj, int offset,
			      Reference [] arr, ReferenceType rt) {
	encodeReferenceArray(obj, offset, arr, rt);
    }

    /**
     * Encodes the contents of a Java array into the stored
     * representation of obj.
     */
    void encodeArrayContents(GenericObject obj, Object arr) {
	encodeArrayContents(obj, 0, arr);
    }
    
    /**
     * Encodes the contents of a Reference array into the stored
     * representation of obj using the given reference type.
     */
    void encodeReferenceArrayContents(GenericObject obj, Reference [] arr, ReferenceType rt) {
	encodeReferenceArrayContents(obj, 0, arr, rt);
    }
    
    /** 
     * Writes the contents of a Java byte array into the stored representation
     */
    private static void encodeByteArray(GenericObject obj, int offset, byte [] arr) {
	byte ptr[] = obj.rep; 
	// The bytes are written without any bounds check beyond what System.arraycopy itself enforces.
	java.lang.System.arraycopy(arr, 0, ptr, offset, arr.length);
    }
    
    /** 
     * Writes the contents of a Java char array into the stored representation
     */
    private static void encodeCharArray(GenericObject obj, int offset, char [] arr) {
	int count = arr.length;
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=charSize) {
	    encodeChar(ptr, dex, arr[i]);
	}
    }
    
    /** 
     * Writes the contents of a Java short array into the stored representation
     */
    private static void encodeShortArray(GenericObject obj, int offset, short [] arr) {
	int count = arr.length;
	byte ptr[]= obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=shortSize) {
	    encodeShort(ptr, dex, arr[i]);
	}
    }
    
    /** 
     * Writes the contents of a Java int array into the stored representation
     */
    private static void encodeIntArray(GenericObject obj, int offset, int [] arr) {
	int count = arr.length;
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=intSize) {
	    encodeInt(ptr,dex, arr[i]);
	}
    }
    
    /** 
     * Writes the contents of a Reference Java array into the stored
     * representation, using the reference type of the first element.
     */
    private static void encodeReferenceArray(GenericObject obj, int offset, 
						    Reference [] arr) {
	int count = arr.length;
	if (count == 0) return;
	// Only the first element's REFTYPE() chooses the encoding and stride for the whole array, so
	// every element is written with that one type. An empty array returns first because arr[0]
	// does not exist.
	ReferenceType rt = arr[0].REFTYPE();
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=rt.size()) {
	    rt.encode(ptr,dex, arr[i]);
	    }
    }
    
    /** 
     * Writes the contents of a Reference Java array into the stored representation.
     */
    private static void encodeReferenceArray(GenericObject obj, int offset, 
						    Reference [] arr, ReferenceType rt) {
	int count = arr.length;
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=rt.size()) {
	    rt.encode(ptr,dex, arr[i]);
	    }
    }
    
    /** 
     * Writes the contents of a Java long array into the stored representation
     */
    private static void encodeLongArray(GenericObject obj, int offset, long [] arr) {
	int count = arr.length;
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=longSize) {
	    encodeLong(ptr, dex, arr[i]);
	}
    }
    
    /** 
     * Writes the contents of a Java float array into the stored representation
     */
    private static void encodeFloatArray(GenericObject obj, int offset, float [] arr) {
	int count = arr.length;
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=floatSize) {
	    encodeFloat(ptr, dex, arr[i]);
	}
    }
    
    /** 
     * Writes the contents of a Java double array into the stored representation
     */
    private static void encodeDoubleArray(GenericObject obj, int offset, double [] arr) {
	int count = arr.length;
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=doubleSize) {
	    encodeDouble(ptr, dex, arr[i]);
	}
    }
    
    /** 
     * Writes the contents of a Java boolean array into the stored representation
     */
    private static void encodeBooleanArray(GenericObject obj, int offset, 
						  boolean [] arr) {
	int count = arr.length;
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=booleanSize) {
	    encodeBoolean(ptr, dex, arr[i]);
	}
    }
    
    /** 
     * Writes references to the objects of a Java <code>Object[]</code> into
     * the stored representation, through the current object manager.
     */
    private void encodeObjectReferenceArray(GenericObject obj, int offset, Object [] arr) {
	ObjectManager om = ObjectManager.assureCurrent();
	// Every element is written through putJavaReference with this same cluster, the cluster of the
	// object that holds the array.
	Cluster clust = ObjRefUtils.getCluster(obj.objRef);
	int count = arr.length;
	byte ptr[] = obj.rep; 
	int dex = offset;
	for (int i=0; i< count; i++, dex+=referenceSize) {
	    om.putJavaReference(ptr, dex, arr[i], clust, true);
	}
    }
    
    //------------------------------------------------------------------------
    // Mixed
    //------------------------------------------------------------------------
    public boolean isRawLocation(byte[] buf, int offset) {
	// 16 is the type code of a raw location
	return (decodeObjRefTypeCode(buf, offset) == 16); 

    }
    /** 
     * Returns the utf-8 encoded length of a string.
     */ 
    public static int UTF8Length(char data[], int dataLen) {
	int utfBytes = 0;
	for (int i=0; i< dataLen; i++) {
	    char b = data[i];
	    // Char 0 falls outside 0x01..0x7F, so it is counted as two bytes. This matches the
	    // two-byte form that encodeString writes for it.
	    if (b >= 0x01 && b <= 0x7F) {
		utfBytes++;
	    } else if (b > 0x07FF) {
		utfBytes+=3;
	    } else {
		utfBytes+=2;
	    }
	}
	return utfBytes;      
    }
    
    /**
     * Writes a sequence of utf-8 encoded characters into a 
     * byte array and returns the index after the last byte written.
     *
     * Surrogates and UTF-8 for character codes in the range
     * U+10000 to U+10FFFF are specifically not handled by these
     * methods.
     */ 
    public static int encodeString(byte[] buf, int offset, char[] data, 
				   int dataLen) {
	for (int i=0; i< dataLen; i++) {
	    char b = data[i];
	    // Char 0 is written as the two bytes 0xC0 0x80, never as a single zero byte. A char above
	    // 0x07FF takes three bytes; for example 0x20AC is written as E2 82 AC.
	    if (b >= 0x01 && b <= 0x7F) {
		buf[offset++] = (byte) b;
	    } else if (b > 0x07FF) {
		buf[offset++] = (byte) (0xE0 | ((b >> 12) & 0x0F));
		buf[offset++] = (byte) (0x80 | ((b >>  6) & 0x3F));
		buf[offset++] = (byte) (0x80 | ((b >>  0) & 0x3F));
	    } else {
		// This is the two-byte form for 0x0080..0x07FF and for char 0. For example 0x00E9 is
		// written as C3 A9.
		buf[offset++] = (byte) (0xC0 | ((b >>  6) & 0x1F));
		buf[offset++] = (byte) (0x80 | ((b >>  0) & 0x3F));
	    }
	}
	return offset;
    }

    /**
     * Converts sizeInBytes UTF-8 formatted bytes of buf, starting at
     * offset, into a string, using out as the character buffer.
     * Only 1-3 byte UTF-8 encodings are accepted.
     */
    public static String decodeString(byte []buf, int offset, int 
					     sizeInBytes, char[] out)
    {
	int len = 0;
	int x,y,z;
  
	int start = offset;
	int end   = start + sizeInBytes;
	int i     = start;
    
	while (i < end) 
	    {
		x = (int) buf[i++];

		// All One-byte UTF-8 characters
		if ((x & 0x80) == 0)    
		    out[len++] = (char) (x & 0x7F);
		
		// Two- and three-byte UTF-8 characters
		else
		    {   
			// The top four bits of the lead byte pick the form. 8-11 are trailer bytes, 12-13
			// start a two-byte char, 14 starts a three-byte char, and 15 is rejected.
			switch ((x & 0xFF) >>> 4) {
			case 8: case 9: case 10: case 11:
			  throw new FatalInternalException("Invalid UTF8 encoding.  Out of sequence trailer byte encountered.");
			case  12: case  13:    // (Two-byte character)
			    // The lead byte was already consumed, so i >= end means the trailer byte lies past
			    // sizeInBytes.
			    if (i >= end) {
			      // truncated 2-byte character
			      throw new FatalInternalException("Invalid UTF8 encoding.  Encountered a truncated utf8 string.");
			    }
			    y = (int) buf[i++];
			    if ((y & 0xC0) != 0x80) {   // Check second byte
			      // malformed two-byte character
			      throw new FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");     
			    }   
			    // This reverses the two-byte form: C0 80 decodes back to char 0.
			    out[len++] = (char) (((x & 0x1F) << 6) | (y & 0x3F));
			    break;
	    
			case  14:    // (Three-byte character)
                              // A three-byte char needs both buf[i] and buf[i+1] to be before end.
                              if (i+1 >= end) {
				// truncated 3-byte character
				throw new FatalInternalException("Invalid UTF8 encoding");
			      }
 
			    y = (int) buf[i++];
			    z = (int) buf[i++];
			    if (((y & 0xC0) != 0x80) || ((z & 0xC0) != 0x80)) {   // Check second and third bytes
				// malformed three-byte character
			      throw new FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
			    }
			    out[len++] = (char) (((x & 0x0F) << 12)
						 | ((y & 0x3F) << 6)
						 | ((z & 0x3F) << 0));
			    break;
	    
			default:
			  throw new FatalInternalException("Invalid UTF8 encoding. A byte encoding exceeding three bytes was detected.");
			}
		    }
	    }

	// out must hold at least sizeInBytes chars, because each input byte yields at most one char.
	return new String(out,0,len);
    }

    /**
     * Reads the UTF-8 bytes of one char from the ByteIterator and
     * returns the char.
     */
    public static char decodeUTF8Bytes(ByteIterator bi)
    {
      int x,y,z;
      x = (int) bi.next();

      // All One-byte UTF-8 characters
      if ((x & 0x80) == 0)    
	return ((char) (x & 0x7F));
      // Two- and three-byte UTF-8 characters
      else
	{   
	  switch ((x & 0xFF) >>> 4) {
	  case 8: case 9: case 10: case 11:
	    throw new FatalInternalException("Invalid UTF8 encoding.  Out of sequence trailer byte encountered.");
	  case  12: case  13:    // (Two-byte character)
	    // If the iterator runs out with NoSuchElementException, this is reported as a truncated
	    // encoding, not passed on to the caller.
	    try {
	      y = (int) bi.next();
	      if ((y & 0xC0) != 0x80) {   // Check second byte
		// malformed two-byte character
		throw new FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");     
	      }   
	    } catch (NoSuchElementException nse) {
	      // truncated 2-byte character
	      throw new FatalInternalException("Invalid UTF8 encoding.  Encountered a truncated utf8 string.");
	    }
	    return ((char) (((x & 0x1F) << 6) | (y & 0x3F)));
	  case  14:    // (Three-byte character)
	    try {
	      y = (int) bi.next();
	      z = (int) bi.next();
	      if (((y & 0xC0) != 0x80) || ((z & 0xC0) != 0x80)) {   // Check second and third bytes
		// malformed three-byte character
		throw new FatalInternalException("Invalid UTF8 encoding.  Incorrect trailer byte encoding.");
	      }
	    } catch (NoSuchElementException nse) {
	      // truncated 3-byte character
	      throw new FatalInternalException("Invalid UTF8 encoding");
	    }
	    return ((char) (((x & 0x0F) << 12)
			    | ((y & 0x3F) << 6)
			    | ((z & 0x3F) << 0)));
	  default:
	    throw new FatalInternalException("Invalid UTF8 encoding. A byte encoding exceeding three bytes was detected.");
	  }
	}
    }



    public int arrayElementSize( int  typeCode) {
	// A one-dimensional array of primitives uses the size of its primitive element. Every other
	// array, including a multi-dimensional one, stores references of referenceSize each.
	int baseTypeCode = Utilities.arrayElementTypeCode(typeCode);
	if(Utilities.isPrimitiveTypeCode(baseTypeCode) &&
				Utilities.arrayDimensions(typeCode) == 1) {
	    return Utilities.primitiveLinearRepSize(baseTypeCode);
	} else {
	    return referenceSize; 
	}
    }

}

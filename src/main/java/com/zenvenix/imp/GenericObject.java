/*
 * Holds one stored object's bytes in the rep buffer and reads and writes its fields as typed
 * values at offsets taken from a per-type mapping table supplied by the schema manager. Instances
 * come from the object manager's theGOPool: the static allocate methods work out the byte size for
 * a type and element count, take a pool element of that size, then bind it to an object reference
 * and mapping table through initialize. Each typed get or set finds its offset as
 * mappingTable[index + fieldNumberOffset] and hands the encoding to ObjectAccess, to a
 * ReferenceType for lazy references, or to the object manager for Java references and embedded
 * objects. check and showObj walk the same reference slots, through ObjectReferencesEnumeration,
 * to validate or print them. Subclasses supply fetch, the server store and create calls, and the
 * stored size, and deallocate hands the instance back to the pool.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Placement;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.tools.AccumulatorEntry;

import java.io.PrintStream;

/**
 * This class holds an object's linear representation together with the
 * mapping table that gives access to the object's data members and array
 * elements as typed values.
 * Instances are pooled by the ObjectManager's <code>theGOPool</code>.
 *
 * <p>The typed get/set methods are final and are the lowest level access to
 * an object's data.
 *
 * <p>The mappingTable stores the offsets into the data block that holds the
 * data member values of an object. It is provided by the SchemaManager.
 */
public abstract class GenericObject
    extends com.zenvenix.GenericObject implements PoolElement
{
    // make contents more easily accessible to other classes in this package
    protected byte            rep[];
    /**
     * Logical length recorded by setSize; it is kept apart from rep.length, which getSize reports
     * as the buffer's capacity.
     */
    private int               length;
    /**
     * Byte offsets into rep, indexed by field index plus the ClassInfo's fieldNumberOffset;
     * initialize replaces it on every allocation.
     */
    protected int             mappingTable[];
    /**
     * Set once by the constructor; setAuxData refuses any other manager, so a pooled instance
     * stays tied to this one manager.
     */
    protected ObjectManager   objectManager;
    //inline chain field for the pool
    PoolElement               next;
    //The object reference for this GO
  protected ObjectReference objRef;

    // a single allocated objRef to avoid extra allocation costs
    private MutatingObjRef cachedObjRef;

    // state flags for verifying the contents of a GenericObject
    private final static int    FIND_OBJECTS        = 1;
    private final static int    MIGRATE_STRINGS     = 2;
    private final static int    THROW_NON_STRING_EXCEPTION = 3;
    private final static int    THROW_ANY_EXCEPTION = 4;

    // return values from the verification routine
    private final static int    FOUND_STRING = 1;
    private final static int    FOUND_NON_STRING = 2;
    private final static int    FOUND_NOTHING = 3;


    /**
     * rep stays null until initialize(int) or setData supplies a buffer, so no typed accessor may
     * run before that.
     */
    protected GenericObject( ObjectManager _objectManager )
    {
        objectManager = _objectManager;
    }

    /**
     * Reflection services. Return the java.lang.Class representing the
     * class of object that this instance represents.
     */
    public Class getGenericObjectClass()
        throws java.lang.ClassNotFoundException
    {
        // Reads the type code from objRef, so a reference must already be bound by one of the
        // allocate methods.
        return objectManager.schemaManager.getClassDescriptor(objRef.getAFTypeCode());
    }


    // return shared GenericObjects
    private final static GenericObject allocate(
        ObjectManager     _objectMgr,
        ObjectReference   _objRef,
        boolean           fetch)
  {
        // Type code and element count come from the reference; linearRepSize turns them into the
        // byte size the pool needs to pick an element whose buffer fits.
        int t = _objRef.getAFTypeCode();
        int arrayElementCount = _objRef.getArrayElementCount();

    int sz = _objectMgr.schemaManager.linearRepSize( t, arrayElementCount );

    GenericObject g = ( GenericObject ) _objectMgr.theGOPool.get( _objectMgr, sz, fetch );

    // The pool may return null, depending on fetch; then nothing is bound and the caller receives
    // null.
    if ( g != null ) {
      g.initialize( _objectMgr, _objRef, t );
    }

    return g;
  }

  /**
   * Allocates a GenericObject for a non-array value of type <code>t</code>
   * that is stored inside of another object.
   * @param   _objectMgr objectManager
   * @param   parent the <code>ObjectReference</code> referring to the object containing
   *            the value encoded in this <code>GenericObject</code> instance.
   * @param   t attribute type code
   * @return  the allocated GenericObject
   */
  static GenericObject allocateEmbedded(
        ObjectManager     _objectMgr,
        ObjectReference   parent,
        int               t) {
    // Element count 0 because the value is not an array. objRef is bound to the parent while the
    // mapping table comes from t, so methods that read the type from objRef
    // (getGenericObjectClass, makeReferencesNull, check) see the parent's type, and setClassField
    // uses the parent's cluster.
    int sz = _objectMgr.schemaManager.linearRepSize( t, 0 );
    GenericObject g = ( GenericObject ) _objectMgr.theGOPool.get( _objectMgr, sz, false);
    g.initialize(_objectMgr, parent, t );
    return g;
  }

    /**
     * allocate generic object for the given object, using this
     * GenericObject's cached object reference.
     * @param   _objectMgr        the ObjectManager
     * @param   place             place of object that is the subject of this
     *              <code>GenericObject</code> instance.
     * @param   o                  the object
     * @param   fetch              passed on to the pool
     * @return  the allocated GenericObject, or null if the pool returned none
     */
    public final static GenericObject allocate(
        ObjectManager     _objectMgr,
        Placement         place,
        Object            o,
        boolean           fetch)
  {
        // Type code and element count are derived from the Java object itself rather than from a
        // stored reference.
        int t = _objectMgr.schemaManager.getAFTypeCode(o);
        int arrayElementCount = _objectMgr.computeArrayElementCount(o);
        int sz = _objectMgr.schemaManager.linearRepSize( t, arrayElementCount);
    GenericObject g = ( GenericObject ) _objectMgr.theGOPool.get( _objectMgr, sz, fetch);

        if (g==null) return null;

        // The mutating reference is created once per pooled instance and reused on every later
        // allocation through this method, so a reference kept from getObjRef() changes when the
        // instance is handed out again.
        if(g.cachedObjRef == null)
            g.cachedObjRef = _objectMgr.objRefFactory.createMutating();

        // Place, type and count are filled in before initialize, so the bound reference describes
        // the current object and not the one from the last reuse.
        g.cachedObjRef.place = place;
        g.cachedObjRef.AFTypeCode = t;
        g.cachedObjRef.arrayElementCount = arrayElementCount;

    g.initialize( _objectMgr, g.cachedObjRef, t );

        return g;
  }

    public final static GenericObject allocate(
        ObjectManager     _objectMgr,
        ObjectReference   _objRef)
    {
      // Same as the private allocate with fetch false.
      return allocate(_objectMgr, _objRef, false);
    }

  /**
   * return <code>this</code> <code>GenericObject</code> to the
   * object manager's pool
   */
  public void deallocate()
  {
    // Only the instance goes back to the pool; rep, objRef and the mapping table keep their old
    // contents until the next allocation overwrites them.
    if (objectManager != null)
        objectManager.theGOPool.ret( this );

  }

  /**
   * Zeroes the linear representation and sets all references to null.
   */
  public void setDefaultContents()
  {
    // Zeroes the whole buffer capacity, not just the logical length. Reference slots then get an
    // explicit null encoding, so they do not depend on zero bytes.
    int len = rep.length;
    for (int i = 0; i < len; i++)
        rep[i] = 0;
    makeReferencesNull();
  }

  /**
   * Writes the null encoding into every reference slot of this object.
   */
  public void makeReferencesNull()
  {
    // Gives the offset of every reference slot for this type and element count; null means no
    // reference layout is known.
    ObjectReferencesEnumeration objRefEnum =
        objectManager.schemaManager.getObjectReferencesEnumeration(objRef.getAFTypeCode(), objRef.getArrayElementCount());
    if (objRefEnum == null)
        return;

    while (objRefEnum.hasMoreElements())
    {
        int offset = objRefEnum.nextElement();
        // Lazy references carry their own ReferenceType with its own null encoding; all other
        // slots use the ObjectAccess encoding.
        if (objRefEnum.isLazyRef())
            objRefEnum.getLazyRefType().encodeNull(rep, offset, objectManager.objectAccess);
        else
            objectManager.objectAccess.encodeNull(rep, offset);
    }
  }

  /**
   * For arrays the slot offset is turned into an element index by dividing by the reference size;
   * for example, with a reference size of 8, offset 24 is reported as element 3.
   */
  private void explainBadReference(PrintStream out, ObjectReference badRef, String reason, int offset)
  {
    out.println();
    if (Utilities.isArrayTypeCode(objRef.getAFTypeCode()))
        out.println("The array element " + offset / objectManager.objectAccess.referenceSize);
    else
        out.println("The data member at offset " + offset);
    out.println("in the object: " + ObjRefUtils.typedOIDString(objRef));
    out.println("contains an invalid reference to " + ObjRefUtils.OIDString(badRef));
    out.println("The reference is invalid because " + reason);
  }

  /**
   * Null and immediate-object slots name no stored object, so they pass without validation. Any
   * other slot is decoded into a fresh reference and validated by sv, and an ObjectException is
   * printed and turns into false. Other exception types propagate to the caller.
   */
  private boolean verifyReference(PrintStream out, int offset)
  {
    if (objectManager.objectAccess.isNull(rep, offset))
        return true;
    if (objectManager.objectAccess.isImmediateObject(rep, offset))
        return true;
    MutatingObjRef ref = objectManager.objRefFactory.createMutating();
    ref.setAttributes(rep, offset);
    try {
        objectManager.sv.validate(ref);
        return true;
    } catch (ObjectException e) {
        explainBadReference(out, ref, e.getMessage(), offset);
        return false;
    }
  }

  /**
   * Null is tested with the lazy type's own encoding, and the lazy reference is built with this
   * object's reference as its owner.
   */
  private boolean verifyLazyReference(PrintStream out, int offset, ReferenceType type)
  {
    if (type.isNullEncoding(rep, offset, objectManager.objectAccess))
        return true;
    ObjectReference ref = objectManager.objRefFactory.createLazyReference(objRef, objectManager.objectAccess,
        rep, offset, type);
    try {
        objectManager.sv.validate(ref);
        return true;
    } catch (ObjectException e) {
        explainBadReference(out, ref, e.getMessage(), offset);
        return false;
    }
  }

  /**
   * Returns an indication of the validity of the information currently stored in
   * this <code>GenericObject</code> instance.
   * @return  true if this GO reveals no detectable invalid references.
   */
    boolean check( PrintStream out)
    {
        boolean okSoFar = true;    // assume the best
        ObjectReferencesEnumeration objRefEnum;

        objRefEnum = this.objectManager.schemaManager.getObjectReferencesEnumeration(objRef.getAFTypeCode(), objRef.getArrayElementCount());

        if (objRefEnum==null)
        // no reference layout is known, so there is nothing to check
            return true;

        while (objRefEnum.hasMoreElements())
        {
            int offset = objRefEnum.nextElement();
            // Non-short-circuit & keeps verifying and reporting every slot after the first
            // failure, while the result still stays false.
            if(objRefEnum.isLazyRef())
                okSoFar = okSoFar & verifyLazyReference(out, offset, objRefEnum.getLazyRefType());
            else
                okSoFar = okSoFar & verifyReference( out, offset);
        }
        return okSoFar;
    }


    /**
     * Every object adds its stored size under its type name to segStats whatever the flags are; a
     * summary row is printed only when showAll or showObj is set, and slot details only when
     * showObj is set.
     */
    void showObj(
        ObjectReference goOR, PrintStream out,
        Accumulator segStats,
        boolean      showAll, boolean showObj)
    {
        int   len       = serverStorageSize();
        String typeName = null;
        int    afTypeCode = goOR.getAFTypeCode();
        boolean isArrayObject= Utilities.isArrayTypeCode(afTypeCode);
        boolean isStringObject=false;
        int element_count=0;

        // decode class name/array specifier
        if (isArrayObject) {
            // String-typed arrays take the name java.lang.String with one dimension removed, so a
            // one-dimensional one is shown as a single string object and its value is printed. For
            // example, two dimensions give java.lang.String[]. Other element types get their
            // schema name plus one [] per dimension.
            element_count=goOR.getArrayElementCount();
            int element_type = Utilities.arrayElementTypeCode(afTypeCode);
            int array_dim = Utilities.arrayDimensions(afTypeCode);
            // 15 is the java.lang.String element type code
            if (Utilities.isStringTypeCode(afTypeCode) ||
                element_type==15){
                typeName = "java.lang.String";
                if (array_dim==1) isStringObject=true;
                array_dim--;
            } else
         typeName=objectManager.schemaManager.getTypeName(element_type);
            for (int i=0; i<array_dim; i++) typeName+="[]";

        } else {
            typeName=ObjRefUtils.typeString(goOR);
        }
        segStats.Accumulate(typeName, len);

        if (showAll || showObj) {

            String             OIDName;
            String             num_entries;

            OIDName     = ObjRefUtils.OIDString(goOR);
            num_entries = Integer.toString(len);
            String elements = "";
            if (isArrayObject) elements=Integer.toString(element_count);
            // Columns are the OID padded to 18, the element count (empty for non-arrays) padded to
            // 12, and the stored size padded to 12, followed by the type name.
            out.println(AccumulatorEntry.padLeft(OIDName,     18) +
                    AccumulatorEntry.padLeft(elements,     12) +
                        AccumulatorEntry.padLeft(num_entries, 12) + "  " +
                        typeName);
        }

        // Arrays pass their element count so the reference layout covers every element; regular
        // objects pass 0.
        if (showObj) {
            // just display the string value in place of other attr/elements.
            if (isStringObject)
                showStringValue(element_count, out);
            else if (isArrayObject)
                showReferences(afTypeCode, element_count, out);
            else
                // regular object
                showReferences(afTypeCode, 0, out);
            out.println();
        }
    }

    /**
     * The array's element count is used as the character count, decoded from offset 0 of rep.
     */
    private void showStringValue (int strlength, PrintStream out) {
    ObjectAccess acc = objectManager.objectAccess;

        char[] buffer = new char[strlength];
        String s=acc.decodeString(rep, 0, strlength, buffer);
        out.println("        Value: \""+s+"\"");
    }

    /**
     * Prints one line per reference slot: the offset, then "::" for lazy references or ":" for
     * plain ones, then the OID, the null marker or the immediate object's text. One mutating
     * reference and one buffer are reused for all slots, and the buffer is cleared after each
     * line.
     */
    private void showReferences(int parentACFTypeCode, int arraySize, PrintStream out) {
    ObjectManager om = objectManager;
    ObjectAccess acc = om.objectAccess;
    MutatingObjRef obj = om.objRefFactory.createMutating();

    // Get all of the object references from the parent
    ObjectReferencesEnumeration refEnum=om.schemaManager.getObjectReferencesEnumeration(parentACFTypeCode, arraySize);
    if (refEnum!=null && refEnum.hasMoreElements())
    {
        // Print the references.
        out.println("        Contains references:");
        StringBuffer tmpBuf = new StringBuffer();
        int offset;
        while (refEnum.hasMoreElements()) {
            offset=refEnum.nextElement();

            // one line per reference: offset followed by the referenced OID
            tmpBuf.append(AccumulatorEntry.padLeft(Integer.toString(offset), 15));

            if (refEnum.isLazyRef())
            {
                tmpBuf.append(":: ");
                ReferenceType type = refEnum.getLazyRefType();
                if(type.isNullEncoding(rep, offset, acc))
                    tmpBuf.append(ObjRefUtils.nullOIDString);
                else {
                    Reference lazyref = type.decode(rep, offset, acc);
                    tmpBuf.append(ObjRefUtils.OIDString(lazyref.getOID()));
                }
            }
            else
            {
                tmpBuf.append(": ");
                if (acc.isNull(rep, offset))
                    tmpBuf.append(ObjRefUtils.nullOIDString);
                else if (acc.isImmediateObject(rep, offset)) {
                    // Immediate objects are stored inline in the slot, so their decoded value is
                    // printed instead of an OID.
                    tmpBuf.append(om.decodeImmediateObject(rep, offset));
                } else
                {
                    obj.setAttributes(rep, offset);
                    tmpBuf.append(ObjRefUtils.OIDString(obj));
                }
            }
            out.println(tmpBuf);
            tmpBuf.setLength(0);
        }
    }
  }

  /*
   * Binds this GenericObject to an object reference and to the mapping
   * table of the given type code.
   */
    private void initialize( ObjectManager _objectMgr, ObjectReference _objRef, int t ) {
    // Replaces the binding from any earlier use of this pooled instance.
    objRef = _objRef;
    mappingTable = _objectMgr.schemaManager.getMappingTable(t);
    }

  /**
   * Every typed accessor finds its slot the same way; for example, aIndex 2 with fieldNumberOffset
   * 3 reads the offset at mappingTable[5], and ObjectAccess decodes the bytes at that offset.
   */
  public final byte getByteField(int aIndex, ClassInfo ci) {
    ObjectAccess acc = objectManager.objectAccess;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return acc.decodeByte(rep, offset);
  }

  public final char getCharField(int aIndex, ClassInfo ci) {
    ObjectAccess acc = objectManager.objectAccess;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return acc.decodeChar(rep, offset);
  }

  public final short getShortField(int aIndex, ClassInfo ci) {
    ObjectAccess acc = objectManager.objectAccess;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return acc.decodeShort(rep, offset);
  }

  public final int getIntField(int aIndex, ClassInfo ci) {
    ObjectAccess acc = objectManager.objectAccess;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return acc.decodeInt(rep, offset);
  }

  /**
   * Decoding is left to the given ReferenceType, which must match the type the slot was written
   * with.
   */
  public final Reference getLazyReferenceField(int aIndex, ClassInfo ci, ReferenceType type) {
      int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
      return type.decode(rep, offset, objectManager.objectAccess);
  }

  public final long getLongField(int aIndex, ClassInfo ci) {
    ObjectAccess acc = objectManager.objectAccess;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return acc.decodeLong(rep, offset);
  }

  public final float getFloatField(int aIndex, ClassInfo ci) {
    ObjectAccess acc = objectManager.objectAccess;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return acc.decodeFloat(rep, offset);
  }

  public final double getDoubleField(int aIndex, ClassInfo ci) {
    ObjectAccess acc = objectManager.objectAccess;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return acc.decodeDouble(rep, offset);
  }

  public final boolean getBooleanField(int aIndex, ClassInfo ci) {
    ObjectAccess acc = objectManager.objectAccess;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return acc.decodeBoolean(rep, offset);
  }

  /**
   * Strings are stored as references and resolved by the object manager; the cast fails with
   * ClassCastException if the slot resolves to something else.
   */
  public final String getStringField(int aIndex, ClassInfo ci) {
    ObjectManager om = objectManager;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return ( String ) om.getJavaReference( rep, offset );
  }

  /**
   * Class, array and interface getters all resolve the slot the same way through getJavaReference.
   */
  public final Object getClassField(int aIndex, ClassInfo ci) {
    ObjectManager om = objectManager;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return om.getJavaReference( rep, offset );
  }

  public final Object getArrayField(int aIndex, ClassInfo ci) {
    ObjectManager om = objectManager;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return om.getJavaReference( rep, offset );
  }

  public final Object getInterfaceField(int aIndex, ClassInfo ci) {
    ObjectManager om = objectManager;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    return om.getJavaReference( rep, offset );
  }

    /**
     * Returns null for both immediate objects and null slots, so callers cannot tell them apart;
     * otherwise each call returns a new mutating reference decoded from the slot.
     */
    public final ObjectReference getObjectReferenceField(int aIndex, ClassInfo ci) {
        int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
        if (objectManager.objectAccess.isImmediateObject(rep, offset))
          return null;
        else if (objectManager.objectAccess.isNull(rep, offset))
          return null;
        else
        {
            MutatingObjRef or = objectManager.objRefFactory.createMutating();
            or.setAttributes(rep, offset);
            return or;
        }
    }

    public final int getFieldOffset(int aIndex, ClassInfo ci) {
        return mappingTable[aIndex+ci.fieldNumberOffset];
    }

    /**
     * getFields() is indexed with fieldIndex-1, while the mapping table uses fieldIndex unchanged.
     * The argument's runtime class name must equal the declared name exactly, so a subclass
     * instance is rejected. The result is whatever getEmbeddedObject returns for the slot and the
     * given instance.
     */
    public final  Object getEmbeddedClassField(int fieldIndex, ClassInfo cInfo, IPersistent embedded) {
        ClassField cField = (ClassField) cInfo.getFields()[fieldIndex-1];
        if(!cField.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + cField.getName());
        }
        String expectedClassName = cField.getClassName();
        if(!expectedClassName.equals(embedded.getClass().getName())) {
            throw new IllegalArgumentException(
            "The declared type of the embedded field \"" + expectedClassName +
            "\" differs from the type of the \"" + embedded + "\" argument.");
        }

        int offset = mappingTable[fieldIndex+cInfo.fieldNumberOffset] ;
        return objectManager.getEmbeddedObject(rep, offset, embedded);
    }

    /**
     * The caller supplies the target array; after the field and type checks it is filled from the
     * slot and returned.
     */
    public final  Object getEmbeddedArrayField(int fieldIndex, ClassInfo cInfo, Object embeddedArray) {
        ArrayField aField = (ArrayField) cInfo.getFields()[fieldIndex-1];
        if(!aField.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + aField.getName());
        }
        if (!aField.verifyEmbeddedArray(embeddedArray)) {
            throw new IllegalArgumentException("the type of the array argument:" +
            embeddedArray.getClass() + "is incompatible with the embedded array field declaration: " + aField.getTypeName());
        }

        int offset = mappingTable[fieldIndex+cInfo.fieldNumberOffset] ;
        objectManager.objectAccess.decodeArrayContents(this, offset, embeddedArray);

        return embeddedArray;
    }

    /**
     * A new array of the given length is created and filled; unlike the setter, there is no
     * verifyEmbeddedArray check here.
     */
    public final  Reference[] getEmbeddedLazyReferenceArrayField(int fieldIndex, ClassInfo cInfo, int arrayLength, ReferenceType type) {
        ArrayField aField = (ArrayField) cInfo.getFields()[fieldIndex-1];
        if(!aField.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + aField.getName());
        }
        int offset = mappingTable[fieldIndex+cInfo.fieldNumberOffset] ;
        Reference[] array = new Reference[arrayLength];
        objectManager.objectAccess.decodeReferenceArrayContents(this, offset, array, type);
        return array;
    }

    /**
     * Embedded string layout: a two-byte length read with decodeShort, where Short.MIN_VALUE marks
     * null, then each character as two bytes, high byte first.
     */
    public final String getEmbeddedStringField(int fieldIndex, ClassInfo cInfo) {
        StringField sField = (StringField) cInfo.getFields()[fieldIndex-1];
        if(!sField.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedStringField() on non-embedded field:" + sField.getName());
        }

        int offset = mappingTable[fieldIndex+cInfo.fieldNumberOffset] ;

        ObjectAccess acc = objectManager.objectAccess;
        int strLen = acc.decodeShort(rep, offset);
        if (strLen==Short.MIN_VALUE) {
            // null string
            return null;
        }
        offset += 2;

        // The object manager's lock is held while its char buffer is filled and copied into the
        // new String.
        synchronized( objectManager )
        {
            char[]  cdata = objectManager.getCharBuffer(strLen);
            int     index = 0;
            while ( index < strLen ) {
              // For example, the bytes 0x00 and 0x41 combine to the char 0x0041; masking with 0xFF
              // stops negative bytes from sign-extending.
              cdata[ index++ ] = ( char ) ( ( ( rep[ offset ] & 0xFF ) << 8 ) | ( rep[ offset + 1 ] & 0xFF ) );
              offset += 2;
            }
            return new String( cdata, 0, strLen );
        }
    }


  /**
   * Setters use the same offset rule as the getters and overwrite only the bytes at that slot.
   */
  public final void setByteField(int aIndex, byte value, ClassInfo ci) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    ObjectAccess acc = objectManager.objectAccess;
    acc.encodeByte(rep, offset, value);
  }

  public final void setCharField(int aIndex, char value, ClassInfo ci) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    ObjectAccess acc = objectManager.objectAccess;
    acc.encodeChar(rep, offset, value);
  }

  public final void setShortField(int aIndex, short value, ClassInfo ci) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    ObjectAccess acc = objectManager.objectAccess;
    acc.encodeShort(rep, offset, value);
  }

  public final void setIntField(int aIndex, int value, ClassInfo ci) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    ObjectAccess acc = objectManager.objectAccess;
    acc.encodeInt(rep, offset, value);
  }

  /**
   * Encoding is left to the ReferenceType, which must match the one used later to decode the slot.
   */
  public final void setLazyReferenceField(int aIndex, Reference value, ClassInfo ci, ReferenceType type) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    type.encode(rep, offset, value, objectManager.objectAccess);
  }

  public final void setLongField(int aIndex, long value, ClassInfo ci) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    ObjectAccess acc = objectManager.objectAccess;
    acc.encodeLong(rep, offset, value);
  }

  public final void setFloatField(int aIndex, float value, ClassInfo ci) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    ObjectAccess acc = objectManager.objectAccess;
    acc.encodeFloat(rep, offset, value);
  }

  public final void setDoubleField(int aIndex, double value, ClassInfo ci) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    ObjectAccess acc = objectManager.objectAccess;
    acc.encodeDouble(rep, offset, value);
  }

  public final void setBooleanField(int aIndex, boolean value, ClassInfo ci) {
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    ObjectAccess acc = objectManager.objectAccess;
    acc.encodeBoolean(rep, offset, value);
  }

  /**
   * Strings go through the same reference path as class fields.
   */
  public final void setStringField(int aIndex, String value, ClassInfo ci) {
    setClassField( aIndex, value, ci );
  }

  /**
   * The cluster of this object's reference is passed to putJavaReference; class and string fields
   * pass true as the last argument, while array and interface fields pass false.
   */
  public final void setClassField(int aIndex, Object value, ClassInfo ci) {
    ObjectManager om = objectManager;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    om.putJavaReference( rep, offset, value, ObjRefUtils.getCluster(objRef), true );
  }

  public final void setArrayField(int aIndex, Object value, ClassInfo ci) {
    ObjectManager om = objectManager;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    om.putJavaReference( rep, offset, value, ObjRefUtils.getCluster(objRef), false );
  }

  public final void setInterfaceField(int aIndex, Object value, ClassInfo ci) {
    ObjectManager om = objectManager;
    int offset = mappingTable[aIndex+ci.fieldNumberOffset] ;
    om.putJavaReference( rep, offset, value, ObjRefUtils.getCluster(objRef), false );
  }

    /**
     * Same field and exact class-name checks as getEmbeddedClassField; the manager writes the
     * embedded object into this instance at the slot's offset.
     */
    public final  void setEmbeddedClassField(int fieldIndex, IPersistent embedded, ClassInfo cInfo) {
        ClassField cField = (ClassField) cInfo.getFields()[fieldIndex-1];
        if(!cField.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + cField.getName());
        }
        String expectedClassName = cField.getClassName();
        if(!expectedClassName.equals(embedded.getClass().getName())) {
            throw new IllegalArgumentException(
            "The declared type of the embedded field \"" + expectedClassName +
            "\" differs from the type of the \"" + embedded + "\" argument.");
        }
        int offset = mappingTable[fieldIndex+cInfo.fieldNumberOffset] ;
        objectManager.setEmbeddedObject(this, offset, embedded);
    }

    /**
     * The array must pass verifyEmbeddedArray before its contents are encoded into the slot.
     */
    public final    void setEmbeddedArrayField(int fieldIndex, Object embeddedArray, ClassInfo cInfo) {
        ArrayField aField = (ArrayField) cInfo.getFields()[fieldIndex-1];
        if(!aField.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + aField.getName());
        }
        if (!aField.verifyEmbeddedArray(embeddedArray)) {
            throw new IllegalArgumentException("the type of the array argument:" +
            embeddedArray.getClass() + "is incompatible with the embedded array field declaration: " + aField.getTypeName());
        }

        int offset = mappingTable[fieldIndex+cInfo.fieldNumberOffset] ;
        objectManager.objectAccess.encodeArrayContents(this, offset, embeddedArray);
    }

    /**
     * Unlike the matching getter, this setter also checks the array with verifyEmbeddedArray.
     */
    public final  void setEmbeddedLazyReferenceArrayField(int fieldIndex, Reference[] array, ClassInfo cInfo, ReferenceType type) {
        ArrayField aField = (ArrayField) cInfo.getFields()[fieldIndex-1];
        if(!aField.isEmbedded()) {
            throw new IllegalArgumentException("getEmbeddedClassField() on non-embedded field:" + aField.getName());
        }
        if (!aField.verifyEmbeddedArray(array)) {
            throw new IllegalArgumentException("the type of the array argument:" +
            array.getClass() + "is incompatible with the embedded array field declaration: " + aField.getTypeName());
        }
        int offset = mappingTable[fieldIndex+cInfo.fieldNumberOffset] ;
        objectManager.objectAccess.encodeReferenceArrayContents(this, offset, array, type);
    }

    /**
     * Writes the layout that getEmbeddedStringField reads. For example, "Hi" becomes the length 2
     * followed by 0x00 0x48 0x00 0x69.
     */
    public final void setEmbeddedStringField(int fieldIndex, String value, ClassInfo cInfo) {
        Field field = (Field) cInfo.getFields()[fieldIndex-1];
        StringField sField = (StringField) cInfo.getFields()[fieldIndex-1];
        if(!sField.isEmbedded()) {
            throw new ObjectStoreException("setEmbeddedStringField() on non-embedded field:" + sField.getName());
        }
        int offset = mappingTable[fieldIndex+cInfo.fieldNumberOffset] ;
        // A null value writes only the Short.MIN_VALUE length marker; any character bytes already
        // in the slot stay as they are.
        if (value==null) {
            // set to null string
            objectManager.objectAccess.encodeShort(rep, offset, Short.MIN_VALUE);
            return;
        }

        short len = (short) value.length();
        // Strings longer than the field's maximum embedded length are rejected with
        // ObjectStoreException before anything is written.
        if (value.length() > sField.getMaxEmbeddedLength()) {
            throw new ObjectStoreException("string length:" + value.length() + " exceeds maximum the maximum length:"
            + sField.getMaxEmbeddedLength() + " for field:" + sField.getName());
        }

        objectManager.objectAccess.encodeShort(rep, offset, len);
        offset+=2;

        synchronized( objectManager )
        {
            char[] cdata = objectManager.getChars( value, len );

            // extract characters into buffer
            for ( int i = 0; i < len; i++ ) {
              int n = cdata[ i ];
              // High byte first, then low byte, the order getEmbeddedStringField expects when it
              // reads the characters back.
              rep[ offset ] = ( byte ) ( n >> 8 );
              rep[ offset + 1 ] = ( byte ) n;
              offset += 2;
            }
      }
    }

    /**
     * Fetch the contents of the represented object into this
     * <code>GenericObject</code>.
     */
    public abstract void fetch();

    /**
     * Stores this object's contents through serverStore.
     */
        public void store(Object value) {
            // The value argument is ignored; the store always goes through serverStore with hints
            // 0, and createFullObject below does the same with serverCreateFullObject.
            serverStore(0);
        }
        
        
    public void createFullObject(Object value) {
        serverCreateFullObject(0);
    }

    protected abstract void serverStore(int hints);
    protected abstract void serverCreateFullObject(int hints);

    /**
     * The size of this object in the database
     */
    public abstract int serverStorageSize();


    // allocate the linear representation buffer
    public void initialize(
      int maxInitSize
      ) {
      // Allocates a new buffer of the given size, replacing any earlier one; the logical length is
      // set separately through setSize.
      rep = new byte[ maxInitSize ];
    }

    // chain methods
    public PoolElement getNext() {
      // next is the pool's chain link and holds no object data.
      return next;
    }

    public void setNext( PoolElement next ) {
      this.next = next;
    }


    public int getSize() {
      return rep.length;
    }

    public void setSize( int size ) {
      // Records the logical length only; the buffer is not resized.
      length = size;
    }


    public int getLength() {
      return length;
    }


    // access to raw data
    public byte[] getData() {
      return rep;
    }

    public void setData(
      byte[]  data
      ) {
      // The given array becomes the buffer itself, with no copy, so later writes through the
      // setters change the caller's array.
      rep = data;
    }

    // object manager link
    public Object getAuxData() {
      return objectManager;
    }

    public void setAuxData( Object auxData ) {
      // Does not store anything; it only confirms that the pool's auxiliary data is this
      // instance's own manager.
      if ( auxData != objectManager )
        throw new FatalInternalException( "wrong ObjectManager" );
    }


    public final ObjectReference getObjRef() {
      return objRef;
    }


}

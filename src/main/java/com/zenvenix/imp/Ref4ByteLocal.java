/*
 * Implements a reference type whose references are 32-bit int locations, with -1 as the null
 * encoding. It converts between Ref4ByteLocalReference objects and big-endian byte arrays, int
 * fields and embedded int arrays of GenericObject, ObjectAccess and MapKeys encodings, and
 * MutatingObjRef handles. The decode, field and array readers turn -1 into the shared NULL_REF,
 * which the identity test in Reference.isNull relies on.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.Placement;
import com.zenvenix.util.MapKeys;

public
class Ref4ByteLocal extends ReferenceType {
  private static Ref4ByteLocal _instance = null;
  static final int NULL_ENCODING = -1;

  /**
   * Allows one instance per class: a second construction throws, and _instance is never cleared
   * here.
   */
  public Ref4ByteLocal(int l) {
    super(l);
    synchronized (Ref4ByteLocal.class) {
      if (_instance != null)
        throw new FatalInternalException("Can not have more than one instances of a ReferenceType.");
      _instance = this;
    }
  }

  /**
   * Reads four big-endian bytes at s; unlike decode, a stored -1 becomes a new reference, not
   * NULL_REF.
   */
  public Reference makeReference(byte[] ba, int s) {
    if (ba.length - s < 4)
      throw new FatalInternalException("Can not make reference with size less than 4");
    return new Ref4ByteLocalReference(makeInt(ba, s));
  }
  
  public byte[] getBytes(Reference r) {
    return getBytes(((Ref4ByteLocalReference)r).value);
  }
  
  /**
   * Big-endian split: 0x01020304 yields {1, 2, 3, 4}, and -1 yields four 0xFF bytes.
   */
  static byte[] getBytes(int v) {
    byte ret[] = new byte[4];
    int tmp = v;
    for (int i= 0; i < 4; i++)
      ret[3-i] = (byte)((v >> (8 * i)) & 0x0ff);
    return ret;
  }
  
  /**
   * Masking with 0xff keeps a negative byte from sign-extending, so {0, 0, 1, 0} gives 256;
   * without the mask a 0xFF byte would set every higher bit.
   */
  private static int makeInt(byte[] ba, int s) {
    int ret = 0;
    for (int i = 0; i < 4; i ++)
      ret |= (ba[s + i] & 0x0ff) << (8 * (3-i));
    return ret;
  }
  
  /**
   * A stored -1 maps to the shared NULL_REF, so the identity test in isNull holds for null fields.
   */
  public Reference getFieldValue(GenericObject o, int n, ClassInfo i) {
    int base = o.getIntField(n, i);
    if (base == NULL_ENCODING)
      return NULL_REF;
    return new Ref4ByteLocalReference(base);
  }
  
  /**
   * NULL_REF carries -1, so writing it stores the null encoding with no special case.
   */
  public void setFieldValue(Reference r, GenericObject o, int n, ClassInfo i) {
    o.setIntField(n, ((Ref4ByteLocalReference)r).value, i);
  }
  
  public Reference[] getArrayFieldValue(int l, GenericObject o, int n, ClassInfo i) {
    return createRefArray((int[]) o.getEmbeddedArrayField(n, i, new int[l]));
  }
  
  public void setArrayFieldValue(Reference[] r, GenericObject o, int n, ClassInfo i) {
    o.setEmbeddedArrayField(n, createIntArray(r), i); 
  }
  
  private Reference[] createRefArray(int[] va) {
    Ref4ByteLocalReference ret[] = new Ref4ByteLocalReference[va.length];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = (va[i] == NULL_ENCODING ? NULL_REF : new Ref4ByteLocalReference(va[i]));
    }
    return ret;
  }
  
  private int[] createIntArray(Reference[] ra) {
    int ret[] = new int[ra.length];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = ((Ref4ByteLocalReference)ra[i]).value;
    }
    return ret;
  }
  
  public Class getReferenceClass() {
    return Ref4ByteLocalReference.class;
  }
  
  public int size() {
    return 4;
  }
  
  public Reference NULL() {
    return NULL_REF;
  }
  
  public Reference getReference(Object obj) {
    return getReference(ObjectManager.getObjectReference(obj));
  }
  
  /**
   * The int cast keeps only the low 32 bits of the location.
   */
  public Reference getReference(ObjectReference pref) {
    return new Ref4ByteLocalReference((int)pref.getLocation());
  }
  
  public Object resolve(Reference r, com.zenvenix.Cluster cc, int ignoreCachedLocation) {
    return resolve(r, cc);
  }
  
  /**
   * Resolution needs a transaction on the cluster's session, else
   * NoTransactionInProgressException; the object comes from resolveLazyReference.
   */
  public Object resolve(Reference r, com.zenvenix.Cluster cc) {
    long thisLocation = ((Ref4ByteLocalReference)r).value;
    ObjectManager s = (ObjectManager)cc.getSession();
    if (!s.inTransaction())
      throw new NoTransactionInProgressException();
    return s.resolveLazyReference(r, cc);
  }
  
  /**
   * pref must be a MutatingObjRef; its placement, location, type code and element count are
   * overwritten in place.
   */
  public void resolveObjectReference(ObjectReference pref, Placement p, Reference r, 
                                     int aftc, int aec) {
    MutatingObjRef mobref = ((MutatingObjRef)pref);
    mobref.place = p;
    mobref.location = ((Ref4ByteLocalReference)r).value;
    mobref.AFTypeCode = aftc;
    mobref.arrayElementCount = aec;
  }
  
  /**
   * A null target is rejected first; both arguments must be Ref4ByteLocalReference, or the casts
   * throw ClassCastException.
   */
  public void copy(Reference from, Reference to) {
    if (to == null)
      throw new IllegalArgumentException("reference \"to\" must not be null");
    ((Ref4ByteLocalReference)from).copyTo((Ref4ByteLocalReference)to);
  }
  
  public boolean equals(Reference r, ObjectReference or) {
    return (or.getLocation() == ((Ref4ByteLocalReference)r).value);
  }
  
  public ReferenceType childLeafType() {
    return this;
  }
  
  public boolean isNullEncoding(byte ba[], int s, ObjectAccess objectAccess) {
    return ObjectAccess.decodeInt(ba, s) == NULL_ENCODING;
  }
  
  public void encodeNull(byte ba[], int s, ObjectAccess objectAccess) {
    ObjectAccess.encodeInt(ba, s, NULL_ENCODING);
  }
  
  /**
   * No null check is needed, because NULL_REF's value is -1 and so matches encodeNull.
   */
  public void encode(byte ba[], int s, Reference r, ObjectAccess objectAccess) {
    ObjectAccess.encodeInt(ba, s, ((Ref4ByteLocalReference)r).value);
  }
  
  public void encode(byte ba[], int s, Reference r) {
    ObjectAccess.encodeInt(ba, s, ((Ref4ByteLocalReference)r).value);
  }
  
  public byte[] encodeToByteArray(Reference r, byte buffer[]) {
    return MapKeys.intToByteArray(((Ref4ByteLocalReference)r).value, buffer);
  }
  
  public Reference decode(byte ba[], int s, ObjectAccess objectAccess) {
    int offs = ObjectAccess.decodeInt(ba, s);
    return (offs == NULL_ENCODING ? NULL_REF : new Ref4ByteLocalReference(offs));
  }
  
  public Reference decode(byte ba[], int s) {
    int offs = ObjectAccess.decodeInt(ba, s);
    return (offs == NULL_ENCODING ? NULL_REF : new Ref4ByteLocalReference(offs));
  }
  
  public Reference decode(byte[] ba) {
    int offs = MapKeys.byteArrayToInt(ba);
    return (offs == NULL_ENCODING ? NULL_REF : new Ref4ByteLocalReference(offs));
  }
  
  public ObjectReference createObjectReference(Reference r, Cluster cc, 
                                               int typeCode) {
    return new MutatingObjRef(cc, ((Ref4ByteLocalReference)r).value, typeCode);
  }
  
  /**
   * Null sentinel held per instance; because only one instance may exist, every null reference of
   * this type is this object.
   */
  final Ref4ByteLocalReference NULL_REF = new Ref4ByteLocalReference(NULL_ENCODING);
  /**
   * An inner, not static, class, so each reference keeps a link to its owning type instance.
   */
  final class Ref4ByteLocalReference extends Reference {
    int value;
    Ref4ByteLocalReference() {
    }
    Ref4ByteLocalReference(int base) {
      this.value = base;
    }
    public ReferenceType REFTYPE() {
      return REF_4BYTE_LOCAL;
    }
    /**
     * Widening sign-extends, so the null value -1 gives OID -1.
     */
    public long getOID() {
      return (long)value;
    }

    /**
     * Equality and hash use value alone, so NULL_REF equals any reference holding -1.
     */
    public boolean equals(Object o) {
      if (o == null || !(o instanceof Ref4ByteLocalReference))
        return false;
      return value == ((Ref4ByteLocalReference)o).value;
    }
    public int hashCode() {
      return value;
    }
    public void copyTo(Ref4ByteLocalReference copy) {
      copy.value = value;
    }
    
    public String toString() {
      return "" + value;
    }
  }
}

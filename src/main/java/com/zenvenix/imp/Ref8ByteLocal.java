/*
 * Implements a reference type whose references are 64-bit long locations, with -1 as the null
 * encoding. It converts between Ref8ByteLocalReference objects and big-endian byte arrays, long
 * fields and embedded long arrays of GenericObject, ObjectAccess and MapKeys encodings, and
 * MutatingObjRef handles. The decoders and field readers map -1 to the shared NULL_REF, and both
 * encode methods write -1 for it.
 */
package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.FatalInternalException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.Placement;
import com.zenvenix.util.MapKeys;

public
class Ref8ByteLocal extends ReferenceType {
  private static Ref8ByteLocal _instance = null;

  /**
   * Allows one instance per class: a second construction throws, and _instance is never cleared
   * here.
   */
  public Ref8ByteLocal(int l) {
    super(l);
    synchronized (Ref8ByteLocal.class) {
      if (_instance != null)
        throw new FatalInternalException("Can not have more than one instances of a ReferenceType.");
      _instance = this;
    }
  }

  /**
   * Needs eight bytes from s; neither this nor makeReference(long) maps a stored -1 to NULL_REF.
   */
  public Reference makeReference(byte[] ba, int s) {
    if (ba.length - s < 8)
      throw new FatalInternalException("Can not make reference with size less than 8");
    return new Ref8ByteLocalReference(makeLong(ba, s));
  }
  
  public Reference makeReference(long lvalue) {
    return new Ref8ByteLocalReference(lvalue);
  }
  
  public byte[] getBytes(Reference r) {
    return getBytes(((Ref8ByteLocalReference)r).value);
  }

  /**
   * Big-endian split: 0x0102030405060708L yields {1, 2, 3, 4, 5, 6, 7, 8}.
   */
  static byte[] getBytes(long v) {
    byte ret[] = new byte[8];
    long tmp = v;
    for (int i= 0; i < 8; i++)
      ret[7-i] = (byte)((v >> (8 * i)) & 0xff);
    return ret;
  }
  
  /**
   * Debug dump: the start offset in hex, then num bytes as unpadded hex separated by commas, so
   * bytes {0x0a, 0x00} from 0 give "(offs=0):a,0". The buffer capacity is only a sizing hint.
   */
  static String bytesToString(byte ba[], int pos, int num) {
    StringBuffer sb = new StringBuffer(num);
    sb.append("(offs=" + Integer.toHexString(pos) + "):");
    for (int i = pos; i < pos + num; i++)
      sb.append(Integer.toHexString(ba[i]&0x00ff) + (i < pos + num - 1 ? "," : ""));
    return sb.toString();
  }
  
  /**
   * Each byte is widened to long, sign-extending, then masked to 0..255 before the shift, so
   * shifts up to 56 bits land intact and {0,0,0,0,0,0,1,0} gives 256.
   */
  private static long makeLong(byte[] ba, int s) {
    long ret = 0;
    for (int i = 0; i < 8; i ++)
      ret |= (0x00ff & ((long)ba[s + i])) << (8 * (7-i));
    return ret;
  }

  /**
   * A stored -1 maps to NULL_REF, which the identity test in isNull relies on.
   */
  public Reference getFieldValue(GenericObject o, int n, ClassInfo ci) {
    long base = o.getLongField(n, ci);
    if (base == NULL_ENCODING)
      return NULL_REF;
    return new Ref8ByteLocalReference(base);
  }
  
  public void setFieldValue(Reference r, GenericObject o, int n, ClassInfo ci) {
    o.setLongField(n, ((Ref8ByteLocalReference)r).value, ci);
  }
  
  public Reference[] getArrayFieldValue(int l, GenericObject o, int n, ClassInfo ci) {
    return createRefArray((long[]) o.getEmbeddedArrayField(n, ci, new long[l]));
  }
  
  public void setArrayFieldValue(Reference[] r, GenericObject o, int n, ClassInfo ci) {
    o.setEmbeddedArrayField(n, createLongArray(r), ci); 
  }
  
  private Reference[] createRefArray(long[] va) {
    Ref8ByteLocalReference ret[] = new Ref8ByteLocalReference[va.length];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = (va[i] == NULL_ENCODING ? NULL_REF : new Ref8ByteLocalReference(va[i]));
    }
    return ret;
  }
  
  private long[] createLongArray(Reference[] ra) {
    long ret[] = new long[ra.length];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = ((Ref8ByteLocalReference)ra[i]).value;
    }
    return ret;
  }
  
  public Class getReferenceClass() {
    return Ref8ByteLocalReference.class;
  }
  
  public int size() {
    return 8;
  }
  
  public Reference NULL() {
    return NULL_REF;
  }
  
  public Reference getReference(Object obj) {
    return getReference(ObjectManager.getObjectReference(obj));
  }
  
  /**
   * Keeps the full 64-bit location, with no narrowing cast.
   */
  public Reference getReference(ObjectReference pref) {
    return new Ref8ByteLocalReference(pref.getLocation());
  }
  
  public Object resolve(Reference r, com.zenvenix.Cluster cc, int ignoreCachedLocation) {
    return resolve(r, cc);
  }
  
  /**
   * Resolution needs a transaction on the cluster's session, else
   * NoTransactionInProgressException; the object comes from resolveLazyReference.
   */
  public Object resolve(Reference r, com.zenvenix.Cluster cc) {
    long thisLocation = ((Ref8ByteLocalReference)r).value;
    ObjectManager s = (ObjectManager)cc.getSession();
    if (!s.inTransaction())
      throw new NoTransactionInProgressException();
    return s.resolveLazyReference(r, cc);
  }
  
  /**
   * pref must be a MutatingObjRef; its placement, location, type code and element count are
   * overwritten in place.
   */
  public void resolveObjectReference(ObjectReference pref, Placement p, 
                                     Reference r, 
                                     int aftc, int aec) {
    MutatingObjRef mobref = ((MutatingObjRef)pref);
    mobref.place = p;
    mobref.location = ((Ref8ByteLocalReference)r).value;
    mobref.AFTypeCode = aftc;
    mobref.arrayElementCount = aec;
  }
  
  /**
   * A null target is rejected first; both arguments must be Ref8ByteLocalReference, or the casts
   * throw ClassCastException.
   */
  public void copy(Reference from, Reference to) {
    if (to == null)
      throw new IllegalArgumentException("reference \"to\" must not be null");
    ((Ref8ByteLocalReference)from).copyTo((Ref8ByteLocalReference)to);
  }
  
  public boolean equals(Reference r, ObjectReference or) {
    return (or.getLocation() == ((Ref8ByteLocalReference)r).value);
  }
  
  public ReferenceType childLeafType() {
    return this;
  }

  public boolean isNullEncoding(byte ba[], int s, ObjectAccess objectAccess) {
    return ObjectAccess.decodeLong(ba, s) == NULL_ENCODING;
  }
  
  public void encodeNull(byte ba[], int s, ObjectAccess objectAccess) {
    ObjectAccess.encodeLong(ba, s, NULL_ENCODING);
  }

  /**
   * The identity check routes NULL_REF through encodeNull; any other reference holding -1 writes
   * the same bytes.
   */
  public void encode(byte ba[], int s, Reference r, ObjectAccess objectAccess) {
    if (r == NULL_REF)
      encodeNull(ba, s, objectAccess);
    else
      ObjectAccess.encodeLong(ba, s, ((Ref8ByteLocalReference)r).value);
  }
  
  /**
   * Same result as the four-argument form, without ObjectAccess.
   */
  public void encode(byte ba[], int s, Reference r) {
    if (r == NULL_REF)
      ObjectAccess.encodeLong(ba, s, NULL_ENCODING);
    else
      ObjectAccess.encodeLong(ba, s, ((Ref8ByteLocalReference)r).value);
  }

  public byte[] encodeToByteArray(Reference r, byte buffer[]) {
    return MapKeys.longToByteArray(((Ref8ByteLocalReference)r).value, buffer);
  }  

  public Reference decode(byte ba[], int s, ObjectAccess objectAccess) {
    long offs = ObjectAccess.decodeLong(ba, s);
    return (offs == NULL_ENCODING ? NULL_REF : new Ref8ByteLocalReference(offs));
  }

  public Reference decode(byte ba[], int s) {
    long offs = ObjectAccess.decodeLong(ba, s);
    return (offs == NULL_ENCODING ? NULL_REF : new Ref8ByteLocalReference(offs));
  }

  /**
   * The long is read through MapKeys, and -1 still maps to NULL_REF.
   */
  public Reference decode(byte[] ba) {
    long offs = MapKeys.byteArrayToLong(ba);
    return (offs == NULL_ENCODING ? NULL_REF : new Ref8ByteLocalReference(offs));
  } 

  public ObjectReference createObjectReference(Reference r, Cluster cc, 
                                               int typeCode) {
    return new MutatingObjRef(cc, ((Ref8ByteLocalReference)r).value, typeCode);
  }

  /**
   * Static, so it is set before any instance builds NULL_REF from it.
   */
  final static long NULL_ENCODING = -1;
  /**
   * Null sentinel held per instance; because only one instance may exist, every null reference of
   * this type is this object.
   */
  final Ref8ByteLocalReference NULL_REF = new Ref8ByteLocalReference(NULL_ENCODING);

  /**
   * An inner, not static, class, so each reference keeps a link to its owning type instance.
   */
  final class Ref8ByteLocalReference extends Reference {
    long value;
    Ref8ByteLocalReference() {
    }
    Ref8ByteLocalReference(long base) {
      this.value = base;
    }
    public ReferenceType REFTYPE() {
      return REF_8BYTE_LOCAL;
    }
    public long getOID() {
      return value;
    }
    /**
     * Equality uses value alone, so NULL_REF equals any reference holding -1.
     */
    public boolean equals(Object o) {
      if (o == null || !(o instanceof Ref8ByteLocalReference))
        return false;
      return value == ((Ref8ByteLocalReference)o).value;
    }
    /**
     * Folds the high and low halves together: 1L<<32 hashes to 1, and -1 hashes to 0.
     */
    public int hashCode() {
      return (int)(value ^ (value >>> 32));
    }
    public void copyTo(Ref8ByteLocalReference copy) {
      copy.value = value;
    }

    public String toString() {
      return "" + value;
    }
  }
}

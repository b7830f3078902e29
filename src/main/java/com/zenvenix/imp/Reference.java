/*
 * Base for reference values: each subclass names its ReferenceType through REFTYPE(), and the
 * concrete methods here forward to that type's copy, equals, getBytes, resolve,
 * createObjectReference and NULL.
 */
package com.zenvenix.imp;

/*
 * This is the Java binding's OID.
 */
public
abstract class Reference {
  
  public void copyTo(Reference to) {
    if (to.REFTYPE() != REFTYPE())
      throw new IllegalArgumentException("Can not copy to an incompatible reference type");
    REFTYPE().copy(this, to);
  }

  public boolean equalsObjectReference(ObjectReference oref) {
    return REFTYPE().equals(this, oref);
  }
  
  public byte[] getBytes() {
    return REFTYPE().getBytes(this);
  }

  public Object resolve(com.zenvenix.Cluster cc, int maxAllowedLevelOfIsolation) {
    return REFTYPE().resolve(this, cc, maxAllowedLevelOfIsolation);
  }
  
  public Object resolve(com.zenvenix.Cluster cc) {
    return REFTYPE().resolve(this, cc);
  }

  public abstract long getOID();

  public ObjectReference createObjectReference(Cluster cc, int typeCode) {
    return REFTYPE().createObjectReference(this, cc, typeCode);
  }

  public abstract ReferenceType REFTYPE();
  
  /**
   * Identity, not value, comparison: only the type's own NULL() object counts as null, so a
   * separately built reference holding the null value does not.
   */
  public boolean isNull() {
    return this == REFTYPE().NULL();
  }
}

package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * <code>DeltaElement</code> represents an abstraction of the changes
 * that have occurred to an Element.
 *
 */
public final class DeltaElement implements IDeltaElement, IDeltaDirElement, IDelta, Serializable, ICanReplaceRef {

    /**
     * Class compatibility is checked through SERIALIZATION_VERSION in the stream rather than
     * through serialVersionUID.
     */
    private static final long serialVersionUID = 0;

    private static final int SERIALIZATION_VERSION = 3;

    private boolean m_isDeleted = false;
    private ElementIdentity m_identity;

    //
    // either a DeltaAttributeSet or a full AttributeSet
    //
    private Object m_attributeSet = null;

    DeltaElement(ElementIdentity identity, Object attributeSet) {
        m_identity = identity;
        m_attributeSet = attributeSet;
    }

    /**
     * The field order is the wire format and must match readObject.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException {
        s.writeInt(SERIALIZATION_VERSION);
        s.writeBoolean(m_isDeleted);
        s.writeObject(m_identity);
        s.writeObject(m_attributeSet);
    }

    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException {
        int version = s.readInt();
        if (version != SERIALIZATION_VERSION) {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);                
        }
        m_isDeleted = s.readBoolean();
        m_identity = (ElementIdentity) s.readObject();
        m_attributeSet = s.readObject();
    }    
    
    /**
     * The new delta has a null type name and empty maps, so emptyDelta() is true for it.
     */
    public DeltaElement createEmptyDelta(ElementIdentity identity)
    {
        return new DeltaElement(identity, new DeltaAttributeSet(null, new HashMap(), new HashMap()));
    }
    
    /**
     * A full attribute set always counts as a change, so only an empty DeltaAttributeSet gives
     * true.
     */
    public boolean emptyDelta() {
        if (m_attributeSet instanceof DeltaAttributeSet) {
            return ((DeltaAttributeSet) m_attributeSet).emptyDelta();
        } else {
            return false;
        }
    }

    public void setIdentity(ElementIdentity identity) {
        m_identity = identity;
    }

    /**
     * Returns the identity of this instance
     */
    public IElementIdentity getIdentity() {
        return m_identity;
    }

    public boolean isDeleted() {
        return m_isDeleted;
    }

    /**
     * A deleted element has no attributes to report, so null is returned even if m_attributeSet is
     * set.
     */
    public Object getDeltaAttributes() {
        if (m_isDeleted) {            
            return null;
        }
        return m_attributeSet;
    }

    public String toString()
    {
        if( m_identity != null )
            return m_identity.toString();
        
        return null;
    }
    
    /**
     * A delta or a full attribute set adds its own estimate to the identity size.
     */
    public int estimateSize()
    {
        Object attributes = getDeltaAttributes();
        if (attributes != null) {
            return Util.estimateSize(attributes)+m_identity.estimateSize();
        }
        return m_identity.estimateSize();
    }

    public Element toElement(String name) throws Exception {

        Element element = new Element(name, "DELTA ELEMENT", "1.0");

        if (m_attributeSet instanceof DeltaAttributeSet) {
            // a delta to be applied to a specific element
            IAttributeSet newAttributes = element.getAttributes();
            ((DeltaAttributeSet) m_attributeSet).toAttributeSet(newAttributes);
        } else {
            // A full attribute set is not converted; it is applied to the new element as a delta
            // instead.
            element.doApplyDelta(this);
        }
        
        return element;
    }

    boolean inSuperElement(AttributeName name) {
        if (!(m_attributeSet instanceof DeltaAttributeSet)) {
            return false;
        }
        return ((DeltaAttributeSet) m_attributeSet).inSuperElement(name);
    }

    String[] getDeletedAttributes(AttributeName name) {
        if (!(m_attributeSet instanceof DeltaAttributeSet)) {
            return null;
        }
        return ((DeltaAttributeSet) m_attributeSet).getDeletedAttributes(name);
    }

    /*
    * This method is called if an element is part of both a sub and a super delta. The sub modification
    * is merged into this one.
    */
    public void adjustToSubclassedModification(DeltaElement subModification) {

        // A full set always wins over a delta. The one case kept is a full set here with a sub
        // delta, where the sub changes are applied to this set in place.
        if (!(m_attributeSet instanceof DeltaAttributeSet)
            && !(subModification.m_attributeSet instanceof DeltaAttributeSet)) {
            // both are full attribute sets --> the sub one replaces this one
            m_attributeSet = subModification.m_attributeSet;
        } else if (!(m_attributeSet instanceof DeltaAttributeSet)) {
            // in this direction (subMods will be applied to superMods), this means the final DeltaElement will
            // be a DeltaElement for a TemplateInstance. However this element exists only in the subclass fields
            // of this. --> really apply subMods to the added fields in this.                        
            try {
                ((AttributeSet) m_attributeSet).applyDelta((DeltaAttributeSet) subModification.m_attributeSet);
            } catch (AttributeSetTypeException e) {
                throw new Error(e.toString());
            }
        } else if (!(subModification.m_attributeSet instanceof DeltaAttributeSet)) {
            // this is a delta, sub is a full attribute set --> the sub one replaces this one
            m_attributeSet = subModification.m_attributeSet;
        } else {
            // now both are delta attibuteSets --> default mergin behaviour
            (( DeltaAttributeSet) m_attributeSet).adjustToSubclassedModification(( DeltaAttributeSet) subModification.m_attributeSet);
        }
    }        
    
    /**
     * checks if sub delta still works with super config (throws exception otherwise)
     */
    public void adjustToSuperclassModification(DeltaElement superModification)
        throws CannotAdjustToSuperModificationException {
        // A full attribute set here replaces whatever the super has, so nothing needs checking; a
        // delta against a full super set cannot be checked and is rejected.
        if (!(m_attributeSet instanceof DeltaAttributeSet)) {
            return;
        }
        if (!(superModification.m_attributeSet instanceof DeltaAttributeSet)) {
            throw new CannotAdjustToSuperModificationException("top level element attributes");
        }

        (( DeltaAttributeSet) m_attributeSet).adjustToSuperclassModification((DeltaAttributeSet) superModification.m_attributeSet);
    }
        
    public boolean properForSubclassing() {
        if (m_attributeSet instanceof DeltaAttributeSet) {
            return (( DeltaAttributeSet) m_attributeSet).properForSubclassing();
        }
        return true;
    }
    
    /**
     * clones by serialization
     */   
    public DeltaElement createClone()
    {
        // Deep copy through a serialization round trip; every value reached must be Serializable
        // or an Error is thrown.
        return fromBytes(toBytes());
    }

    public byte[] toBytes()
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(this);
            // The bytes are taken before close; ObjectOutputStream buffers, so data still in its
            // buffer could be left out of the array.
            byte[] bytes = out.toByteArray();
            objectOut.close();
            return bytes;
        } catch (Exception e) {
            throw new Error("toBytes failed.");
        }        
    }

    public static DeltaElement fromBytes(byte[] bytes)
    {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ObjectInputStream objectIn = new ObjectInputStream(in);
            return (DeltaElement)objectIn.readObject();
        } catch (Exception e) {
            throw new Error("fromBytes failed.");
        }        
    }
    
	public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc) 
	{
		// Cast assumes m_attributeSet implements ICanReplaceRef; isSystemAtts is ignored, and the
		// top level is always treated as non-system.
		return ((ICanReplaceRef)this.m_attributeSet).replaceReferences(false, replaceSrvc);
	}

}

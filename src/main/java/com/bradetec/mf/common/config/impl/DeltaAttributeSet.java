/*
 * Records the changes made to an attribute set: attribute names sorted into deleted, new and
 * modified arrays, plus a map from attribute name to its replacement value, built from a history
 * map of integer codes. Values in that map may be nested DeltaAttributeSet or DeltaAttributeList
 * objects, and merging a sub delta, pruning against a super delta, reverting, the super-element
 * queries and conversion to a plain IAttributeSet all recurse into them. The merge and revert
 * operations build new name arrays and assign them instead of editing the old ones in place.
 * Custom serialization writes a version number first and readObject compares it before reading the
 * fields.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

final class DeltaAttributeSet implements IDeltaAttributeSet, IDelta, Serializable, ICanReplaceRef
{
    private static final long serialVersionUID = 0;
    /**
     * Written as the first int by writeObject; readObject passes any other value it reads to
     * Util.throwSerialVersionMismatch before touching the fields.
     */
    static final private int SERIALIZATION_VERSION = 3;

    private String m_typeName;
    /**
     * Maps attribute name to its new value; the constructor stores the caller's map itself, and
     * replaceReferences, the merge methods and revert mutate it in place.
     */
    private HashMap m_deltaValues;  
    private String[] m_deletedAttributes;
    private String[] m_modifiedAttributes;
    private String[] m_newAttributes;

    /**
     * Two passes over the same key set: the first counts each history code so the three arrays get
     * exact sizes, the second fills them. Each history value must be an Integer (a null value
     * fails on intValue()), and codes other than 1, 2 and 3 are skipped. Example: {a=1, b=3, c=3}
     * gives deleted [a], new [], modified [b, c], in the map's iteration order.
     */
    DeltaAttributeSet(String typeName, HashMap modHistory, HashMap deltaValues)
    {
        m_typeName = typeName;
        m_deltaValues=deltaValues;
        Set set = modHistory.keySet();
        int deletedCount = 0;
        int newCount = 0;
        int modifiedCount = 0;
        Iterator iterator = set.iterator();
        // modification history codes: 1 = deleted, 2 = new, 3 = modified
        while (iterator.hasNext()) {
            String attribute = (String) iterator.next();
            switch(((Integer) modHistory.get(attribute)).intValue()) {
                case 1:
                    deletedCount++;
                    break;
                case 2:
                    newCount++;
                    break;
                case 3:
                    modifiedCount++;
                    break;
                default:
                    break;
            }
        }
        m_deletedAttributes = new String[deletedCount];
        m_newAttributes = new String[newCount];
        m_modifiedAttributes = new String[modifiedCount];
        // The counters are reused as write positions for the second pass; modHistory is not
        // changed between the passes, so both iterations visit the same keys.
        deletedCount = 0;
        newCount = 0;
        modifiedCount = 0;
        iterator = set.iterator();
        while (iterator.hasNext()) {
            String attribute = (String) iterator.next();
            switch(((Integer) modHistory.get(attribute)).intValue()) {
                case 1:
                    m_deletedAttributes[deletedCount++] = attribute;
                    break;
                case 2:
                    m_newAttributes[newCount++] = attribute;
                    break;
                case 3:
                    m_modifiedAttributes[modifiedCount++] = attribute;
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Looks only at the three name arrays; entries left in m_deltaValues do not make the delta
     * non-empty.
     */
    public boolean emptyDelta()
    {
        return m_deletedAttributes.length == 0 && m_newAttributes.length == 0 && m_modifiedAttributes.length == 0;
    }
    
    /**
     * Sums a fixed base of 64, the type name, the value map and every name in the three arrays;
     * each null field is skipped rather than counted.
     */
    public int estimateSize()
    {
        int estimate = 64+Util.estimateSize(m_typeName);
        
        if (m_deltaValues != null) {
            estimate += Util.estimateHashMapSize(m_deltaValues);
        }
        
        if (m_deletedAttributes != null) {
            for (int i=0; i<m_deletedAttributes.length; ++i) {
                estimate += Util.estimateSize(m_deletedAttributes[i]);
            }
        }    
        
        if (m_modifiedAttributes != null) {
            for (int i=0; i<m_modifiedAttributes.length; ++i) {
                estimate += Util.estimateSize(m_modifiedAttributes[i]);
            }
        }    
        
        if (m_newAttributes != null) {
            for (int i=0; i<m_newAttributes.length; ++i) {
                estimate += Util.estimateSize(m_newAttributes[i]);
            }
        }    
        
        return estimate;
    }
    
    /**
     * The field order here must match readObject exactly, since the stream carries no field names.
     */
    private void writeObject(ObjectOutputStream s) throws IOException 
    {
        s.writeInt(SERIALIZATION_VERSION);
        s.writeObject(m_typeName);
        s.writeObject(m_deltaValues);
        s.writeObject(m_deletedAttributes);
        s.writeObject(m_modifiedAttributes);
        s.writeObject(m_newAttributes);
    }

    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException 
    {
        int version = s.readInt();
        if (version != SERIALIZATION_VERSION) {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);                
        }
        m_typeName = (String) s.readObject();
        m_deltaValues = (HashMap) s.readObject();
        m_deletedAttributes = (String[]) s.readObject();
        m_modifiedAttributes = (String[]) s.readObject();
        m_newAttributes = (String[]) s.readObject();
    }

	/**
	 * Walks every value and rewrites references through replaceSrvc. In a system-attributes delta
	 * the SUPER_REFERENCE value is cast to String and replaced, and any failure there becomes an
	 * Error. Nested ICanReplaceRef values are recursed into, flagged as system attributes only
	 * under the key _MF_SYSTEM_ATTRIBUTES, and plain Reference values are replaced. The loop never
	 * stops early: it returns false if any nested call returned false or any replaced reference
	 * name starts with "/NO_STORAGE:", but every entry is still processed.
	 */
	public boolean replaceReferences(boolean thisIsSystemAttributesDelta, IReplaceRef replaceSrvc){
		Set keys = m_deltaValues.keySet();
		Iterator iter = keys.iterator();
		boolean retVal = true;
		while(iter.hasNext()){
			String key = (String)iter.next();
			Object value = m_deltaValues.get(key);
			if (thisIsSystemAttributesDelta && key.equals("SUPER_REFERENCE")){
				try{
					// Putting a new value under a key already in the map does not change the map's
					// structure, so the keySet iterator stays valid.
					m_deltaValues.put(key,replaceSrvc.replace((String)value));
				}
				catch(Exception e){
					e.printStackTrace();
					throw new Error(e.toString());					
				}
			} else if (value instanceof ICanReplaceRef){
				boolean ret = ((ICanReplaceRef)value).replaceReferences(
								key.equals("_MF_SYSTEM_ATTRIBUTES"), replaceSrvc);
				if (!ret)
					retVal=false;
			}else if (value instanceof Reference){
				Reference newRef = replaceSrvc.replace((Reference)value);
				// The replaced reference is stored even when it points to "/NO_STORAGE:"; only the
				// return value signals the problem.
				if (newRef.getElementName().startsWith("/NO_STORAGE:"))
					retVal = false;
				m_deltaValues.put(key,newRef);			
			}
		}	
		return retVal;	
	}

    /*
     * helper methods for delta implementation
     */
    String getTypeName()
    {
        return m_typeName;
    }    

    /**
     * Returns the internal array itself, so a caller that writes into it changes this delta; the
     * private getDeletedAttributes() returns a copy instead.
     */
    public String[] getDeletedAttributesNames()
    {
        return m_deletedAttributes;
    }

    public String[] getModifiedAttributesNames()
    {
        return m_modifiedAttributes;
    }

    public String[] getNewAttributesNames()
    {
        return m_newAttributes;
    }

    /**
     * A key holding null and a missing key are treated alike: both throw NotModifiedAttException,
     * so deleted attributes, which have no value here, also throw.
     */
    public Object getNewValue(String attributeName) throws NotModifiedAttException
    {
        Object value = m_deltaValues.get(attributeName);
        if (value == null) {
            throw new NotModifiedAttException();
        }
        return value;
    }

    /**
     * Unlike getNewValue, returns null for an unmodified or deleted attribute instead of throwing.
     */
    Object getValue(String attributeName)
    {
        return m_deltaValues.get(attributeName);
    }

    /**
     * Writes a marker flag, the type name, the three name lists and a DELTA_VALUES sub-set into
     * the target. Nested set and list deltas become sub-sets, converted recursively by their own
     * toAttributeSet; any other value goes in through setAttributeObject. Any IDeltaAttributeSet
     * value is cast to DeltaAttributeSet, and the DELTA_VALUES sub-set to AttributeSet.
     */
    void toAttributeSet(IAttributeSet attributeSet) throws Exception
    {
        attributeSet.setBooleanAttribute("_MF_DELTA_OJECT_IMPL", Boolean.TRUE);
        attributeSet.setStringAttribute("TYPE_NAME", m_typeName);
        IAttributeList deletedAttributes = attributeSet.createAttributeList("DELETED_ATTRIBUTES");
        IAttributeList newAttributes = attributeSet.createAttributeList("NEW_ATTRIBUTES");
        IAttributeList modifiedAttributes = attributeSet.createAttributeList("MODIFIED_ATTRIBUTES");
        IAttributeSet deltaValues = attributeSet.createAttributeSet("DELTA_VALUES");
        for (int i=0; i<m_deletedAttributes.length; i++) {
            deletedAttributes.addStringItem(m_deletedAttributes[i]);
        }
        for (int i=0; i<m_newAttributes.length; i++) {
            newAttributes.addStringItem(m_newAttributes[i]);
        }
        for (int i=0; i<m_modifiedAttributes.length; i++) {
            modifiedAttributes.addStringItem(m_modifiedAttributes[i]);
        }
        Iterator iterator = m_deltaValues.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = m_deltaValues.get(key);
            if (value instanceof IDeltaAttributeSet) {
                IAttributeSet convertedValue = deltaValues.createAttributeSet(key);
                (( DeltaAttributeSet) value).toAttributeSet(convertedValue);
            } else if (value instanceof IDeltaAttributeList) {
                IAttributeSet convertedValue = deltaValues.createAttributeSet(key);
                (( DeltaAttributeList) value).toAttributeSet(convertedValue);
            } else {
                ((AttributeSet) deltaValues).setAttributeObject(key, value, false);
            }
        }
    }

    // merges the sub delta into this one: its new attributes are added, its deleted ones removed, the rest stays
    void adjustToSubclassedModification(DeltaAttributeSet subModification)
    {
        // maps used as sets to keep the attribute names unique
        HashMap newAttributes = new HashMap();
        // Maps with dummy values serve as sets, so a name merged in from both deltas is held once.
        for (int i=0; i<m_newAttributes.length; i++) {
            newAttributes.put(m_newAttributes[i],"");
        }            
        HashMap modifiedAttributes = new HashMap();
        for (int i=0; i<m_modifiedAttributes.length; i++) {
            modifiedAttributes.put(m_modifiedAttributes[i],"");
        }            
        HashMap deletedAttributes = new HashMap();
        for (int i=0; i<m_deletedAttributes.length; i++) {
            deletedAttributes.put(m_deletedAttributes[i],"");
        }            
        
        // first delete attributes specified in subDelta
        for (int i=0; i<subModification.m_deletedAttributes.length; i++) {
            // A deletion in the sub delta wins over this delta's new or modified state: the name
            // leaves both of those sets, its value is dropped and it is marked deleted.
            String attribute = subModification.m_deletedAttributes[i];
            newAttributes.remove(attribute);
            modifiedAttributes.remove(attribute);
            m_deltaValues.remove(attribute);
            deletedAttributes.put(attribute,"");
        }         
        
        // second; add the new 
        for (int i=0; i<subModification.m_newAttributes.length; i++) {
            // A name new in the sub delta is no longer deleted and takes the sub delta's value.
            // Example: this delta deletes x and the sub delta adds x, so x ends up only in the new
            // names, holding the sub value.
            String attribute = subModification.m_newAttributes[i];
            deletedAttributes.remove(attribute);
            newAttributes.put(attribute,"");
            m_deltaValues.put(attribute, subModification.m_deltaValues.get(attribute));
        }            

        // third; modify values
        for (int i=0; i<subModification.m_modifiedAttributes.length; i++) {
            String attribute = subModification.m_modifiedAttributes[i];
            // When the attribute is new in this delta, its stored value is a complete
            // AttributeSet, so a nested sub delta is applied into it and the attribute stays new;
            // any other sub value simply replaces it.
            if (newAttributes.get(attribute) != null) { 
                // a att appears new in superDelta, is changed in subDelta --> keep in newAttributes
                Object newValue = subModification.m_deltaValues.get(attribute);                
                if (newValue instanceof DeltaAttributeSet) {
                    AttributeSet original = (AttributeSet) m_deltaValues.get(attribute);                    
                    try {
                        original.applyDelta((DeltaAttributeSet) newValue);
                    } catch (AttributeSetTypeException e) {
                        throw new Error(e.toString());
                    }
                } else {
                    m_deltaValues.put(attribute, newValue);
                }                
            }
            else if (modifiedAttributes.get(attribute) != null) {
                // a att appears modified in superDelta --> stay as modified, newValue of subModification
                Object newValue = subModification.m_deltaValues.get(attribute);
                Object oldValue = m_deltaValues.get(attribute);
                // When both deltas hold nested set deltas they are merged recursively; when this
                // one holds a full AttributeSet the sub delta is applied into it; a non-delta sub
                // value replaces the old one.
                if (newValue instanceof DeltaAttributeSet) {
                    if (!(oldValue instanceof DeltaAttributeSet)) {            
                        try {
                            (( AttributeSet) oldValue).applyDelta((DeltaAttributeSet) newValue);
                        } catch (AttributeSetTypeException e) {
                            throw new Error(e.toString());
                        }
                    } else {
                        (( DeltaAttributeSet) oldValue).adjustToSubclassedModification((DeltaAttributeSet) newValue);                        
                    }                                        
                } else {
                    m_deltaValues.put(attribute, newValue);
                }
            }
            else { // attribute appears first time as modified in subDelta -> add to modifiedAttributes
                // The attribute is not new or modified in this delta (it may be deleted here), so
                // it becomes modified and takes the sub delta's value.
                modifiedAttributes.put(attribute,"");
                m_deltaValues.put(attribute, subModification.m_deltaValues.get(attribute));                
            }            
        } 
                    
        // now recreate the delta arrays from the collected (unique) names
        {
            // The arrays are rebuilt from the sets, so their order follows HashMap iteration
            // rather than the previous array order.
            Iterator iterator = deletedAttributes.keySet().iterator();
            m_deletedAttributes = new String[deletedAttributes.size()];
            int j = 0;
            while (iterator.hasNext()) {
                m_deletedAttributes[j++] = (String) iterator.next();
            }            
        }
        {
            Iterator iterator = modifiedAttributes.keySet().iterator();
            m_modifiedAttributes = new String[modifiedAttributes.size()];
            int j = 0;
            while (iterator.hasNext()) {
                m_modifiedAttributes[j++] = (String) iterator.next();
            }            
        }
        {
            Iterator iterator = newAttributes.keySet().iterator();
            m_newAttributes = new String[newAttributes.size()];
            int j = 0;
            while (iterator.hasNext()) {
                m_newAttributes[j++] = (String) iterator.next();
            }            
        }
    }
    
    /**
     * goal is to use this delta as a delta for super 
     */
    void adjustToSuperclassModification(DeltaAttributeSet superModification) throws CannotAdjustToSuperModificationException
    {
        // maps used as sets to keep the attribute names unique
        HashMap deletedAttributes = new HashMap();
        // Only the deleted and modified names are filtered; new names and the values in
        // m_deltaValues are left as they are.
        for (int i=0; i<m_deletedAttributes.length; i++) {
            deletedAttributes.put(m_deletedAttributes[i],"");
        }            
        HashMap modifiedAttributes = new HashMap();
        for (int i=0; i<m_modifiedAttributes.length; i++) {
            modifiedAttributes.put(m_modifiedAttributes[i],"");
        }            
        
        // An attribute the super delta deleted is removed from this delta's deleted and modified
        // names.
        for (int i=0; i<superModification.m_deletedAttributes.length; i++) {
            String removedAttribute = superModification.m_deletedAttributes[i];
            deletedAttributes.remove(removedAttribute);
            modifiedAttributes.remove(removedAttribute);            
        }            

        // now recreate the delta arrays from the collected (unique) names
        {
            Iterator iterator = deletedAttributes.keySet().iterator();
            m_deletedAttributes = new String[deletedAttributes.size()];
            int j = 0;
            while (iterator.hasNext()) {
                m_deletedAttributes[j++] = (String) iterator.next();
            }            
        }
        {
            Iterator iterator = modifiedAttributes.keySet().iterator();
            m_modifiedAttributes = new String[modifiedAttributes.size()];
            int j = 0;
            while (iterator.hasNext()) {
                m_modifiedAttributes[j++] = (String) iterator.next();
            }            
        }
        
        // For each attribute the super delta modified where this delta holds a nested set delta,
        // the super value must also be a nested set delta; then the check recurses. A failure
        // deeper down is reported as a path joined by "|": attribute a failing at nested b gives
        // "a|b".
        for (int i=0; i<superModification.m_modifiedAttributes.length; i++) {
            Object thisDeltaNewValue =  m_deltaValues.get(superModification.m_modifiedAttributes[i]);
            Object superDeltaNewValue =  superModification.m_deltaValues.get(superModification.m_modifiedAttributes[i]);
            if (thisDeltaNewValue != null && thisDeltaNewValue instanceof DeltaAttributeSet) {
                if (thisDeltaNewValue instanceof DeltaAttributeSet && !(superDeltaNewValue instanceof DeltaAttributeSet)) {
                    throw new CannotAdjustToSuperModificationException(superModification.m_modifiedAttributes[i]);
                } else if (thisDeltaNewValue instanceof DeltaAttributeSet && superDeltaNewValue instanceof DeltaAttributeSet) {
                    try {
                        ((DeltaAttributeSet)thisDeltaNewValue).adjustToSuperclassModification((DeltaAttributeSet)superDeltaNewValue);
                    } catch (CannotAdjustToSuperModificationException e) {
                        throw new CannotAdjustToSuperModificationException(superModification.m_modifiedAttributes[i]+"|"+e.getFailingAttribute());
                    }                    
                } else {
                    throw new Error();
                }                
            }    
        }            
    }
    
    /**
     * Reverts each name in turn; later names see the arrays and values already changed by earlier
     * ones.
     */
    void revertToTemplate(AttributeName[] attributes) {
        for (int i=0; i<attributes.length; i++) {
            revertToTemplate(attributes[i]);
        }       
    }
    
    /**
     * The name is looked up in all three arrays, and each is replaced by the array revertInternal
     * returns.
     */
    void revertToTemplate(AttributeName attribute) {
        m_deletedAttributes = revertInternal(m_deletedAttributes, attribute);
        m_modifiedAttributes = revertInternal(m_modifiedAttributes, attribute);
        m_newAttributes = revertInternal(m_newAttributes, attribute);
    }

    /**
     * Matches entries against the first component of the name. If the stored value is a nested
     * delta and the name has more components, the rest of the name is rebuilt and reverted inside
     * that nested delta, and the entry here is removed only when the nested delta then has no
     * deleted, new or modified names. Otherwise the entry and its value are removed at once.
     * Example: reverting a.b.c reverts b.c inside the delta for a, and removes a here only if that
     * leaves the delta for a empty.
     */
    String[] revertInternal(String[] modArray, AttributeName attrName) {
        String[] newArray = modArray.clone();
        String firstComponent = (String) attrName.getComponent(0);
    
        Object value = getValue(firstComponent);
    
        for (int i=0; i<modArray.length; i++) {
            if (modArray[i].equals(firstComponent)) {
                // this is the one we're looking for (to be removed)
                if (value != null && value instanceof IDelta && attrName.getComponentCount() > 1) {
                    // user wants to revert only a sub part of a substructure
                    AttributeName subAttr = new AttributeName((String) attrName.getComponent(1));
                    for (int m=2; m<attrName.getComponentCount(); ++m) {
                        subAttr.setNextComponent((String) attrName.getComponent(m));    
                    }
                    (( DeltaAttributeSet) value).revertToTemplate(subAttr);
                    
                    if ((( DeltaAttributeSet) value).getDeletedAttributesNames().length == 0 
                        && (( DeltaAttributeSet) value).getNewAttributesNames().length == 0 
                        && (( DeltaAttributeSet) value).getModifiedAttributesNames().length == 0) {
                        newArray = removeModification(modArray, i);
                        m_deltaValues.remove(firstComponent);
                    }
                }
                else {
                    newArray = removeModification(modArray, i);
                    m_deltaValues.remove(firstComponent);                
                }
            }                
        }

        return newArray;
    }
    
    /**
     * Returns a new array holding every element except the one at removeIndex, so it is one
     * element shorter for a valid index; modArray itself is not changed.
     */
    String[] removeModification(String[] modArray, int removeIndex) {
        Vector newAttrs = new Vector(modArray.length);
        for (int j=0; j<modArray.length; j++) {
            if (j!=removeIndex) {
                newAttrs.add(modArray[j]);
            }
        }
        String[] newArray = new String[newAttrs.size()];
        newAttrs.toArray(newArray);
        return newArray;
    }
    
    /**
     * Depth-first over the values: false as soon as a DeltaAttributeList is found at this level or
     * in any nested DeltaAttributeSet, true otherwise, including for an empty map.
     */
    boolean properForSubclassing() {
        Iterator iterator = m_deltaValues.values().iterator();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            if (value instanceof DeltaAttributeList) {
                return false;
            } else if (value instanceof DeltaAttributeSet && !(( DeltaAttributeSet) value).properForSubclassing()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True when the first component has no value here, meaning it is unmodified or deleted, and
     * false when a one-component name does have a value. For longer names the check recurses into
     * a nested set delta with the first component removed, and any other value gives false.
     * Example: a.b where a holds a nested delta with no entry for b gives true.
     */
    boolean inSuperElement(AttributeName name) 
    {
        String firstComponent = (String) name.getComponent(0);
        Object newValue = null;
        try {
            newValue = getNewValue(firstComponent);    
        } catch (NotModifiedAttException e) {
            // do nothing new value is still null
        }    
        
        if (newValue == null) {
            // not modified in this delta, so it comes from the super element
            return true;
        }
        
        if (name.getComponentCount() == 1) {
            // the attribute itself was changed in this delta
            return false;
        }
            
        if (newValue instanceof DeltaAttributeSet)  {
            // i have to continue in subcomponents; component-something
            return (( DeltaAttributeSet) newValue).inSuperElement(com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(name));
        }
        else {
            // list details from inside a list do not work since I have not implemented deleted/modified/new for lists
            return false;
        }                    
    }
    
    String[] getDeletedAttributes(AttributeName name)
    {
        // An empty name asks for this level's own deleted names, returned as a copy.
        if (name.getComponentCount() == 0) {
            return getDeletedAttributes();
        }
        String firstComponent = (String) name.getComponent(0);
        Object newValue = null;
        try {
            newValue = getNewValue(firstComponent);    
        } catch (NotModifiedAttException e) {
            // do nothing new value is still null
        }    
        
        // An unmodified first component yields an empty array, whereas a value that is not a
        // nested set delta yields null below, so callers must handle both results.
        if (newValue == null) {
            // attribute has not been modified
            return new String[0];
        }
        
        if (newValue instanceof DeltaAttributeSet)  {
            // i have to continue in subcomponents; component-something
            return (( DeltaAttributeSet) newValue).getDeletedAttributes(com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(name));
        }
        else {
            // list details from inside a list do not work since I have not implemented deleted/modified/new for lists
            return null;
        }                    
    }

    /**
     * Copies the array so callers cannot change this delta's deleted names through the result.
     */
    private String[] getDeletedAttributes()
    {
        String[] deletedAttributes = new String[m_deletedAttributes.length];
        System.arraycopy(m_deletedAttributes, 0, deletedAttributes, 0, m_deletedAttributes.length);
        return deletedAttributes;
    }
}

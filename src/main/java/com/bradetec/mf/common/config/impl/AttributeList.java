package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.ITypeCollection;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

final class AttributeList extends ElementNode 
    implements IAttributeList, Serializable, ICanReplaceRef {

    private static final long serialVersionUID = 0;
    private static final int SERIALIZATION_VERSION = 3;
    
    private static final int DELETED_ITEM = 1;
    private static final int MODIFIED_ITEM = 2;
            
    // These variables are in the data file.
    private TypeCollection m_typeCollection = null;
    private ArrayList m_list = new ArrayList();
    
    // These two variables are null until the instance is deserialized;
    // after that they are non-null because they are used to track changes.
    private transient HashMap m_modHistory = null;
    /**
     * Maps current positions to positions at load time; old items always sit in the front part of
     * the list, and added items trail behind them.
     */
    private transient OrdinalMap m_newOldMap = null;
    
    AttributeList(String name, ElementNode parent) {
        super(name, parent);
    }
            
    int estimateSize() {
        int estimate = 64; // start guess;
        
        if (m_typeCollection != null) estimate += m_typeCollection.estimateSize();
        
        return estimate + Util.estimateArrayListSize(m_list);
    }
    
    /**
     * Returns the whole argument list if it differs from this one in length or in any item,
     * otherwise null; a per-item delta is never returned.
     */
    Object createDelta(AttributeList list) {
        // If this is called, then the node itself is already modified.
        // Since this is an array, we only need to deal with a couple of issues:
        // 1) The length changed so it must be a big diff. We return the entire list.
        // 2) The length did not change. The list has not been reordered on the fly
        // since we maintain its order for each change. So we need to match up the items.
        
        int thisLength = getCount();
        int thatLength = list.getCount();
        
        // A length change means items were added or deleted, so matching by position is
        // meaningless and the whole list is the delta.
        if (thisLength != thatLength) return list;
        
        for (int i = 0 ; i < thisLength ; i++) {
            Object thisValue = getItem(i);
            Object thatValue = list.getItem(i);
                    
            Object delta = null;
            if (thisValue instanceof AttributeSet && thatValue instanceof AttributeSet) {
                delta = AttributeSet.doTypedDelta(thisValue, thatValue, getTypeCollection());    
            }
            else {
                delta = Util.createDelta(thisValue, null, thatValue, null);
            }
            // The first differing item is enough to send the full list, so the remaining items are
            // not compared.
            if (delta != null) return list;
        }
        return null;
    }

    private void writeObject(ObjectOutputStream s) 
        throws IOException {
            
        // The version is written first so readObject can reject a stream of a different layout
        // before reading any fields.
        s.writeInt(SERIALIZATION_VERSION);
        
        // The order of these must be:
        s.writeObject(m_typeCollection);
        s.writeObject(m_list);
    }
    
    private void readObject(ObjectInputStream s) 
        throws IOException, ClassNotFoundException {
            
        int i = s.readInt();
        // Any stream whose version is not exactly 3 is rejected, including older ones.
        if (i != SERIALIZATION_VERSION) Util.throwSerialVersionMismatch(i, SERIALIZATION_VERSION);
            
        // The order of these must be:
        m_typeCollection = (TypeCollection) s.readObject();
        m_list = (ArrayList) s.readObject();
        
        // Tracking starts here: every item read is an "old" item at its own position, e.g. 4 items
        // map 0..3 to 0..3.
        m_modHistory = new HashMap();
        m_newOldMap = new OrdinalMap(m_list.size());
    }

    public void addObjectItem(Object value) throws ReadOnlyException {
        addItem(value, true);
    }
    
    void addItem(Object value, boolean checkType) throws ReadOnlyException {
        if (m_readOnly) {
            throw new ReadOnlyException();
        }
        // A null value is silently ignored and nothing is marked modified.
        if (value == null) return;

        if (checkType && !Util.validSimpleValue(value)) {
            throw new IllegalArgumentException(value.getClass().getName() 
                                               + " is an invalid type.");
        }
        
        m_list.add(value);
        
        // If we are new, there's nothing to do b/c the first delta is still a delta from null.
        // If we are not new, we must mark ourselves modified since the content changed.
        
        if (!isNew()) {
            markModified(null, false, false);
        }
    }
	
	private IAttributeSetType modifyAttributeSetType(String typeName, boolean create) 
	    throws AttributeSetTypeException, ReadOnlyException, ConfigException {
		if (typeName == null || typeName.length() == 0) {
			throw new ConfigException("Attribute name cannot be null or 0 length.");
		}
		if (m_readOnly) {
			throw new ReadOnlyException();
		}
        
        IAttributeSetType type = null;
        if (create) {
        	type = getTypeCollection().createAttributeSetType(typeName);
        }
        else {
        	type = getTypeCollection().deleteAttributeSetType(typeName);
        }
        
        // Changing types resets history because item deltas depend on the type collection; a new
        // list has no history to reset.
        if (isNew()) return type;
        
        markTreeModified();
        removeDeltaHistory();
        return type;
	}
	
    private TypeCollection getTypeCollection() {
        // Created lazily, so a list that never defines types serializes a null collection.
        if (m_typeCollection == null) {
            m_typeCollection = new TypeCollection();
        }
        return m_typeCollection;
    }
	
	private void setItem(int position, Object value, boolean checkEquality) 
        throws IndexOutOfBoundsException, ReadOnlyException {
				
		if (m_readOnly) {
			throw new ReadOnlyException();
		}
		validatePosition(position);

        // If null is used in the interface method, a delete call must be used.
        if (value == null) {
            deleteAttributeItem(position);
            return;
        }
        // The equality check skips marking the list modified when a simple value is rewritten
        // unchanged.
        if (checkEquality && Util.atomicAndEqual(value, m_list.get(position))) return;
        
		m_list.set(position, value);

        // If we are new, we don't record any changes. If we are not new, then we do.
        // WARNING: MAKE SURE m_newOldMap NOT NULL IF NOT NEW.
        
        if (!isNew()) {
            // Only overwrites of items present at load time are recorded; an overwrite of an added
            // item is carried by the new-item tail instead.
            boolean oldItem = m_newOldMap.isOldItem(position);
            // Like a change reported by a child item, the position is given as at load time.
            markModified(new Integer(oldItem ? m_newOldMap.getOldPosition(position) : position).toString(), oldItem, false);
        }
	}
    
    private void insertItem(int position, Object value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
            
        if (m_readOnly) {
            throw new ReadOnlyException();
        }
        validatePosition(position);
        if (value == null) return;
        
        m_list.add(position, value);
        
        // An insert shifts old positions in a way the OrdinalMap cannot express, so history is
        // dropped and the list is treated as new again.
        if (!isNew()) markTreeModified();
        removeDeltaHistory(); // clears m_newOldMap and m_modHistory too.
    }
    
    void delete() {
        // This class overrides both delete() and removeFromTree() methods
        // by itself b/c there is nothing to set to null to free its items.
    }

    /**
     * Reports this item's position as it was at load time, so deltas from children are keyed by
     * old positions; before deserialization the current position is used.
     */
    Object getNameFromParent(Object listItem) {
        int position = m_list.indexOf(listItem);
        if (m_newOldMap != null && m_newOldMap.isOldItem(position))
            position = m_newOldMap.getOldPosition(position);
        return new Integer(position);
    }
    
    /**
     * elementNum is the position as a string (the current one for a deletion, the one at load time
     * otherwise, as getNameFromParent reports it to child items), or null for an addition;
     * oldIsModified says whether that position holds an item present at load time.
     */
    void markModified(String elementNum, boolean oldIsModified, boolean deletion) {
        
        if (isNew()) return;
        
        // For arrays, this may be called because an item was added, changed,
        // deleted or a child of this was modified. 
        //
        // We ignore any new, added, items but possibly track:
        // 1) changed items existing when this was last marked new
        //    (if they were not previously changed)
        // 2) deleted items existing when this was last save as new
        
        // Net result: When any modification occurs, we mark the tree modified
        // and store the position of any changed or deleted item.
        
        boolean isAdded = (elementNum == null);
        
        // The old position must be looked up before remove() shifts the map, or a later item's old
        // position would be read.
        if (!isAdded && oldIsModified) { 
            int position = new Integer(elementNum).intValue();
            int oldPosition = deletion ? m_newOldMap.getOldPosition(position) : position;

            if (deletion) {
                m_newOldMap.remove(position);
            }
            
            // A later delete overwrites an earlier modify for the same old position, so only the
            // final event is kept.
            m_modHistory.put(new Integer(oldPosition), new Integer(deletion ? DELETED_ITEM : MODIFIED_ITEM));
        }
        
        markTreeModified();
    }
    
    public Object getAttribute( AttributeName attributeName ) {
        int componentCount = attributeName.getComponentCount();
        if ( componentCount == 0 ) return null;
        
        Object firstComponenet = attributeName.getComponent(0);
        // A list is indexed by number; a string component names a set attribute and cannot match
        // here.
        if ( firstComponenet instanceof String ) return null;
        
        Object thisLevel = null;
        try {
            thisLevel = getItem( ( (Integer)firstComponenet).intValue() );
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        
        // if there is nothing else, return what we found
        if ( componentCount != 1 && thisLevel != null ) {
            AttributeName nextLevelsname = com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent( attributeName );
            
            // attempt to recurse further
            if ( thisLevel instanceof AttributeSet )
                return ((AttributeSet)thisLevel).getAttribute( nextLevelsname );
            if ( thisLevel instanceof AttributeList )
                return ((AttributeList)thisLevel).getAttribute( nextLevelsname );
        
            // if we can't recurse further, and there are more components, return null
            return null;
        }
        
        return thisLevel;
    }
    

    /**
     * Marks the list new and drops all tracking, so the next delta from this list is its whole
     * content.
     */
    public void removeDeltaHistory() {
        m_isNew = true;
        m_newOldMap = null;
        m_modHistory = null;
        m_list.trimToSize();
    }

    private void validatePosition(int position) throws IndexOutOfBoundsException {
        if (position < 0 || position >= m_list.size()) {
            throw new IndexOutOfBoundsException(getFullName() + " list size is: " 
                                                + m_list.size());
        }
    }
    
    /**
     * Deleted and modified positions refer to the list as it was before the delta, which is why
     * additions only append and deletions only null out slots until the end.
     */
    public void applyDelta(IDelta delta) throws AttributeSetTypeException {
        // Our deletion logic is destructive because we are dealing with indexed arrays.
        // So we must apply changes in this order:
        //   1) additions
        //   2) changes
        //   3) deletions
        
        if (!(delta instanceof DeltaAttributeList)) throw new Error("Not an attribute list delta.");
        
        DeltaAttributeList deltaList = (DeltaAttributeList) delta;
        
        HashMap modifiedItems = deltaList.getModifiedItems();
        // Deletion numbers are old positions; positions still line up because nothing has been
        // removed yet.
        int [] deletedItem = deltaList.getDeletedItemNumbers();
        Object [] newItems = deltaList.getNewItems();
        
        
        for (int i = 0 ; i < newItems.length ; i++) {
            Object newValue = newItems[i];
            if (newValue instanceof AttributeSet) {
                AttributeSet newAtts = (AttributeSet) newValue;
                // New sets get their typed form resolved against this list's type collection
                // before joining the list.
                newAtts.createLocalTypedSet(m_typeCollection);
            } 
            if (newValue instanceof ElementNode) {
                ((ElementNode) newValue).setNewParent(this);
            }
            
            m_list.add(newValue); 
        }
        
        Set set = modifiedItems.keySet();
        
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Integer position = (Integer) iterator.next();
           
            Object newValue = modifiedItems.get(position);
            Object oldValue = m_list.get(position.intValue());
            
            if (newValue instanceof IDelta) {
                // A nested delta can only be applied to an existing item that keeps its own
                // history.
                if (oldValue == null || !(oldValue instanceof IDeltaBookKeeper)) {
                    throw new Error("Cannot apply the delta to the old value.");
                }
                ((IDeltaBookKeeper) oldValue).applyDelta((IDelta) newValue);
            }
            else {
                if (newValue instanceof AttributeSet) {
                    AttributeSet newAtts = (AttributeSet) newValue;
                    newAtts.createLocalTypedSet(m_typeCollection);
                }
                if (newValue instanceof ElementNode) {
                    ((ElementNode) newValue).setNewParent(this);
                }
                m_list.set(position.intValue(), newValue);
                if (oldValue instanceof ElementNode) {
                    ((ElementNode) oldValue).delete();
                }
            }
        }

        for (int i = 0 ; i < deletedItem.length ; i++) {
            // Slots are nulled instead of removed so that the remaining deleted indexes still
            // point at the right items.
            Object oldValue = m_list.set(deletedItem[i], null);
            if (oldValue instanceof ElementNode) {
                ((ElementNode) oldValue).delete();
            }
        }

        // Runs backwards so removing a null does not shift slots still to be visited; a null item
        // stored on purpose would be removed too.
        for (int i = m_list.size() - 1 ; i >= 0 ; i--) {
            if (m_list.get(i) == null) m_list.remove(i);
        }

        m_list.trimToSize();
    }
    
	public int getCount() {
		return m_list.size();
	}
    
    boolean underModifiedList() {
        if (m_isModified) return true;
        return super.underModifiedList();
    }
    
	public IAttributeMetaData getItemMetaData( int position ) throws IndexOutOfBoundsException {
        // Throws IndexOutOfBoundsException for a bad position before any metadata is built.
        getItem(position);  // to force index checking
        
		boolean fromTamplate;
		
		// An item counts as from a template only if neither this list nor any list above it has
		// been modified since load.
		if (isNew() || m_isModified || underModifiedList()) {
			fromTamplate = false;
		}
		else {
			fromTamplate = checkSubclassingDelta( getCompoundName().setNextComponent(position));
		}
		
		return new AttributeMetaData( fromTamplate );
	}
	
    public Object getItem(int position) throws IndexOutOfBoundsException {
        return m_list.get(position); // this provides built in exception
    }

	public IAttributeList setNewAttributeListItem(int position) 
        throws IndexOutOfBoundsException, ReadOnlyException {
            
        // Using setItem() is used b/c it does the readOnly check for us.
        
        AttributeList newList = new AttributeList(null, this);
		// Passing false skips the equality check; a read-only list throws before the position is
		// checked.
		setItem(position, newList, false); // position exception only after readOnly
		
		return newList;
	}

    public IAttributeList insertAttributeListItem(int position) 
        throws IndexOutOfBoundsException, ReadOnlyException {
            
        AttributeList newList = new AttributeList(null, this);
        insertItem(position, newList); // position exception only thrown after readOnly exception
        return newList;
    }

    public IAttributeList addNewAttributeListItem() throws ReadOnlyException {
        // position is computed but never read.
        int position = m_list.size();
		AttributeList newList = new AttributeList(null, this);
        addItem(newList, false);
        
        return newList;
    }

	public IAttributeSet setNewAttributeSetItem(int position) 
        throws IndexOutOfBoundsException, ReadOnlyException {
            
        try {
            return setNewAttributeSetItem(position, null);
        } catch (AttributeSetTypeException e) {
            throw new Error();
        }
	}

    
    public IAttributeSet insertAttributeSetItem(int position) 
        throws IndexOutOfBoundsException, ReadOnlyException {
    
        try {
            return insertAttributeSetItem(position, null);
        } catch (AttributeSetTypeException e) {
            throw new Error();
        }
    }
    
    public IAttributeSet addNewAttributeSetItem() throws ReadOnlyException {
        try {
            return addNewAttributeSetItem(null);
        } catch (AttributeSetTypeException e) {
            throw new Error();
        }
    }
    
    public IAttributeSet setNewAttributeSetItem(int position, IAttributeSetType type) 
        throws IndexOutOfBoundsException, ReadOnlyException, AttributeSetTypeException {
        // Using setItem() is used b/c it does the readOnly check for us.
        // A place holder is set first regardless of what type of item it is
        if (type != null) {
            m_typeCollection.verifyType((AttributeSetType) type, getFullName());
        }
        // The placeholder goes through setItem for the read-only, range and history bookkeeping;
        // the real set then replaces it directly without marking again.
        setItem(position, "PLACE HOLDER", false);
        
        AttributeSet set = new AttributeSet(null, this, (AttributeSetType) type);
        m_list.set(position, set);
        
        return set;        
    }
    
    public IAttributeSet insertAttributeSetItem(int position, IAttributeSetType type) 
        throws IndexOutOfBoundsException, ReadOnlyException, AttributeSetTypeException {
            
        if (type != null) {
            m_typeCollection.verifyType((AttributeSetType) type, getFullName());
        }
        
        insertItem(position, "PLACE HOLDER");
        
        AttributeSet set = new AttributeSet(null, this, (AttributeSetType) type);
        m_list.set(position, set);
        
        return set;        
    }
    
    public IAttributeSet addNewAttributeSetItem(IAttributeSetType type) 
        throws ReadOnlyException, AttributeSetTypeException {

        if (type != null) {
            m_typeCollection.verifyType((AttributeSetType) type, getFullName());
        }
        
        // addItem with no type check lets the placeholder string in; the set replaces it at the
        // last slot right after.
        addItem("PLACE HOLDER", false);
        int position = m_list.size() - 1;
        
        AttributeSet set = new AttributeSet(null, this, (AttributeSetType) type);
        m_list.set(position, set);
        
        return set;        
    }
    
	public Object deleteAttributeItem(int position) 
        throws IndexOutOfBoundsException, ReadOnlyException { 
            
        if (m_readOnly) {
            throw new ReadOnlyException();
        }
        validatePosition(position);
    
        // Changes are marked in the call before the delete b/c of the order of the storing.
        // Can't recall the old position after changing the map!
        Object oldItem = m_list.get(position);
        if (!isNew()) {
            markModified(new Integer(position).toString(), m_newOldMap.isOldItem(position), true);
        }
        m_list.remove(position);
        
        // Generally, the value stored in this list is a ElementNode
        // and for these, we must break the tree.
        if (oldItem instanceof ElementNode) {
            ((ElementNode) oldItem).removeFromTree();
        }
        
        return oldItem;
    }
    
    public ArrayList getItems() {
        // The copy is shallow: the items themselves are shared with this list.
        return (ArrayList) m_list.clone();
    }

    /**
     * Throws for a new list, because without tracking maps there is nothing to diff against.
     */
    public IDelta createDelta(boolean forSubclassing) {
        if (isNew()) throw new Error();

        // Build deltas for list's entire structure.
    
        int [] deletedArray = new int[m_newOldMap.getDeletedCount()];
        HashMap deltaVals = new HashMap();
        Object [] newItems;
        
        // This section makes a new map called deltaVals
        
        Set set = m_modHistory.keySet();
        Iterator iterator = set.iterator();
        int deletedIndex = 0; 
        while (iterator.hasNext()) {
            Integer oldPosition = (Integer) iterator.next();
            
            int historyEvent = ((Integer) m_modHistory.get(oldPosition)).intValue();
            
            if (historyEvent == DELETED_ITEM) {
                deletedArray[deletedIndex++] = oldPosition.intValue();
                continue;
            }
            
            // Old positions of items that still exist always have a valid new position, so the map
            // lookup cannot return -1 here.
            int newPosition = m_newOldMap.getNewPosition(oldPosition.intValue());
            
            Object newValue = m_list.get(newPosition);
            if (newValue instanceof IDeltaBookKeeper) {
                IDeltaBookKeeper deltaKeeper = (IDeltaBookKeeper) newValue;
                if (forSubclassing && (newValue instanceof AttributeList)) {
                    deltaKeeper.removeDeltaHistory(); 
                            // Otherwise, our positional indexing gets wacked out since
                            // with cleared history using the OrdinalMap, we assume 
                            // that we have our old items in the first part of the
                            // list, our added items in the last part and that are
                            // order preserved. Otherwise, the delta update is wrong.
                }
                
                // A child reset to new has no history, so its whole content is cloned in place of
                // a delta.
                if (deltaKeeper.isNew()) { // if new, store the whole item instead of a delta
                    if (deltaKeeper instanceof ElementNode) {
                        deltaKeeper = (IDeltaBookKeeper) ((ElementNode) deltaKeeper).cloneWithoutParent();
                    }
                    deltaVals.put(oldPosition, deltaKeeper);
                }
                else {
                    deltaVals.put(oldPosition, deltaKeeper.createDelta(forSubclassing));
                }
            }
            else {
                if (newValue instanceof ElementNode) {
                    newValue = ((ElementNode) newValue).cloneWithoutParent();
                }
                deltaVals.put(oldPosition, newValue);
            }
        }
        
        // The process for adding is easy cause we maintain the
        // positioning so we just need to get the trailing items!
        int numNewItems = m_list.size() - m_newOldMap.numOldLeft();
        newItems = new Object[numNewItems];
        
        int newIndex = 0;
        for (int i = m_list.size() - numNewItems ; i < m_list.size() ; i++) {
            newItems[newIndex++] = m_list.get(i);
        }
                                
        return new DeltaAttributeList(deletedArray, deltaVals, newItems);
    }

	public void setReadOnly(boolean readOnly) {
		m_readOnly = readOnly;
        if (m_typeCollection != null) {
            m_typeCollection.setReadOnly(readOnly);
        }
        
        // Making it read only is our one chance to minimize memory use.
        if (readOnly) m_list.trimToSize();
        
        for (int i = 0 ; i < m_list.size() ; i++) {
            Object value = m_list.get(i);
            if (value instanceof ElementNode) {
                ((ElementNode) value).setReadOnly(readOnly);
            }
        }
	}
	
	public IAttributeSetType createAttributeSetType(String typeName) 
		throws AttributeSetTypeException, ReadOnlyException, ConfigException {
		
		return modifyAttributeSetType(typeName, true);
	}
	
	public IAttributeSetType deleteAttributeSetType(String typeName) 
	    throws AttributeSetTypeException, ReadOnlyException, ConfigException {
		
		return modifyAttributeSetType(typeName, false);
	}
    
    public boolean typesEqual(ITypeCollection c) {
        // Only another AttributeList's types can be compared; any other collection is reported
        // unequal.
        if (!(c instanceof AttributeList)) return false;
        
        return getTypeCollection().typesEqual(((AttributeList) c).getTypeCollection());
    }

    public String [] getAllTypeNames() {
        return getTypeCollection().getAllTypeNames();
    }

    public IAttributeSetType getAttributeSetType(String typeName) {
        return getTypeCollection().getAttributeSetType(typeName);
    }
    
    /**
     * Tracks load-time items through deletes; old items always occupy positions 0..lastOldItem,
     * and later positions hold added items.
     */
    static class OrdinalMap {
        private ArrayList newToOldMap;
        private int [] oldToNewMap;
        private int lastOldItem;
        
        OrdinalMap(int sizeofOld) {
            newToOldMap = new ArrayList(sizeofOld); // initialized with an index order
            for (int i = 0 ; i < sizeofOld ; i++) newToOldMap.add(new Integer(i));
            
            oldToNewMap = new int[sizeofOld];
            for (int i = 0 ; i < sizeofOld ; i++) oldToNewMap[i] = i;
            
            lastOldItem = sizeofOld - 1; // all old at first
        }
        
        int getOldPosition(int newPosition) {
            return ((Integer) newToOldMap.get(newPosition)).intValue();
        }
        
        int getNewPosition(int oldPosition) {
            return oldToNewMap[oldPosition];
        }
        
        int getDeletedCount() {
            // Each old-item delete lowers lastOldItem by one, e.g. 5 old items with lastOldItem 2
            // gives 5 - 2 - 1 = 2 deletions.
            return (oldToNewMap.length - lastOldItem - 1);
        }
        
        int numOldLeft() {
            return oldToNewMap.length - getDeletedCount();
        }
        
        boolean isOldItem(int position) {
           // Holds only because additions are appended after all old items and inserts reset the
           // map.
           return (position <= lastOldItem);
        }
        
        /**
         * Removes the old item now at this position and shifts the new positions of all later old
         * items down by one.
         */
        void remove(int position) {
            lastOldItem --;
            newToOldMap.remove(position);
            
            boolean deleted = false;
            for (int i = 0 ; i < oldToNewMap.length ; i ++) {
                // Entries after the removed one move down by one; deleted entries stay -1.
                if (deleted) {
                    if (oldToNewMap[i] >= 0) oldToNewMap[i] --;
                }
                else if (position == oldToNewMap[i])  {
                    oldToNewMap[i] = -1;
                    deleted = true;
                }
            }
        }
    }

    public void setNewStringItem(int position, String value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        setItem(position, value, true);
    }

    public void setNewIntegerItem(int position, Integer value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        setItem(position, value, true);
    }

    public void setNewLongItem(int position, Long value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        setItem(position, value, true);
    }

    public void setNewDecimalItem(int position, BigDecimal value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        
        try {
            // Calls toString only to surface an exception, which is printed and then ignored; the
            // value is stored either way.
            if ( value!= null ) value.toString();
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
        
        setItem(position, value, true);
    }

    public void setNewBytesItem(int position, byte[] value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        setItem(position, value, true);
    }

    public void setNewBooleanItem(int position, Boolean value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        setItem(position, value, true);
    }

    public void setNewReferenceItem(int position, Reference value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        setItem(position, value, true);
    }

    public void setNewDateItem(int position, Date value)
        throws IndexOutOfBoundsException, ReadOnlyException {
        setItem(position, value, true);
    }

    public void insertStringItem(int position, String value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        insertItem(position, value);
    }

    public void insertIntegerItem(int position, Integer value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        insertItem(position, value);
    }

    public void insertLongItem(int position, Long value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        insertItem(position, value);
    }

    public void insertDecimalItem(int position, BigDecimal value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        
        try {
            if ( value!= null ) value.toString();
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
        
        insertItem(position, value);
    }

    public void insertBytesItem(int position, byte[] value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        insertItem(position, value);
    }

    public void insertBooleanItem(int position, Boolean value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        insertItem(position, value);
    }

    public void insertReferenceItem(int position, Reference value) 
        throws IndexOutOfBoundsException, ReadOnlyException {
        insertItem(position, value);
    }

    public void insertDateItem(int position, Date value)
        throws IndexOutOfBoundsException, ReadOnlyException {
        insertItem(position, value);
    }

    public void addStringItem(String value) throws ReadOnlyException {
        // Unlike addObjectItem, typed adders skip the simple-value check because their parameter
        // types already limit the value.
        addItem(value, false);
    }

    public void addIntegerItem(Integer value) throws ReadOnlyException {
        addItem(value, false);
    }

    public void addLongItem(Long value) throws ReadOnlyException {
        addItem(value, false);
    }

    public void addDecimalItem(BigDecimal value) throws ReadOnlyException {
        
        try {
            if ( value!= null ) value.toString();
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
        
        addItem(value, false);
    }

    public void addBytesItem(byte[] value) throws ReadOnlyException {
        addItem(value, false);
    }

    public void addBooleanItem(Boolean value) throws ReadOnlyException {
        addItem(value, false);
    }

    public void addReferenceItem(Reference value) throws ReadOnlyException {
        addItem(value, false);
    }

    public void addDateItem(Date value) throws ReadOnlyException {
        addItem(value, false);
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.config.IAttributeList#registerAttributeChangeHandler(java.lang.Object, com.bradetec.mf.common.config.IAttributeChangeHandler)
     */
    public void registerAttributeChangeHandler(Object context, IAttributeChangeHandler handler) {
        validateRegistrationContext(context);
        ((IChangeRegistration)context).registerAttributeChangeHandler(getCompoundName(), handler );
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.config.IAttributeList#unregisterAttributeChangeHandler(java.lang.Object)
     */
    public void unregisterAttributeChangeHandler(Object context) {
        validateRegistrationContext(context);
        ((IChangeRegistration)context).unregisterAttributeChangeHandler(getCompoundName());
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.config.IAttributeList#registerAttributeChangeHandler(java.lang.Object, int, com.bradetec.mf.common.config.IAttributeChangeHandler)
     */
    public void registerAttributeChangeHandler(Object context, int position, IAttributeChangeHandler handler) {
        validateRegistrationContext(context);
        // Used only to throw IndexOutOfBoundsException for a bad position before registering.
        Object item = m_list.get(position); // to force index checking
        
        ((IChangeRegistration)context).registerAttributeChangeHandler(getCompoundName().setNextComponent( position ), handler );
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.config.IAttributeList#unregisterAttributeChangeHandler(java.lang.Object, int)
     */
    public void unregisterAttributeChangeHandler(Object context, int position) {
        validateRegistrationContext(context);
        ((IChangeRegistration)context).unregisterAttributeChangeHandler(getCompoundName().setNextComponent(position));
    }
    
    private void validateRegistrationContext( Object context ) {
        // The context must carry the registration service; handlers are keyed by compound name,
        // with the position appended for one item.
        if (context == null || (false == context instanceof IChangeRegistration)) {
            throw new IllegalArgumentException( "The context object is invalid." );
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.common.config.impl.ICanReplaceRef#replaceReferences(boolean, com.bradetec.mf.common.config.impl.IReplaceRef)
     */
    public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc) {
        // all references must be replaced
        boolean retVal = true;
        
        for (int i = 0; i < this.getCount(); i++) {
            Object value = getItem(i);

            if ( value instanceof ICanReplaceRef ) {
                // Nested items are always told they are not system attributes, whatever flag this
                // list received.
                boolean ret = ((ICanReplaceRef)value).replaceReferences(false, replaceSrvc);
                if ( false == ret ) retVal = false;
            }
            else if ( value instanceof Reference ) {
                Reference newRef = replaceSrvc.replace( (Reference) value );
                
                // A replacement whose name starts with this prefix counts as unresolved; it is
                // still stored, but the overall result becomes false.
                if ( newRef.getElementName().startsWith( "/NO_STORAGE:" )) {
                    retVal = false;
                }
                
                m_list.set( i, newRef );
            }
        }
        
        return retVal;
    }

}

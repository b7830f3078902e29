/*
 * Keeps a named set of attribute values for one node of a configuration tree. The values live in a
 * dictionary that is either untyped or built from an attribute set type, and each change is
 * recorded per attribute so it can be shipped as a delta. The public setters run through
 * setAttributeObject, which checks the name and the read-only flag, writes the dictionary and
 * calls markModified; markModified folds the change into m_modHistory using two small state
 * tables. createDelta(boolean) turns that history into a DeltaAttributeSet, and applyDelta replays
 * such a delta on another copy without recording history there. A second createDelta compares two
 * sets value by value instead of using history. Nested sets and lists are ElementNode children, so
 * read-only flags, reparenting and reference replacement are passed down to them.
 */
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Serialization is written by hand in writeObject and readObject. Of this class's fields, only the
 * type collection, the dictionary and the type name are written; history and merge hints are
 * transient.
 */
public final class AttributeSet
    extends ElementNode
    implements IAttributeSet, Serializable, ICanReplaceRef
{
    /**
     * Compatibility of the stream is checked instead by SERIALIZATION_VERSION, which writeObject
     * writes as its first value.
     */
    private static final long serialVersionUID = 0;  // okay since exact class

    /**
     * readObject passes any other value to Util.throwSerialVersionMismatch, so raise this whenever
     * the fields written in writeObject change.
     */
    private static final int SERIALIZATION_VERSION = 3;

    /*
     * Don't use + in reserved characters or you may have issues with
     * regex when splitting *AND* with EntityName reg exs used by DMI.
     */
    public static final String RESERVED_CHARACTERS = ("\\"); // note \ is escape char in regex
    public static final String ATTRIBUTE_SEPARATOR = ("|");
    /**
     * Passed to toArray at the end of the file so the result is typed String[]; because it has
     * zero length, nothing can be written into it, so sharing one instance is harmless.
     */
    public static final String [] EMPTY_STRING_ARRAY = new String [] {};


    //////////////////////////////////////
    // Static History Table & helpers
    //////////////////////////////////////
    static final int NO_HISTORY = 0;
    /**
     * History codes, stored per attribute name in m_modHistory and in deltas. NO_HISTORY is never
     * stored, because markModified removes the entry instead.
     */
    static final int DELETED_ATTRIBUTE = 1;
    static final int NEW_ATTRIBUTE = 2;
    static final int MODIFIED_ATTRIBUTE = 3;
    /**
     * Both values must already be AttributeSets. Each non-null type name is resolved in typeC, a
     * null name means untyped, and Util.createDelta then compares the two sets with those types.
     */
    static Object doTypedDelta(Object thisValue, Object thatValue, TypeCollection typeC)
    {
        String thisTypeName = ((AttributeSet)thisValue).getTypeName();
        String thatTypeName = ((AttributeSet)thatValue).getTypeName();

        AttributeSetType thisType =
            thisTypeName == null ? null :
            (AttributeSetType)typeC.getAttributeSetType(thisTypeName);
        AttributeSetType thatType =
            thatTypeName == null ? null :
            (AttributeSetType)typeC.getAttributeSetType(thatTypeName);

        return Util.createDelta(thisValue, thisType, thatValue, thatType);
    }

    /**
     * Holds the attribute set types defined on this set. It is null until getTypeCollection
     * creates an empty one. Code that reads the field directly treats null as "no types defined".
     */
    private TypeCollection m_typeCollection; // for typed only
    /**
     * Either an UntypedAttSet or a TypedAttSet built from the type; isTyped tells which. Readers
     * in this class treat a null from get as an absent attribute.
     */
    private IDictionary m_dictionary;
    /**
     * Null for untyped sets. It is passed into every DeltaAttributeSet built here.
     */
    private String m_typeName;  // always knows its actual typeName.
    /**
     * Maps an attribute name to an Integer history code. markModified and createDelta(boolean) use
     * it only when isNew() is false, so it must be non-null whenever the set is not new.
     * readObject rebuilds it as an empty map.
     */
    private transient HashMap m_modHistory;
    /**
     * Created lazily by mergeUtilHint_markAttributeDeleted. Being transient, it is lost on
     * serialization.
     */
    private transient HashSet m_mergeUtilHint_deletedSet;
    /////////////////////////////////////////////////
    // AttributeSet(String, ElementNode, AttributeSetType)
    // Constructor to create a brand new Attribute Set
    //
    // thisSet is an untyped set if type is null
    // If type is not null, set this value and
    // create a typed dictionary from the type.
    /////////////////////////////////////////////////
    AttributeSet(String name, ElementNode parent, AttributeSetType type)
    {
        super(name, parent);
        m_modHistory = null;
        m_typeCollection = null;
        // A null type gives an untyped dictionary with no type name. Otherwise the type builds the
        // typed dictionary and supplies the name kept in m_typeName.
        if (type == null)
        {
            m_dictionary = new UntypedAttSet();
            m_typeName = null;
        }
        else
        {
            m_dictionary = type.createTypedSet();
            m_typeName = type.getName();
        }
    }

    /////////////////////////////////////////////////////////////////////
    // AttributeSet(String, ElementNode, String, byte[])
    // package ctor to create an untyped set from a user and password
    //////////////////////////////////////////////////////////////////////

    AttributeSet(String name, ElementNode parent, String user, byte[] password)
    {
        super(name, parent, false);
        // Unlike the other constructor, history starts as an empty map, so markModified can record
        // changes once this set is not new.
        m_modHistory = new HashMap();
        m_typeCollection = null;
        m_dictionary = new UntypedAttSet(user, password);
        m_typeName = null;
    }

    /**
     * Compares this set with attributeSet by value rather than by history. It returns attributeSet
     * itself as a full replacement when the types differ or the type collections differ. Otherwise
     * it returns null when nothing differs, or else a DeltaAttributeSet. Example: both types null
     * leads on to the comparison, while myType null and attributeSetType non-null returns
     * attributeSet whole.
     */
    Object createDelta(AttributeSetType myType,
                       AttributeSet attributeSet,
                       AttributeSetType attributeSetType)
    {
        if (myType != null)
            {
                if (! myType.equals(attributeSetType))
                    return attributeSet;
            }
        else if (attributeSetType != null)
            return attributeSet;

        // types could have different type collections
        if (! getTypeCollection().equals(attributeSet.getTypeCollection()))
            return attributeSet;

        // These are local maps, separate from m_modHistory. Deleted names get a history code but
        // no value; new names get their full value; modified names get a nested delta.
        HashMap modHistory = new HashMap();
        HashMap deltaValues = new HashMap();

        String[] myAttributes = m_dictionary.attributes();

        /////////////////////////////////////////
        // first only handle applying delta to attributes that exist
        /////////////////////////////////////////

        for (int i = 0; i < myAttributes.length; i++)
            {
                // This first pass walks only this set's names. A name that exists only in
                // attributeSet is skipped here and handled by the second loop.
                Object thisValue = getAttribute(myAttributes[i]);
                Object thatValue = attributeSet.getAttribute(myAttributes[i]);

                // The value is present here and missing in the other set, so it counts as deleted,
                // with no value stored.
                if (thisValue != null && thatValue == null)
                    {
                        modHistory.put(myAttributes[i], new Integer(DELETED_ATTRIBUTE));
                        continue;
                    }

                if (thisValue == null && thatValue == null)
                    continue;

                if (thisValue == null && thatValue != null)
                    {
                        // do this later
                        continue;
                    }

                // thisValue != null && thatValue != null

                Object delta = null;

                // Nested sets are compared using their types, looked up in this set's type
                // collection; any other values are compared untyped.
                if ( thisValue instanceof AttributeSet && thatValue instanceof AttributeSet)
                    delta = doTypedDelta(thisValue, thatValue, getTypeCollection());
                else
                    delta = Util.createDelta(
                                             thisValue, null, thatValue, null);

                // A null delta is taken to mean the two values are equal, so the attribute gets no
                // entry at all.
                if (delta != null)
                    {
                        modHistory.put(myAttributes[i], new Integer(MODIFIED_ATTRIBUTE));
                        deltaValues.put(myAttributes[i], delta);
                    }
            }

        /////////////////////////////////////////
        // now handle attributes that exist only in deltaSet
        // therefore new attributes
        /////////////////////////////////////////

        String[] hisAttributes = attributeSet.m_dictionary.attributes();

        // check & add: new attributes
        for (int i = 0; i < hisAttributes.length; i++)
            {
                // Names that this set also holds were settled in the first loop, so only a value
                // missing here and present there counts, and it is recorded as new.
                Object thisValue = getAttribute(hisAttributes[i]);
                Object thatValue = attributeSet.getAttribute(hisAttributes[i]);

                if (thisValue != null || thatValue == null)
                    continue;

                // here, thisValue == null && thatValue != null, new attribute
                modHistory.put(hisAttributes[i], new Integer(NEW_ATTRIBUTE));
                // The value object from attributeSet goes in as it is, with no clone made here,
                // unlike the NEW case in createDelta(boolean).
                deltaValues.put(hisAttributes[i], thatValue);
            }

        // Example: {a=1,b=2} compared with {a=1,c=3} gives b as DELETED, and c as NEW with value
        // 3. If Util.createDelta reports a as equal, a is left out, so the delta has two history
        // entries.
        if (modHistory.size() > 0)
            return new DeltaAttributeSet(m_typeName, modHistory, deltaValues);

        return null;
    }  ////// createDelta

    /**
     * The estimate is a fixed 64, plus the type name, plus the type collection if one exists, plus
     * the dictionary. The transient history and merge hints are not counted.
     */
    public int estimateSize()
    {
        final int byteSize = 64; // fixed overhead of the set itself

        int estimate = byteSize + Util.estimateSize(m_typeName);
        if (m_typeCollection != null)
            estimate += m_typeCollection.estimateSize();
        if (m_dictionary != null)
            estimate += m_dictionary.estimateSize();

        return estimate;
    }

    /**
     * readObject reads the fields back in exactly this order, so the two methods must change
     * together.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        s.writeInt(SERIALIZATION_VERSION);
        s.writeObject(m_typeCollection);
        s.writeObject(m_dictionary); //  handles untyped as well
        s.writeObject(m_typeName);
    }

    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        // The version is checked before any field is read, so a stream from another layout fails
        // here.
        int version = s.readInt();
        if (version != SERIALIZATION_VERSION)
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);

        m_typeCollection = (TypeCollection)s.readObject();
        m_dictionary = (IDictionary)s.readObject();
        m_typeName = (String)s.readObject();
        // History starts as an empty map rather than null, so a set that is not new can record
        // edits right after it is read. The merge hint set stays null until the next mark call.
        m_modHistory = new HashMap();
    }

    /**
     * Replaces a typed dictionary with a clone made by the given collection, so a set arriving in
     * a delta uses the receiving set's type collection. Untyped sets are left as they are.
     */
    void createLocalTypedSet(TypeCollection typeCollection)
    {
        if (! isTyped()) // check before overshadow by typeCollection below.
            return;

        m_dictionary = typeCollection.cloneInstance((TypedAttSet)m_dictionary);
    }

    Object getNameFromParent(Object listItem)
    {
        // Every call ends in an Error; an attribute set is never asked for a name by list item
        // here.
        throw new Error();
    }

    private boolean isTyped()
    {
        return(m_dictionary instanceof TypedAttSet);
    }

    public String getTypeName()
    {
        return m_typeName;
    }

    /**
     * The flag is passed on to the type collection, if one exists, and to every ElementNode value.
     * Nested sets and lists then pass it further down through their own setReadOnly.
     */
    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
        if (m_typeCollection != null)
            m_typeCollection.setReadOnly(readOnly);

        String [] attributes = m_dictionary.attributes();
        for (int i = 0; i < attributes.length; i++)
            {
                Object value = null;
                try
                {
                    // A value whose lookup throws a type exception is skipped, and its subtree
                    // keeps its old flag.
                    value = m_dictionary.get(attributes[i]);
                }
                catch (AttributeSetTypeException e)
                {
                    //ignore
                }
                if (value != null && value instanceof ElementNode)
                    {
                        ((ElementNode)value).setReadOnly(readOnly);
                    }
            }
    }

    /**
     * Once this runs, the set counts as new. Later edits record nothing, and createDelta(boolean)
     * throws for it. A parent building its delta then ships this set whole through the isNew
     * branch.
     */
    public void removeDeltaHistory()
    {
        m_isNew = true;  // so that createDelta wont barf
        m_modHistory = null; // clear out delta flags
    }

    /*
     * First, apply the new attributes,
     * next, remove the deleted attributes from this set,
     * lastly, apply the modified attributes
     */
    public void applyDelta(IDelta delta)
        throws AttributeSetTypeException
    {
        // Only a DeltaAttributeSet can be applied; any other delta raises an Error.
        if (!(delta instanceof DeltaAttributeSet))
            throw new Error("Not an attribute set delta.");

        DeltaAttributeSet deltaAtt = (DeltaAttributeSet) delta;
        String[] newAttributes = deltaAtt.getNewAttributesNames();
        String[] deletedAttributes = deltaAtt.getDeletedAttributesNames();
        String[] modifiedAttributes = deltaAtt.getModifiedAttributesNames();

        for (int i=0; i<newAttributes.length;i++)
        {
            String attribute = newAttributes[i];

            Object value = deltaAtt.getValue(attribute);
            // A nested set is rebound to this set's type collection before it is reparented and
            // stored.
            if (value instanceof AttributeSet)
                ((AttributeSet)value).createLocalTypedSet(m_typeCollection);

            if (value instanceof ElementNode)
                ((ElementNode)value).setNewParent(this);

            // bypass public setObject() as it would record
            // this as modified and add to modHistory

            m_dictionary.put(attribute, value);
        }


        for (int i=0; i<deletedAttributes.length;i++)
        {
            // Values that are nodes are detached from the tree with removeFromTree.
            Object oldValue = m_dictionary.remove(deletedAttributes[i]);
            if (oldValue instanceof ElementNode)
                ((ElementNode)oldValue).removeFromTree(); // drops parent
        }

        for (int i=0; i<modifiedAttributes.length;i++)
        {
            String attribute = modifiedAttributes[i];
            Object newValue = deltaAtt.getValue(attribute);
            // A value that is an IDelta patches the existing value in place, through that value's
            // own applyDelta, and the existing value must be an IDeltaBookKeeper. Any other value
            // replaces the old one outright.
            if (newValue instanceof IDelta)
            {
                // here it's not replace but modification:
                Object oldValue = m_dictionary.get(attribute);

                if (oldValue == null || ! (oldValue instanceof IDeltaBookKeeper))
                    throw new Error("Cannot apply the delta to the old value.");

                ((IDeltaBookKeeper)oldValue).applyDelta((IDelta)newValue);
            }
            else
            {
                // here replace with new object

                if (newValue instanceof AttributeSet)
                    ((AttributeSet)newValue).createLocalTypedSet(m_typeCollection);

                if (newValue instanceof ElementNode)
                    ((ElementNode)newValue).setNewParent(this);

                // A replaced node is marked with delete(), not removeFromTree() as in the deleted
                // loop above.
                Object oldValue = m_dictionary.put(attribute, newValue);
                if (oldValue != null && oldValue instanceof ElementNode)
                    ((ElementNode)oldValue).delete();  // mark as removed.
            }
        }


    }

    /**
     * Builds a delta from this session's history. It throws an Error for a new set, since such a
     * set keeps no history. Only names listed by the dictionary that also have a history entry get
     * a value. The DeltaAttributeSet is handed m_modHistory itself, so deleted names travel
     * through the history codes.
     */
    public IDelta createDelta(boolean forSubclassing)
    {
        if (isNew())
            throw new Error();

        HashMap deltaVals = new HashMap();
        String[] attributes = m_dictionary.attributes();
        for (int i = 0; i < attributes.length; i++)
        {
            String attribute = attributes[i];
            Integer history =(Integer)m_modHistory.get(attribute);

            if (history == null)
                continue;   // nothing changed in this attribute this session

            Object actualValue = null;
            try
            {
                // A type exception on a name the dictionary itself listed is turned into an Error.
                actualValue = m_dictionary.get(attribute);
            }
            catch (AttributeSetTypeException e)
            {
                throw new Error();
            }

            switch(history.intValue())
            {
                // A deleted attribute carries no value; its history code alone tells the receiver.
                case DELETED_ATTRIBUTE:  // attribute removed
                    break;
                // A new value is sent whole. A node is cloned without its parent so the delta
                // holds no link into this tree.
                case NEW_ATTRIBUTE:
                    if (actualValue instanceof ElementNode)
                        actualValue = ((ElementNode)actualValue).cloneWithoutParent();
                        // the delta holds a copy without the parent
                    deltaVals.put(attribute, actualValue);
                    break;
                // A value that keeps its own history contributes a nested delta. Other values are
                // sent whole.
                case MODIFIED_ATTRIBUTE:  // modified attribute?
                    if (actualValue instanceof IDeltaBookKeeper)
                    {
                        IDeltaBookKeeper deltaKeeper =
                            (IDeltaBookKeeper)actualValue;

                        if (forSubclassing && actualValue instanceof AttributeList)
                        {
                            // clear modifications to list
                            deltaKeeper.removeDeltaHistory();
                        }

                        // A keeper that is new, for example one whose history was cleared by a
                        // type change, has no delta to offer, so it is sent whole. A node keeper
                        // is sent as a parentless clone.
                        if (deltaKeeper.isNew())
                        {
                            if (deltaKeeper instanceof ElementNode)
                                deltaKeeper = (IDeltaBookKeeper)
                                    (((ElementNode)deltaKeeper).cloneWithoutParent());
                            deltaVals.put(attribute, deltaKeeper);
                        }
                        else
                            deltaVals.put(attribute, deltaKeeper.createDelta(forSubclassing));
                    }
                    else
                    {
                        // A simple value or a node without its own history replaces the old value
                        // whole.
                        if (actualValue instanceof ElementNode)
                            actualValue =  ((ElementNode)actualValue).cloneWithoutParent();
                        deltaVals.put(attribute, actualValue);
                    }
                    break;
                default:
                    // Any other code in the history map is treated as corruption.
                    throw new Error();
            }
        }
        return new DeltaAttributeSet(m_typeName, m_modHistory, deltaVals);
    }

    /**
     * Creates an empty collection on first use, so callers never get null. Even read-only calls
     * such as getAllTypeNames therefore allocate one, which then counts in estimateSize and is
     * serialized.
     */
    private TypeCollection getTypeCollection()
    {
        if (m_typeCollection == null)
            {
                m_typeCollection = new TypeCollection();
            }
        return m_typeCollection;
    }

    //////////////////////////////
    // History Table Functions
    //////////////////////////////

    //////////////////////////////
    // attributeSetHistoryTable -- setting an attribute
    //////////////////////////////
    private static int attributeSetHistoryTable(
                                                boolean valueExists, int previuosHistory)
    {
        // Folds a set operation into the earlier history of the same name. With no history, a set
        // over an existing value gives MODIFIED and a set over nothing gives NEW. A set after a
        // delete gives MODIFIED. NEW and MODIFIED stay as they are.
        switch(previuosHistory)
            {
            case NO_HISTORY:
                if (valueExists)
                    return(MODIFIED_ATTRIBUTE);
                else
                    return(NEW_ATTRIBUTE);
            case DELETED_ATTRIBUTE:
                return(MODIFIED_ATTRIBUTE);
            case NEW_ATTRIBUTE:
                return(NEW_ATTRIBUTE);
            case MODIFIED_ATTRIBUTE:
                return(MODIFIED_ATTRIBUTE);
            default:
                throw(new Error());
            }
    }
    //////////////////////////////
    // attributeDeleteHistoryTable -- deleteAttr
    //////////////////////////////
    private static int attributeDeleteHistoryTable(
                                                   boolean valueExists, int previuosHistory)
    {
        // Folds a delete into the earlier history. A set and then a delete of a value created this
        // session gives NO_HISTORY, so nothing is sent. Deleting a name that had no value and no
        // history also gives NO_HISTORY. A modify followed by a delete gives DELETED.
        switch(previuosHistory)
            {
            case NO_HISTORY:
                if (valueExists)
                    return(DELETED_ATTRIBUTE);
                else
                    return(NO_HISTORY);

                case DELETED_ATTRIBUTE:
                    return(DELETED_ATTRIBUTE);
                case NEW_ATTRIBUTE:
                    return(NO_HISTORY);
                case MODIFIED_ATTRIBUTE:
                    return(DELETED_ATTRIBUTE);
                default:
                    throw(new Error());
            }
    }

    private void verifyMod(String attributeName)
        throws
        ReadOnlyException,
        ConfigException // for reserved chars:
    {
        // The name checks run before the read-only check, so an invalid name on a read-only set
        // raises ConfigException rather than ReadOnlyException. Example: a name holding a
        // backslash is rejected.
        if (EntityName.containsAnyChar(attributeName, RESERVED_CHARACTERS))
           throw new ConfigException("Invalid name '" + attributeName + "'. "
                + "Attribute and type names cannot contain the characters: "
                + RESERVED_CHARACTERS);

        if (attributeName == null || attributeName.length() == 0)
            throw new ConfigException("Attribute name cannot be null or 0 length.");

        if (m_readOnly)
            throw new ReadOnlyException();
    }
    /////////////////////////////////////////////////////////////
    // markModified
    // add the modification to history table.
    // Any function to modify an existing AS must call this method
    /////////////////////////////////////////////////////////////
    void markModified(String attributeName,
                                    boolean oldValueExists,
                                    boolean deletion)
    {
        // A name with no entry counts as NO_HISTORY. Example: with "x" set and no history, setting
        // it stores MODIFIED; deleting it afterwards stores DELETED.
        if (isNew())
            return;  // new sets keep no history
        Integer history = (Integer)m_modHistory.get(attributeName);

        int newHistoryEvent = deletion ?
            attributeDeleteHistoryTable(
                                        oldValueExists, history == null ? NO_HISTORY : history.intValue()) :
            attributeSetHistoryTable(
                                     oldValueExists, history == null ? NO_HISTORY : history.intValue());

        // Dropping the entry, rather than storing NO_HISTORY, keeps createDelta(boolean) from
        // sending a name whose changes cancelled out.
        if (newHistoryEvent == NO_HISTORY)
            m_modHistory.remove(attributeName);
        else
            m_modHistory.put(attributeName, new Integer(newHistoryEvent));

        // markTreeModified is called even when the history entry was just removed.
        markTreeModified();
    }
    ///////////////////////////////////////////////////////

    /////////////////////////////////////
    // modifyAttributeSetType
    // adds or deletes an AttributeSetType from type collection
    ///////////////////////////////////
    private IAttributeSetType modifyAttributeSetType(
                                                     String typeName, boolean create)
        throws
        AttributeSetTypeException,
        ReadOnlyException,
        ConfigException
    {
        // The type name gets the same reserved-character, empty and read-only checks as an
        // attribute name.
        verifyMod(typeName);  // check name, & readonly

        IAttributeSetType type = null;

        if (create)
            type = getTypeCollection().createAttributeSetType(typeName);
        else
            type = getTypeCollection().deleteAttributeSetType(typeName);

        // Type changes are not tracked per attribute. A set that is not new is marked modified and
        // then reset to new, so its next delta carries the whole set.
        if (isNew())
            return type;
        markTreeModified();
        removeDeltaHistory();
        return type;
    }

    ////////////////////////////////
    // helper for superclass's IElement storage methods
    ////////////////////////////////
    void    delete()
    {
        // The dictionary does the work; it is called by the superclass's storage methods, per the
        // header above.
        m_dictionary.delete();
    }

    /////////////////////////////////
    // IAttributeSet Interface
    /////////////////////////////////
    /////////////////////////////////
    // setObjectAttribute
    // Set attribute in this (original) set
    /////////////////////////////////
    public void setObjectAttribute(String attributeName, Object value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {

        // This is the only setter shown that passes checkValidity true. The typed setters pass
        // false because their parameter types already fix the kind of value.
        setAttributeObject(attributeName, value, true); // checkValidSimpleValue == true:
    }
    // used by template:
    void setAttributeObjectNoHistory(String attributeName, Object value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException // for reserved chars:
    {
        // Both verifyMod and markModified are skipped, so no name check, no read-only check and no
        // history entry happen. A null value is rejected here rather than treated as a delete.
        if (value == null)
            throw new IllegalArgumentException("setAttributeObjectNoHistory: null value");

        if (!Util.validSimpleValue(value))
            throw new AttributeSetTypeException(value.getClass().getName() + " is an invalid type.");

        m_dictionary.put(attributeName, value);
    }
    // used by template to implement meta-data attribute.
    void renameNoHistory(String oldName, String newName)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        // Moves a value to a new name directly in the dictionary, with no name check, read-only
        // check or history.
        Object value = m_dictionary.remove(oldName);
        m_dictionary.put(newName, value);
    }

    void setAttributeObject(String attributeName,
                            Object value,
                            boolean checkValidity)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException // for reserved chars:
    {
        // The name and read-only checks run before anything else, including the delete path for
        // null.
        verifyMod(attributeName);

        // act just like delete if value is null:
        if (value == null)
        {
            // A null value means delete, so deleteAttribute records the history.
            deleteAttribute(attributeName);
            return; // all the work is done in deleteAttribute:
        }

        if (checkValidity && !Util.validSimpleValue(value))
            throw new AttributeSetTypeException(
                value.getClass().getName() + " is an invalid type.");

        // if the old value is exactly equal to new value, in every way
        // assume not to create history
        // otherwise mark history...

        Object oldValue = m_dictionary.get(attributeName);

        // Only a value that Util.atomicAndEqual finds equal to the old one is skipped. Example:
        // setting "5" over "5" records nothing, but setting it over a missing value records NEW.
        boolean oldValueExists = (oldValue != null);
        if (oldValueExists && Util.atomicAndEqual(oldValue, value))
            return;
        // The value is written before markModified runs, so the history describes the stored
        // state.
        m_dictionary.put(attributeName, value);
        markModified(attributeName, oldValueExists, false);
    }

    //////////////////////////////////////////
    // createAttributeSet
    // add a empty set
    //////////////////////////////////////////
    public IAttributeSet createAttributeSet(
                            String attributeName, IAttributeSetType type)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException // for reserved chars:
    {
        // A given type must pass the collection's verifyType before anything is written.
        if (type != null)
            m_typeCollection.verifyType(
                (AttributeSetType)type, getFullName());

        // record the history with a placeholder value, then store the new set under the name.
        setAttributeObject(attributeName, "PLACE_HOLDER", false);
        // The placeholder write ran the name, read-only and history steps with the real old value.
        // The direct put below then swaps in the real set without adding a second history entry.
        AttributeSet set = new AttributeSet(
                                            attributeName, this,
                                            (AttributeSetType)type);

        m_dictionary.put(attributeName, set);

        return set;
    }  //// createAttributeSet(name, type)

        //////////////////////////////////
        // createAttributeList
        ///////////////////////////////////
    public IAttributeList    createAttributeList(String attributeName)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException // for reserved chars:
    {
        // The list is built with this set as its parent, then stored through the normal path with
        // the validity check off.
        IAttributeList newList = new AttributeList(attributeName, this);
        // write it & record history
        setAttributeObject(attributeName, newList, false);
        return newList;

    }

    ///////////////////////////////////////
    // createAttributeSet  (untyped)
    ///////////////////////////////////////
    public IAttributeSet createAttributeSet(String attributeName)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException // for reserved chars:
    {
        // A null type makes the new set untyped.
        return(createAttributeSet(attributeName, null));
    }  /// createAttributeSet  (untyped)

    ////////////////////////////////////////////
    // deleteAttribute
    ////////////////////////////////////////////

    public Object deleteAttribute(String attributeName)
        throws
        ReadOnlyException,
        ConfigException // for reserved chars:
    {
        // Whether a value existed is read before removal, so the delete table can tell a real
        // delete from a no-op. History is updated even when the name held nothing.
        verifyMod(attributeName);

        boolean oldValueExists = (m_dictionary.get(attributeName) != null);

        Object oldValue = m_dictionary.remove(attributeName);

        markModified(attributeName, oldValueExists, true);

        // remove it from under its parent
        if (oldValue instanceof ElementNode)
            ((ElementNode)oldValue).removeFromTree();

        // The removed value is returned after a node has been detached from its parent.
        return(oldValue);
    } // deleteAttribute


    //////////////////////////////////
    // getAttribute(compound)
    //////////////////////////////////

    public Object getAttribute(AttributeName attributeName)
    {
        // Walks a compound name one component at a time. Example: for a.b.c, this looks up a, and
        // if a is a set or list, asks it for b.c. An empty name, a leading Integer component, a
        // missing level, or a leaf value with components still left each give null.
        int componentCount = attributeName.getComponentCount();
        if (componentCount == 0)
            return null;

        Object firstComponenet = attributeName.getComponent(0);
        // Reference names can begin with something like foo.111,
        // they are interpreted as ints in the grammar.
        if (firstComponenet instanceof Integer)
            return null;

        Object thisLevel = getAttribute((String)firstComponenet);

        if (componentCount == 1 || thisLevel == null)
            return thisLevel;

        AttributeName nextLevelsname =
        com.bradetec.mf.common.config.query.impl.Util.removeFirstComponent(attributeName);

        if (thisLevel instanceof AttributeSet)
            return ((AttributeSet)thisLevel).getAttribute(nextLevelsname);

        if (thisLevel instanceof AttributeList)
            return ((AttributeList)thisLevel).getAttribute(nextLevelsname);

        return null;

    }

    //////////////////////////////////
    // getAttributes
    // HashMap getAttributes()
    //////////////////////////////////
    public HashMap    getAttributes()
    {
        // skip attributes without a value:
        String[] attributes = m_dictionary.attributes();
        // A fresh map is built on each call, holding only names with a non-null value; the values
        // are the stored objects themselves.
        HashMap map = new HashMap();
        for (int i = 0; i < attributes.length; i++)
            {
                Object value = null;
                try
                {
                    value = m_dictionary.get(attributes[i]);
                }
                catch (AttributeSetTypeException e)
                {
                    // A type exception here raises an Error, whereas getAttribute(String) returns
                    // null in the same case.
                    throw new Error();
                }
                if (value != null)
                    map.put(attributes[i], value);
            }
        return map;
    }
    //////////////////////////////////////////
    // createAttributeSetType
    //////////////////////////////////////////
    public IAttributeSetType createAttributeSetType(String typeName)
        throws
        AttributeSetTypeException,
        ReadOnlyException,
        ConfigException
    {
        // Same path as deleteAttributeSetType, with create set to true.
        return modifyAttributeSetType(typeName, true);
    }
    //////////////////////////////////////////
    // deleteAttributeSetType -- see iface comment
    //////////////////////////////////////////
    public IAttributeSetType deleteAttributeSetType(
                                        String typeName)
        throws
        AttributeSetTypeException,
        ReadOnlyException,
        ConfigException
    {
        return modifyAttributeSetType(typeName, false);
    }

    /**
     * Only another AttributeSet can compare equal. Both sides create an empty type collection if
     * they had none.
     */
    public boolean typesEqual(ITypeCollection c)
    {
        if (! (c instanceof AttributeSet))
            return false;
        return getTypeCollection().typesEqual(((AttributeSet)c).getTypeCollection());
    }

    ////////////////////
    // getAllTypeNames
    // returns a String[] of all types defined.
    ////////////////////
    public String[] getAllTypeNames()
    {
        // Returns the names from this set's own type collection; a set with no types gets an empty
        // collection first.
        return getTypeCollection().getAllTypeNames();
    }


    ////////////////////////////////////
    // getAttributeSetType
    // IAttributeSetType getAttributeSetType(String)
    ////////////////////////////////////
    public IAttributeSetType getAttributeSetType(String typeName)
    {
        // The lookup goes to this set's own type collection, created empty if needed.
        return getTypeCollection().getAttributeSetType(typeName);
    }

    //////////////////////////////////////////////////
    //getObjectAttribute -- see iface comment
    //////////////////////////////////////////////////
    public Object getAttribute(String attName)
    {
        try
        {
            // A type exception is reported as null, so callers cannot tell a name the type rejects
            // from an unset one.
            return m_dictionary.get(attName);
        }
        catch (AttributeSetTypeException e)
        {
            return null;
        }
    }

    /////////////////////////////////
    // getAttributeMetaData
    // see interface comment
    ///////////////////////////////
    public IAttributeMetaData getAttributeMetaData(String attName)
    {
            // bail early for performance:
        if (getAttribute(attName) == null)
            return null;

        // ask thru mod history: (versus an 'instanceof')
        // note "PLACEHOLDER" will pass this test, flaw but probably won't matter.
        boolean fromTamplate;
        // A value counts as coming from a template only when the set is not new, the name has no
        // history this session, the set is not under a modified list, and checkSubclassingDelta
        // confirms it for the compound name. Any local change wins.
        if (isNew())
            fromTamplate = false;
        else
        if (m_modHistory != null && m_modHistory.get(attName) != null)
            fromTamplate = false;
        else
        if (underModifiedList())
            fromTamplate = false;
        else
            fromTamplate = checkSubclassingDelta(getCompoundName().setNextComponent(attName));

        // The flag computed above is the only thing the metadata carries.
        return new AttributeMetaData(fromTamplate);
    }
    ////////   see iface comment
    public String [] getDeletedAttributesInThisSubclassed()
    {
        // The answer comes from the subclassing state kept for this set's compound name.
        return checkSubclassingDeletedAttributes(getCompoundName());
    }

        //////////////////////////////////////////////
    // setIntegerAttribute
    //////////////////////////////////////////////
    public void setIntegerAttribute(String attributeName, Integer value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        // Like the other typed setters below, this passes a null value on to setAttributeObject,
        // which deletes the attribute.
        setAttributeObject(attributeName, value, false);
    }

    /**
     * The Long type of the parameter stands in for the validity check, which is turned off.
     */
    public void setLongAttribute(String attributeName, Long value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        setAttributeObject(attributeName, value, false);
    }

    /**
     * A String over an equal String records no history, per the equality check in
     * setAttributeObject.
     */
    public void setStringAttribute(String attributeName, String value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        setAttributeObject(attributeName, value, false);
    }

    /**
     * The rendering test below never blocks the store.
     */
    public void setDecimalAttribute(String attributeName, BigDecimal value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        try
        {
            if (value != null)
                value.toString(); // test if the value can be rendered
        }
        catch (Throwable t)
        {
            // report the failure and store the value anyway
            t.printStackTrace();
        }
        // A null value skips the test and deletes the attribute.
        setAttributeObject(attributeName, value, false);
    }
    public void setBytesAttribute(String attributeName, byte[] value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        // Whether an equal array records history depends on Util.atomicAndEqual.
        setAttributeObject(attributeName, value, false);
    }

    public void setBooleanAttribute(String attributeName, Boolean value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        // A null value deletes the attribute instead of storing a Boolean.
        setAttributeObject(attributeName, value, false);
    }

    public void setDateAttribute(String attributeName, Date value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        // The Date parameter type fixes the value kind, so the validity check is off.
        setAttributeObject(attributeName, value, false);
    }

    public void setReferenceAttribute(String attributeName, Reference value)
        throws
        ReadOnlyException,
        AttributeSetTypeException,
        ConfigException
    {
        // References stored here are later rewritten by replaceReferences.
        setAttributeObject(attributeName, value, false);
    }
    //// change handlers:
    /////////////////////////////////////////

    public void registerAttributeChangeHandler(Object context,
                                               IAttributeChangeHandler handler)
    {
        // Handlers are kept by the context, keyed by this set's compound name; the context must
        // implement IChangeRegistration.
        validateRegistrationContext(context);
        ((IChangeRegistration)context).registerAttributeChangeHandler(
            getCompoundName(),  handler);
    }

    public void unregisterAttributeChangeHandler(Object context)
    {
        // Removes the handler keyed by this set's compound name from the context.
        validateRegistrationContext(context);
        ((IChangeRegistration)context).unregisterAttributeChangeHandler(
            getCompoundName());
    }
    // for attributes
    public void registerAttributeChangeHandler(Object context,
                                               String attributeName,
                                               IAttributeChangeHandler handler)
    {
        // The attribute must currently have a value. The key is this set's compound name extended
        // by the attribute name.
        validateRegistrationContext(context);

        if (attributeName == null)
            throw new IllegalArgumentException(
                "The attribute name must not be null.");

        if (getAttribute(attributeName) == null)
            throw new IllegalArgumentException(
                "There is no attribute '"+attributeName+"' in this attribute set.");

        ((IChangeRegistration)context).registerAttributeChangeHandler(
            getCompoundName().setNextComponent(attributeName), handler);
    }

    public void unregisterAttributeChangeHandler(Object context, String attributeName)
    {
        // Unlike registration, this does not require the attribute to exist, so a handler can
        // still be removed after its attribute is deleted.
        validateRegistrationContext(context);
        if (attributeName == null)
            throw new IllegalArgumentException(
                "The attribute name must not be null.");

        ((IChangeRegistration)context).unregisterAttributeChangeHandler(
            getCompoundName().setNextComponent(attributeName));
    }

    /**
     * Both register and unregister methods run this check before they touch the context.
     */
    private void validateRegistrationContext(Object context)
    {
        if (context == null || ! (context instanceof IChangeRegistration))
            throw new IllegalArgumentException(
                "The context object is invalid.");
    }
    //////////////////////////
    // implementation of ICanReplaceRef
    // Modifies this object if one of the values needs replacing
    //////////////////////////
    public boolean replaceReferences(boolean thisIsSystemAttributes,
                                     IReplaceRef replaceSrvc)
    {
        // Iterating a snapshot taken by getAttributes lets the loop write into m_dictionary
        // without disturbing the iterator. Every attribute is processed, even after a failure has
        // been seen. The writes skip verifyMod and history.
        HashMap map = getAttributes();
        Set keys = map.keySet();
        Iterator iter = keys.iterator();
        boolean retVal = true;
        while (iter.hasNext())
            {
                String key = (String) iter.next();
                Object value = map.get(key);

                // Nested nodes are always called with the system flag false, so only this top set
                // rewrites SUPER_REFERENCE.
                if (value instanceof ICanReplaceRef)
                    {
                        // if nested Set, descend; nested values are not system attributes
                        boolean ret = ((ICanReplaceRef) value).replaceReferences(false, replaceSrvc);
                        if (! ret)
                            retVal = ret;
                    }
                else
                if (value instanceof Reference)
                    {
                        try
                        {
                            Reference newRef =  replaceSrvc.replace((Reference) value);
                            // A replacement whose element name starts with "/NO_STORAGE:" is still
                            // stored, but it makes the method return false.
                            if (newRef.getElementName().startsWith("/NO_STORAGE:"))
                                retVal = false;
                            m_dictionary.put(key, newRef);
                        }
                        catch (AttributeSetTypeException e)
                        {
                            e.printStackTrace();
                            // A failed store is printed and then raised as an Error, which ends
                            // the whole pass.
                            throw new Error(e.toString());
                        }

                    }
                else
                    if (thisIsSystemAttributes && key.equals("SUPER_REFERENCE"))
                    {
                        try
                        {
                            // The value under SUPER_REFERENCE is cast to String before it is
                            // replaced.
                            m_dictionary.put(key, replaceSrvc.replace((String)value));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            throw new Error(e.toString());
                        }
                    }
            }
        // The result is false if any nested call or any replaced Reference reported a failure;
        // otherwise it is true.
        return retVal;
    }

    /////////////////////////////////////////////////
    // Hint for the merge utility: records attributes that were
    // deleted from this set so that they can be asked for later.
    ///////////////////////////////////////
    public void mergeUtilHint_markAttributeDeleted(String attName)
    {
        // The set is created on first use. Marking the same name twice keeps one entry.
        if (m_mergeUtilHint_deletedSet == null)
            {
                m_mergeUtilHint_deletedSet = new HashSet();
            }

        m_mergeUtilHint_deletedSet.add(attName);
    }
    public String [] mergeUtilHint_getAttributesMarkedDeleted()
    {
        // A new empty array is returned when nothing was ever marked. The order of names taken
        // from the HashSet is unspecified.
        if (m_mergeUtilHint_deletedSet == null)
            return new String [] {};
		return (String []) m_mergeUtilHint_deletedSet.toArray(EMPTY_STRING_ARRAY);
    }

}

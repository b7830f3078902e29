/*
 * Represents a versioned configuration element: an identity plus a tree of attribute sets rooted
 * at one top-level set. A reserved system attribute set inside that tree records template, super,
 * subclassing and release metadata. Edits happen on a writable clone, and doneUpdate then freezes
 * the element and returns either the element itself (when new) or a DeltaElement of the changes.
 * doApplyDelta replays such deltas on a stored copy and raises its version, while read-only
 * elements may move their attributes into an IElementCache that getAttributes reads back. Custom
 * serialization writes user-type elements in a compact layout and everything else in a default
 * layout, and readObject dispatches on the leading version int.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.util.IEmptyArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Root node of the attribute tree: the ElementNode callbacks markModified, delete and
 * getNameFromParent are answered here because an element has no parent set above it.
 */
public class Element extends ElementNode implements IDirElement, ICanReplaceRef
{
    private static final long serialVersionUID = 0;

    /**
     * Leading int of the default serialized layout; readObject accepts it alongside the two user
     * layout versions below, and any other value is passed to Util.throwSerialVersionMismatch.
     */
    private static final int SERIALIZATION_VERSION              = 3;
    
    // user elements are serialized in a compact, handwritten form
    private static final int USER_SERIALIZATION_VERSION         = 100;
    private static final int EXTERNAL_USER_SERIALIZATION_VERSION = 101;

    static final String USER_NAME_ATTRIBUTE     = "USER_NAME";
    static final String USER_PASSWORD_ATTRIBUTE = "PASSWORD";

    /**
        Name of the element's top-level attribute set.
     */
    static final String ELEMENT_ATTRIBUTES = "|";
    
    /**
     * Name of the nested set under the top-level set that holds template, super, subclassing and
     * release markers; every accessor below looks it up first and treats its absence as no
     * metadata.
     */
    static final String SYSTEM_ATTRIBUTES = "_MF_SYSTEM_ATTRIBUTES";

    static final String RELEASE_VERSION = "RELEASE_VERSION";
    // for supers - contains the names of subclassed elements, with their respective deltas
    // for subclassed elements - contains the name of the super class
    static final String SUBCLASS_FROM_THIS_SUPER    = "SUBCLASS_FROM_THIS_SUPER";
    static final String SUPER_REFERENCE             = "SUPER_REFERENCE";
    static final String IS_SUPER_ELEMENT            = "IS_SUPER_ELEMENT";
    static final String IS_TEMPLATE                 = "IS_TEMPLATE";
    static final String SUBCLASSING_DELTA           = "SUBCLASSING_DELTA";
    static final String IS_SUBCLASSED_ELEMENT       = "IS_SUBCLASSED_ELEMENT";
    static final String SUBCLASSED_ELEMENTS         = "SUBCLASSED_ELEMENTS";   
    
    
    /**
     * Identity type values that send writeObject to the compact user layout; readUserObject
     * restores the type from the layout version rather than from the stream.
     */
    private static final String MF_USER = "MF_AUTHENTICATION_USER";
    private static final String MF_EXTERNAL_USER = "MF_AUTHENTICATION_USER";
        
    /**
     * Name, type, version and creation timestamp; getNextVersion and doApplyDelta are where the
     * version advances.
     */
    private ElementIdentity                     m_identity;
    /**
     * Top-level attribute set; null after cacheAttributes moved it into m_cache, in a header
     * clone, or when deserialized without attributes, so most readers go through getAttributes.
     */
    private AttributeSet                        m_attributes;
    private boolean                             m_deleted;
    
    /**
     * Set only on read-only elements through setCache or cacheMe; being transient, a deserialized
     * element starts with no cache.
     */
    private transient IElementCache             m_cache;
    /**
     * Makes doneUpdate take effect once: a later call returns null, and isDirty reports false from
     * then on.
     */
    private transient boolean                   doneUpdateCalled;
    /**
     * When true, serialization omits the attributes: null in the default layout, or a true flag in
     * the user layout, and the reader then leaves m_attributes null.
     */
    private transient boolean                   m_dontWriteAttributes;
    /**
     * Lazily parsed form of the SUBCLASSING_DELTA bytes; each method that rewrites those bytes
     * resets it to null so getSubclassingDelta parses again.
     */
    private transient IDeltaElement             m_subclassingDelta;
    
    
    /**
     * Shared by all elements and guarded by synchronizing on the map itself; entries are only ever
     * added here.
     */
    private static HashMap m_directories = new HashMap();
    
    /**
     * Returns one canonical String instance per distinct directory name, so user elements written
     * to the same stream share that instance and Java serialization writes a back-reference
     * instead of repeating the string. Example: two users in the same directory sent in one stream
     * carry the directory text once.
     */
    private static String getDirectoryName(String dirName)
    {
        synchronized(m_directories) {
            String retDir = (String) m_directories.get(dirName);
            if (retDir == null) {
                retDir = dirName;
                m_directories.put(dirName, dirName);
            }
            return retDir;
        }
    }

    public void dontWriteAttributes(boolean dont)
    {
        m_dontWriteAttributes = dont;
    }

    /**
     * Deleted elements are also frozen, matching createDeletedElement, and getNextVersion refuses
     * them.
     */
    public void setDeleted() 
    {
        m_deleted = true;
        m_readOnly = true;
    }

    /**
        This method is for the private use of the OSS and should not be
        used by customer code.
     */
    public void setNewIdentity(ElementIdentity id)
    {
        m_identity = id;
    }

    /**
     * Two token kinds: an InternalDSToken clones the stored element and adds one to its version,
     * while a NextVersionToken supplies the identity expected for this element's name. For a
     * stored element (nonzero creation timestamp) at version 5, a token at 5 gives a writable
     * clone at 6, a token at 4 returns this unchanged, and a token at 6 throws. A new element
     * needs a token at version 1.
     */
    public IDirElement getNextVersion(INextVersionToken token)
    {
        // Computed before the null check; instanceof yields false for null, so a null token falls
        // through to the explicit check below.
        boolean internalDSToken = (token instanceof InternalDSToken);
        if (m_deleted)
            throw new IllegalStateException("getNextVersion cannot be called on deleted elements.");
        if(token == null)
            throw new IllegalStateException("A null token was passed to getNextVersion().");
        ElementIdentity tokenID = null;
        if (!internalDSToken)
        {
            // A null result means the token carries no identity for this element's name.
            tokenID = ((NextVersionToken)token).getID(m_identity.getName());
            if(tokenID == null)
                throw new IllegalStateException("No next version token for " + m_identity);
        }
        if (internalDSToken) 
        {
            if (m_identity.getCreationTimestamp() == 0)
                throw new IllegalStateException("The InternalDSToken cannot be used on new elements.");
            long version = m_identity.getVersion(); 
            // Only the clone's version is changed; its other identity fields come from the clone.
            Element newElement = (Element)createWritableClone();
            ((ElementIdentity) newElement.getIdentity()).setVersion(version + 1);
            return newElement;
        }
        // Check the validity of the tokenID
        if(m_identity.getCreationTimestamp() != 0)
        {
            if(m_identity.getVersion() < tokenID.getVersion())
                throw new IllegalStateException("Invalid token used by getNextVersion on " + m_identity + " token id: " + tokenID);
            // Reached when the token is older than the element, for example element at 5 and token
            // at 4.
            if(!m_identity.equalVersion(tokenID))
                return this;    // Somebody else already took care of this one.
        } else 
        {
            if (tokenID.getVersion() != 1)
                throw new IllegalStateException("Invalid token used by getNextVersion on " + m_identity + " token id: " + tokenID);
        }
        // The element is modified
        if(!m_readOnly)
            throw new IllegalStateException("getNextVersion should be called on read-only elements.");
        Element newElement = (Element)createWritableClone();
        // The new identity is built from the token's identity, with the version taken from this
        // element plus one.
        ElementIdentity newID = tokenID.createClone();
        newID.setVersion(m_identity.getVersion() + 1);
        newElement.setNewIdentity(newID);
        return newElement;        
    }

    /**
     * a constructor for templates 
     * @param name the name of the element
     * @param elementTypeName the type of the element
     * @param releaseVersion version of Configuration Service 
     */
    public Element(String name, String elementTypeName, String releaseVersion, boolean createTemplate)
    {
        this(name, elementTypeName, releaseVersion);
        // setTemplate writes IS_TEMPLATE into the system set, which needs the m_attributes created
        // by the delegating constructor.
        if (createTemplate)
            setTemplate();
    }
    
    /**
        Constructor for class
        
         @param tamplateName is the name of the template this element should look 
         like. The element will 'extend' the template and thus change dynamically
         following changes in the template, but still support any attributes that
         were added as part of the element after it was extended.
        */
    public Element(String name, String elementTypeName, String releaseVersion, String tamplateName)
    {
        this(name, elementTypeName, releaseVersion);
        // A null template name leaves out SUBCLASS_FROM_THIS_SUPER, so getSuperToSubclassFrom
        // returns null for this element.
        if (tamplateName != null)
            addSuperToSubclassFrom(tamplateName);
    }
    
    /**
     * Creates an empty top-level set named ELEMENT_ATTRIBUTES owned by this element; the new and
     * read-only flags are not set here and keep what ElementNode gives them.
     */
    public Element(String name, String elementTypeName, String releaseVersion)
    {
        super("", null);
        m_identity = new ElementIdentity(name, elementTypeName, releaseVersion);
        m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, null);
        m_deleted = false;
        doneUpdateCalled = false;
        m_dontWriteAttributes = false;
        m_cache = null;
    }

    /**
     * Header-only element used by createHeaderClone: no attribute set and always read-only, so
     * getAttributes returns null while no cache is set.
     */
    private Element(ElementIdentity id, boolean deleted)
    {
        super("", null);
        m_identity = id;
        m_deleted = deleted;
        m_attributes = null;
        m_readOnly = true;
    }

    /**
     * Limited to writable new elements, since NextVersionToken lookups for stored elements go by
     * the element's name.
     */
    public void setName(String newName) throws ReadOnlyException
    {
        if(m_readOnly)
            throw new ReadOnlyException();
        if(!m_isNew)
            throw new IllegalStateException("Only new elements can be renamed.");
        m_identity.setName(newName);
    }

    /**
        Creates a delta element that can transform <code>this</code> element 
        into <code>element</code>.

        @param element   Element to compare with. Neither element may be deleted.

        @return a DeltaElement, which may contain no deltas within it.

        @exception Error -  If <code>this</code> or <code>element</code> is
                          deleted
    */
    public DeltaElement createDelta(Element element)
    {
        if (isDeleted() || element.isDeleted())
            throw new Error();
        // Util.createDelta compares the two top-level sets and returns null when both are empty;
        // that case still yields a DeltaElement holding an empty DeltaAttributeSet, so callers
        // never receive null.
        Object deltaAttributeSet = Util.createDelta(getAttributes(), null, element.getAttributes(), null);
        if (deltaAttributeSet == null) {
        	// both elements are empty
            deltaAttributeSet = new DeltaAttributeSet(null, new HashMap(), new HashMap());
        }
        return new DeltaElement(m_identity, deltaAttributeSet);
    }

    public Element(IElementIdentity id)
    {
        this(id, true);
    }

    /**
     * Builds an empty element around an existing identity; isNew decides later whether doneUpdate
     * returns the element itself or a delta. The one-argument constructor and the delta builders
     * below pass true.
     */
    public Element(IElementIdentity id, boolean isNew)
    {
        super("", null);
        m_identity = ((ElementIdentity) id).createClone();
        m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, null);
        m_deleted = false;
        doneUpdateCalled = false;
        m_dontWriteAttributes = false;
        m_cache = null;
        m_isNew = isNew;
    }
    
    /**
     * Goes through getAttributes, so cached attributes are fetched and counted; a header clone
     * counts only its identity.
     */
    public int estimateSize()
    {
        AttributeSet attributes = (AttributeSet)getAttributes();
        if (attributes != null)
            return attributes.estimateSize()+m_identity.estimateSize();
        return m_identity.estimateSize();
    }

    /**
     * Built through the public constructor, so it gets an empty attribute set before being marked
     * deleted and read-only.
     */
    public static IDirElement createDeletedElement(IElementIdentity id)
    {
        Element element = new Element(id);
        element.m_deleted = true;
        element.m_readOnly = true;
        element.doneUpdateCalled = false;
        return element;
    }

    /**
     * Only records the cache; unlike cacheMe, the attributes stay in m_attributes.
     */
    public void setCache(IElementCache cache)
    {
        if (!m_readOnly)
            throw new Error("Only read-only elements can be cached.");
        m_cache = cache;
    }

    /**
     * Read-only is required because the attributes are moved out of the element; afterwards
     * getAttributes asks the cache on each call.
     */
    public void cacheMe(IElementCache cache)
    {
        if (!m_readOnly)
            throw new Error("Only read-only elements can be cached.");
        m_cache = cache;
        cacheAttributes();
    }


    /**
     * Hands the attributes to the cache and drops the local reference; does nothing without a
     * cache or when they are already gone. Called from cacheMe and after doApplyDelta, so an
     * applied delta is pushed back to the cache.
     */
    private void cacheAttributes()
    {
        if (m_cache != null && m_attributes != null) 
        {
            m_cache.storeAttributes(this);
            m_attributes = null;
        }
    }

    /**
     * Envelope elements use the default layout even with a user type. The default layout is
     * SERIALIZATION_VERSION, identity, attribute set or null, deleted flag, and readObject reads
     * them in that order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // determine if this is a user or external user element
        String type = m_identity.getType();
        if (type != null)
        {
            boolean userType = 
                         type.equals(MF_USER);
            
            boolean externalUserType = 
                         type.equals(MF_EXTERNAL_USER);
            
            boolean isEnvelope = this instanceof EnvelopeElement;
            if (!isEnvelope && (userType || externalUserType))
            {
                writeUserObject(userType ? USER_SERIALIZATION_VERSION : EXTERNAL_USER_SERIALIZATION_VERSION, s);
                return;
            }
        }

        // default processing
        s.writeInt(SERIALIZATION_VERSION);
        s.writeObject(m_identity);
        if (m_dontWriteAttributes)
            s.writeObject(null);
        else
            s.writeObject(getAttributes());
        s.writeBoolean(m_deleted);
    }

    /**
     * Writes a user element in its compact form: directory and base name,
     * identity details, flags and the user name and password attributes.
     */
    private void writeUserObject(int type, ObjectOutputStream s) throws IOException
    {
        // write version
        s.writeInt(type);
        // The name is split through EntityName into parent and base name; an unparsable name
        // raises IllegalArgumentException from getEntity.
        EntityName fullName = getEntity(m_identity.getName()); 
        
        // Goes through getDirectoryName so users in the same directory share one string instance
        // in the stream.
        s.writeObject(getDirectoryName(fullName.getParent()));
        s.writeObject(fullName.getBaseName());
        s.writeLong(m_identity.getVersion());
        s.writeLong(m_identity.getCreationTimestamp());
        s.writeObject(m_identity.getReleaseVersion());
        s.writeBoolean(m_readOnly);
        s.writeBoolean(m_deleted);
        // A deleted element's record ends after the deleted flag; readUserObject stops at the same
        // point.
        if (!m_deleted)
        {
            if (m_dontWriteAttributes)
            {
                // The true flag tells the reader that no user name or password follows.
                s.writeBoolean(true);
                return;
            }
            else
            {
                s.writeBoolean(false);
            }
            IAttributeSet attributes = getAttributes();
            // Only these two attributes survive this layout; readUserObject rebuilds the whole set
            // from them alone.
            s.writeObject(attributes.getAttribute("USER_NAME"));
            s.writeObject(attributes.getAttribute("PASSWORD"));
        }
    }

    /**
     * Mirrors writeUserObject field by field; the element type comes from the layout version, and
     * the full name is rebuilt by joining directory and base name with '/'.
     */
    private void readUserObject(int type, ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        doneUpdateCalled = false;
        String dirName = (String) s.readObject();
        String baseName = (String) s.readObject();
        String name = dirName + '/' + baseName;
        long version  = s.readLong();
        long creationTimestamp  = s.readLong();
        String elementType = (type==EXTERNAL_USER_SERIALIZATION_VERSION) ? MF_EXTERNAL_USER : MF_USER;
        String releaseVersion  = (String) s.readObject();
        // create the identity
        m_identity = new ElementIdentity(name, elementType, releaseVersion);
        m_identity.setVersion(version);
        m_identity.setCreationTimestamp(creationTimestamp);                
        // The root keeps the empty node name that the constructors pass to super.
        m_name = "";
        m_readOnly = s.readBoolean();
        m_deleted = s.readBoolean();
        if (m_deleted)
        {
            // A deleted element still gets an empty set, so getAttributes does not return null for
            // it.
            m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, null);
            m_attributes.setReadOnly(m_readOnly);
            return;
        }
        boolean didntWriteAttributes = s.readBoolean();
        if (didntWriteAttributes)
            m_attributes = null;
        else  // create the attributes
        {
            String user = (String) s.readObject();
            // The password arrives as a byte array, and both values go to the AttributeSet
            // constructor that builds a user set.
            byte[] password = (byte[]) s.readObject();
            m_attributes = new AttributeSet(ELEMENT_ATTRIBUTES, this, user, password);
            m_attributes.setReadOnly(m_readOnly);
        }
    }


    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        // Dispatches on the leading int: the two user versions go to readUserObject, and
        // SERIALIZATION_VERSION reads identity, attribute set (possibly null) and deleted flag.
        int version = s.readInt();
        if (version != SERIALIZATION_VERSION &&
            version != EXTERNAL_USER_SERIALIZATION_VERSION &&
            version != USER_SERIALIZATION_VERSION) 
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);

        if (version == EXTERNAL_USER_SERIALIZATION_VERSION || version == USER_SERIALIZATION_VERSION )
        {
                readUserObject(version, s); 
        } else  // default processing
        {
            m_identity = (ElementIdentity) s.readObject(); // name, type, version, etc.
            m_attributes = (AttributeSet) s.readObject();
            m_deleted = s.readBoolean();
            // Transient fields are not restored from the stream: doneUpdateCalled is reset here,
            // while m_cache and m_subclassingDelta start null.
            doneUpdateCalled = false;            
        }
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }


    public boolean isDeleted()
    {
        return m_deleted;
    }


    /**
     * Example: a new element is dirty until doneUpdate runs, and afterwards it is clean even
     * though m_isNew is still true.
     */
    public boolean isDirty()
    {
        return  (m_isModified || m_isNew) && (!doneUpdateCalled);
    }

    public IBasicElement doneUpdate() throws ReadOnlyException
    {
        return doneUpdate(false);
    }

    /**
     * Turns a stored element's pending changes into a subclassing delta. It refuses elements that
     * already name a super, records the element's own name as SUPER_REFERENCE without the
     * IS_SUBCLASSED_ELEMENT flag, then finalizes with forSubclassing set.
     */
    public IBasicElement doneUpdateForSubclassing() throws ReadOnlyException
    {
        String superRef = getSuperElementName();
        if (superRef != null)
            throw new Error(m_identity.getName() + " is already subclassed from " + superRef + ".");
        addSuperAttribute(m_identity.getName(), false);
        return doneUpdate(true);
    }

    public void removeSystemAttributes() throws ReadOnlyException, ConfigException
    {
        // Deletes the whole system set, so template, super, subclassing and release markers all go
        // together.
        getAttributes().deleteAttribute(SYSTEM_ATTRIBUTES);
    }

    /**
     * Reads ARCHIVE_NAME from the system set; null when either the set or the attribute is
     * missing.
     */
    public String getArchiveName()
    {
        String archiveName = null;
        IAttributeSet topSet = getAttributes();
        IAttributeSet systemAttrs = (IAttributeSet) topSet.getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttrs != null)
            archiveName = (String) systemAttrs.getAttribute("ARCHIVE_NAME");

        return archiveName;
    }
    
    /**
     *  Returns the template name that this element extends
     */
    public String getSuperElementName()
    {
        // Null when there is no system set or it holds no SUPER_REFERENCE.
        IAttributeSet systemAttributes = (IAttributeSet) getAttributes().getAttribute(SYSTEM_ATTRIBUTES); 
        if (systemAttributes != null)
            return (String) systemAttributes.getAttribute(SUPER_REFERENCE);
        return null;
    }

    /**
     *  remove the template name that this element extends
     */
    public void removeSuperElementName() 
    {
        // Uses m_attributes directly rather than getAttributes, so the attributes must still be
        // held by the element, not moved to a cache; the same holds for the other system-set
        // writers below.
        IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES); 
        if (systemAttributes == null)
            return;
        try
        {
            systemAttributes.deleteAttribute(SUPER_REFERENCE);
        }
        catch (Exception e)
            {throw new Error();} // should never happen    
    }

    /**
     *  Returns true if this element is marked as a super element
     */
    public boolean isSuperElement()
    {
        // A missing system set and a missing flag both count as false.
        IAttributeSet systemAttributes = (IAttributeSet) getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes != null)
        {
            Boolean isSuper = (Boolean) systemAttributes.getAttribute(IS_SUPER_ELEMENT); 
            if (isSuper == null)
                return false;
            return isSuper.booleanValue();        
        }
        return false;
    }        

    /**
     *  Returns true if this element is marked as subclassed from a super element
     */
    public boolean isSubclassedElement()
    {
        IAttributeSet systemAttributes = (IAttributeSet) getAttributes().getAttribute(SYSTEM_ATTRIBUTES);
        if (systemAttributes != null)
        {
            Boolean isSub = (Boolean) systemAttributes.getAttribute(IS_SUBCLASSED_ELEMENT); 
            if (isSub == null)
                return false;
            return isSub.booleanValue();        
        }
        return false;
    }        

    public byte[] getSubclassedDelta(java.lang.String subClassedName)
    {
        // Returns the serialized delta stored for one subclassed element under
        // SUBCLASSED_ELEMENTS, or null when the system set, the list or that name is absent.
        IAttributeSet systemAttributes = (IAttributeSet) getAttributes().getAttribute(SYSTEM_ATTRIBUTES); 
        if (systemAttributes == null)
            return null;
        
        IAttributeSet subclassedItems = (IAttributeSet) systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
        if (subclassedItems == null)
            return null;
        return (byte[]) subclassedItems.getAttribute(subClassedName);
    }        

    public void removeSubclassedDelta(java.lang.String subClassedName)
    {
        // the Subclassed attributes are the only our of bound operation that we will perform.
        try
        {
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES); 
            if (systemAttributes == null)
                return;
            IAttributeSet subclassedItems = (IAttributeSet) systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            if (subclassedItems == null)
                return;

            subclassedItems.deleteAttribute(subClassedName);
            HashMap allAttributes = subclassedItems.getAttributes();
            // Once the last subclassed entry is gone, the list and IS_SUPER_ELEMENT are removed
            // too, so isSuperElement then returns false.
            if (allAttributes.size() == 0)
            {
                systemAttributes.deleteAttribute(SUBCLASSED_ELEMENTS);
                systemAttributes.deleteAttribute(IS_SUPER_ELEMENT);
            }
        }
        catch (Exception e)
            {throw new Error();} // should never happen    
    }        

    public java.lang.String[] getSubclassedList()
    {
        // Returns the names stored under SUBCLASSED_ELEMENTS, or an empty array when the set or
        // the list is absent; the order follows HashMap iteration and is not specified.
        IAttributeSet systemAttributes = (IAttributeSet) getAttributes().getAttribute(SYSTEM_ATTRIBUTES); 
        if (systemAttributes == null)
            return IEmptyArray.EMPTY_STRING_ARRAY;
        
        IAttributeSet subclassedItems = (IAttributeSet) systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
        if (subclassedItems == null)
            return IEmptyArray.EMPTY_STRING_ARRAY;

        HashMap allItems = subclassedItems.getAttributes(); 
        String[] result = new String[allItems.size()];
        Iterator iterator = allItems.keySet().iterator();
        int i = 0;
        while (iterator.hasNext())
            result[i++] = (String) iterator.next();

        return result;
    }        


    /**
     * Builds a delta that only adds subName to a super's SUBCLASSED_ELEMENTS list, without copying
     * its other attributes. A skeleton with the super's identity gets the system set and an empty
     * list only where the original has them and is frozen by doneUpdate; a writable clone then
     * adds subName with an empty byte value, and the clone's doneUpdate yields the delta. Any
     * failure becomes an Error.
     */
    public static DeltaElement addSubToSuperDelta(String subName, Element original)
    {
        try
        {
            IAttributeSet origAttributes = original.getAttributes();
            IAttributeSet origSystemAttributes = (IAttributeSet) origAttributes.getAttribute(SYSTEM_ATTRIBUTES); 
            IAttributeSet origSubclassed = null;
            if (origSystemAttributes != null)
                origSubclassed = (IAttributeSet) origSystemAttributes.getAttribute(SUBCLASSED_ELEMENTS);

            Element base = new Element(original.getIdentity());
            IAttributeSet attributes = base.getAttributes();
            IAttributeSet systemAttributes = null;
            
            if (origSystemAttributes != null)
                systemAttributes = attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            if (origSubclassed != null)
                systemAttributes.createAttributeSet(SUBCLASSED_ELEMENTS);

            base.doneUpdate();
            Element modifiedBase = (Element)base.createWritableClone();
            attributes = modifiedBase.getAttributes();
            systemAttributes = (IAttributeSet) attributes.getAttribute(SYSTEM_ATTRIBUTES); 
            // Needed when the original had no system set or no list, so the skeleton lacked them
            // and the delta creates them.
            if (systemAttributes==null)
        		systemAttributes = attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            IAttributeSet subList = (IAttributeSet) systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            if (subList==null)
	        	subList = systemAttributes.createAttributeSet(SUBCLASSED_ELEMENTS);
            subList.setBytesAttribute(subName, new byte[0]);
            return (DeltaElement)modifiedBase.doneUpdate();
        }
        catch (Exception e)
        {
            throw new Error();
        }
    }

    /*
        return the delta from the original to the new one that has item removed
     */
    public static DeltaElement removeSubToSuperDelta(String[] list, String itemToRemove, IElementIdentity id)
    {
        // Same skeleton technique as addSubToSuperDelta: the base holds every name in list with
        // empty values, and the clone deletes itemToRemove, so the returned delta contains only
        // that deletion.
        try
        {
            Element base = new Element(id);
            IAttributeSet attributes = base.getAttributes();
        	IAttributeSet systemAttributes = attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            IAttributeSet subList = systemAttributes.createAttributeSet(SUBCLASSED_ELEMENTS);
            for (int i=0;i<list.length;i++)
               subList.setBytesAttribute(list[i], new byte[0]);
            base.doneUpdate();
            Element modifiedBase = (Element)base.createWritableClone();
            attributes = modifiedBase.getAttributes();
            systemAttributes = (IAttributeSet) attributes.getAttribute(SYSTEM_ATTRIBUTES); 
            subList = (IAttributeSet) systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            subList.deleteAttribute(itemToRemove);
            return (DeltaElement)modifiedBase.doneUpdate();
        }
        catch (Exception e)
        {
            throw new Error();
        }
    }

    /**
     *  the method will cleanup all attributes marking the element as a super element (and perhaps template),
     *  and after the clenup will be as the element subclassed from nothing (will really be a standard element)
     */
    public void cleanupSuperAttributes(boolean deleteAll, boolean clearTamplate)
    {
        // the Subclassed attributes are the only our of bound operation that we will perform.
        try
        {
            // IS_SUPER_ELEMENT is always removed, IS_TEMPLATE only when clearTamplate is true.
            // With deleteAll the whole list goes; otherwise the names stay and each stored delta
            // is replaced by an empty byte array.
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES); 
            if (systemAttributes == null)
                return;
            if (clearTamplate)
                systemAttributes.deleteAttribute(IS_TEMPLATE);
            systemAttributes.deleteAttribute(IS_SUPER_ELEMENT);
            if (deleteAll)
            {
                systemAttributes.deleteAttribute(SUBCLASSED_ELEMENTS);
                return;
            }
            IAttributeSet subclassedItems = (IAttributeSet) systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            if (subclassedItems == null)
                return;
            Iterator iterator = subclassedItems.getAttributes().keySet().iterator();
            // using iterator means that I don't care of the value!!
            while (iterator.hasNext())
                subclassedItems.setBytesAttribute(((String) iterator.next()), new byte[0]);
        }
        catch (Exception e)
            {throw new Error(e.toString());} // should never happen    
    }        

    public void addSubclassedElement(java.lang.String subClassedName, byte[] serializedDelta)
    {
        try
        {
            // Marks this element as a super and stores the serialized delta under subClassedName,
            // creating the system set and the list on first use.
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes==null) 
                systemAttributes = m_attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            systemAttributes.setBooleanAttribute(IS_SUPER_ELEMENT, Boolean.TRUE);
            IAttributeSet subclassedItems = (IAttributeSet) systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            if (subclassedItems==null)
                subclassedItems = systemAttributes.createAttributeSet(SUBCLASSED_ELEMENTS);
            subclassedItems.setBytesAttribute(subClassedName, serializedDelta);
        }
        catch (Exception e)
            {throw new Error(e.toString());} // should never happen    
    }        

    public void addReleaseVersion(String releaseVersion)
    {
        try
        {
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes==null) 
                systemAttributes = m_attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            
            // Stored as a string attribute in the system set, which is created if missing.
            systemAttributes.setStringAttribute(RELEASE_VERSION, releaseVersion);
        }
        catch (Exception e)
        {throw new Error(e.toString());} // should never happen    
    }        

    /**
        Adds a reference that will help locate the template to use when a 
        configuration is deployed
    */
    private void addSuperToSubclassFrom(String superName)
    {
        try
        {
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes==null) 
                systemAttributes = m_attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            
            // Stored as a Reference rather than a plain string; getSuperToSubclassFrom returns its
            // element name.
            systemAttributes.setReferenceAttribute(SUBCLASS_FROM_THIS_SUPER, new Reference(superName));
        }
        catch (Exception e)
            {throw new Error(e.toString());} // should never happen    
    }        

    /**
     *  Returns the template name that this element should subclass from
     */
    public String getSuperToSubclassFrom()
    {
        IAttributeSet systemAttributes = (IAttributeSet) getAttributes().getAttribute(SYSTEM_ATTRIBUTES); 
        if (systemAttributes != null)
        {
            Reference ref = (Reference) systemAttributes.getAttribute(SUBCLASS_FROM_THIS_SUPER);
            if (ref == null)
                return null;
            return ref.getElementName();
        }
        return null;
    }        

    /** 
        Set the element to be a template
    */
    public void setTemplate()
    {
        try
        {
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null) 
                systemAttributes = m_attributes.createAttributeSet(SYSTEM_ATTRIBUTES);                
            systemAttributes.setBooleanAttribute(IS_TEMPLATE, Boolean.TRUE);
        }
        catch (Exception e)
            {throw new Error(e.toString());} // should never happen    
    }        

    /**
     * Rewrites subclassing names through replaceSrvc without recording history: the
     * SUPER_REFERENCE string and each key of SUBCLASSED_ELEMENTS. The keys are copied into an
     * array by getSubclassedList before any rename, so renaming does not disturb the iteration.
     */
    private void replaceSubclassingReferences(IReplaceRef replaceSrvc)
    {
        try
        {
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null)
                return;
            
            String superRef = (String) systemAttributes.getAttribute(SUPER_REFERENCE);
            if (superRef != null)
                ((AttributeSet)systemAttributes).setAttributeObjectNoHistory(SUPER_REFERENCE, replaceSrvc.replace(superRef));

            String[] subclassedList = getSubclassedList();
            if (subclassedList.length == 0)
                return;

            AttributeSet subclassedItems = (AttributeSet)systemAttributes.getAttribute(SUBCLASSED_ELEMENTS);
            for (int i = 0; i < subclassedList.length; i++)
                subclassedItems.renameNoHistory(subclassedList[i], replaceSrvc.replace(subclassedList[i]));
        }
        catch (Exception e)
            {
                e.printStackTrace();
                throw new Error("Subclassing inconsistency: " + e.toString());
            } // should never happen
    }

    private void replaceSubclassingDelta(IReplaceRef replaceSrvc)
    {
        try
        {
            // Decodes the stored SUBCLASSING_DELTA, rewrites references inside it and stores the
            // re-encoded bytes without history; the parsed copy is cleared so the next read sees
            // the new bytes.
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes==null) 
                return;
            
            byte[] deltaBytes = (byte[]) systemAttributes.getAttribute(SUBCLASSING_DELTA);
            if (deltaBytes == null)
                return;
            DeltaElement newDelta = DeltaElement.fromBytes(deltaBytes);
            newDelta.replaceReferences(false, replaceSrvc);
            ((AttributeSet)systemAttributes).setAttributeObjectNoHistory(SUBCLASSING_DELTA, newDelta.toBytes());
            m_subclassingDelta = null;
        }
        catch (Exception e)
            {throw new Error(e.toString());} // should never happen    
    }
    
    
    public void setSubclassingDelta(byte[] delta)
    {
        try
        {
            // Stores the bytes without history through setAttributeObjectNoHistory and clears the
            // parsed copy so getSubclassingDelta parses the new bytes.
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null)
                systemAttributes = m_attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
            ((AttributeSet)systemAttributes).setAttributeObjectNoHistory(SUBCLASSING_DELTA, delta);
            m_subclassingDelta = null;
        }
        catch (Exception e)
            {throw new Error(e.toString());} // should never happen    
    }
    
    /**
        Check if this element has been designated as a template.
        @return true if the element is a template, false otherwise.
    */
    public boolean isTemplate()
    {
        // A missing system set and a missing IS_TEMPLATE flag both count as false.
        IAttributeSet systemAttributes = (IAttributeSet) getAttributes().getAttribute(SYSTEM_ATTRIBUTES); 
        if (systemAttributes != null)
        {
            Boolean isTemplate = (Boolean) systemAttributes.getAttribute(IS_TEMPLATE); 
            if (isTemplate == null)
                return false;
            return isTemplate.booleanValue();        
        }
        return false;
    }        

    public IDeltaElement getSubclassingDelta()
    {
        // Parses SUBCLASSING_DELTA at most once until a writer resets the field; null when there
        // is no system set or no bytes.
        if (m_subclassingDelta != null)
            return m_subclassingDelta;
            
        IAttributeSet systemAttributes = (IAttributeSet) getAttributes().getAttribute(SYSTEM_ATTRIBUTES); 
        if (systemAttributes != null)
        {
            byte[] deltaBytes = (byte[]) systemAttributes.getAttribute(SUBCLASSING_DELTA);
            if (deltaBytes == null)  // not a super
                return null;
            m_subclassingDelta = DeltaElement.fromBytes(deltaBytes);
            return m_subclassingDelta;
        }
        return null;
    }        

    /*
        a super attribute is added to an element. The attribute contains the superclsas name
        The attribute is added as reserved system attribute
     */
    public void addSuperAttribute(String superClassName)
    {
        addSuperAttribute(superClassName, true);    
    }
    
    /**
     * The one-argument form passes true and tags the element as subclassed;
     * doneUpdateForSubclassing passes false and stores only the name.
     */
    public void addSuperAttribute(String superClassName, boolean addIsSubclassedTag)
    {
        try
        {
            IAttributeSet systemAttributes = (IAttributeSet) m_attributes.getAttribute(SYSTEM_ATTRIBUTES);
            if (systemAttributes == null) 
                systemAttributes = m_attributes.createAttributeSet(SYSTEM_ATTRIBUTES);
                
            if (addIsSubclassedTag) 
                systemAttributes.setBooleanAttribute(IS_SUBCLASSED_ELEMENT, Boolean.TRUE);
            
            systemAttributes.setStringAttribute(SUPER_REFERENCE, superClassName);
        }
        catch (Exception e)
            {throw new Error(e.toString());} // should never happen    
    }

    
    /**
     * A later call returns null and a read-only element throws. A new element is returned as is; a
     * stored one yields a DeltaElement from createDelta. For a subclassed element the stored
     * subclassing delta is then adjusted by the user's change and written back before the element
     * becomes read-only.
     */
    private IBasicElement doneUpdate(boolean forSubclassing) throws ReadOnlyException
    {
        if (doneUpdateCalled)
            return null;
        if(m_readOnly)
            throw new ReadOnlyException();
        IBasicElement retElement = null;
        if(isNew())
        {
            if (forSubclassing)
                throw new Error("Cannot call doneUpdateForSubclassing() on a new element.");
                
            retElement = this;
        }
        else
            retElement = (IBasicElement)createDelta(forSubclassing);
        // if this is an element that is subclassed from some super then incremental updates will effect the result.
        DeltaElement subclassingDelta = (DeltaElement) getSubclassingDelta();
        if (!forSubclassing && subclassingDelta != null && retElement instanceof DeltaElement)
        {
            subclassingDelta.adjustToSubclassedModification((DeltaElement)retElement);
            // Written while the element is still writable, before setReadOnly(true) below.
            setSubclassingDelta(subclassingDelta.toBytes());
        }

        setReadOnly(true);
        doneUpdateCalled = true;
        return retElement;
    }

    @Override
    void markModified(String attributeName, boolean oldValueExistsNotused, boolean deletionnotUsed)
    {
        // Only the top-level set, named ELEMENT_ATTRIBUTES, reports to the element; any other name
        // raises Error.
        if(!attributeName.equals(Element.ELEMENT_ATTRIBUTES))
            throw new Error();
        markTreeModified();
    }

    
    @Override
    void delete()
    {
        // nothing to do for an element
    }

    @Override
    Object getNameFromParent(Object listItem) 
    {
        throw new Error();
    }


    @Override
    public void setReadOnly(boolean readOnly)
    {
        // Propagates to the attribute set only if it is held here; attributes moved to a cache are
        // not touched.
        m_readOnly = readOnly;
        if (m_attributes != null)
            m_attributes.setReadOnly(readOnly);
    }


    public void applyDelta(IDelta delta) throws AttributeSetTypeException
    {
        throw new Error("This is not needed in Element and will not be implemented - use doApplyDelta");
    }

    /**
        This removes the history of the delta object. It should be called after the delta was
        stored, as this prevents the history from growing to large sizes.
     */
    public void removeDeltaHistory()
    {
        m_attributes.removeDeltaHistory();
        m_isNew = true; // this is weird but its the only way to force this element still to be dirty.
        // This may be a funny result but its better than having no changes at all.
    }
    
    /**
        Apply a delta element to this element and increase the version of this element.

        @exception VersionMisMatchException if the version of the delta differs from the version of this element.
    */
    public void doApplyDelta(IDeltaElement deltaElement) throws VersionMisMatchException
    {
        // Versions must match exactly: an element at 7 accepts a delta identified as 7 and ends at
        // 8; a delta at 6 throws VersionMisMatchException with true, one at 8 with false.
        if(deltaElement.isDeleted())
            throw new Error("Tried to apply a deleted delta.");

        long thisVersion = m_identity.getVersion();
        long deltaVersion = deltaElement.getIdentity().getVersion();
        if ( deltaVersion != thisVersion )
            throw new VersionMisMatchException(deltaVersion < thisVersion);
        Object newAttributes = deltaElement.getDeltaAttributes(); 
        if (newAttributes instanceof AttributeSet) // delta is a complete attribute set
        {
            // The incoming set replaces the attributes outright and is handed to the cache if one
            // is set.
            m_attributes = (AttributeSet)newAttributes;
            cacheAttributes();
        }
        else
        {
            try 
            {
                // Loads the attributes from the cache first when they were moved out, applies the
                // delta, then moves them back.
                m_attributes = (AttributeSet)getAttributes();
                if (m_identity.getVersion() == deltaVersion)
                    m_attributes.applyDelta((DeltaAttributeSet)newAttributes);
                cacheAttributes();
            }
            catch (AttributeSetTypeException e)
                {throw new Error("Could not apply the delta attribute set: " + e.toString());}
        }
        // Based on the version read before applying, so the element ends exactly one above the
        // delta's version.
        m_identity.setVersion(thisVersion + 1);
    }


    public void revertToTemplate(AttributeName[] attributes, String subName)
    {
        // Works on the super side: decodes the delta stored for subName, reverts the named
        // attributes in it, raises that delta's version by one and stores it back through
        // addSubclassedElement. getSubclassedDelta returns null when subName has no entry, and
        // that null goes straight to DeltaElement.fromBytes.
        DeltaElement subClassingDelta = DeltaElement.fromBytes(getSubclassedDelta(subName));
        ((DeltaAttributeSet)subClassingDelta.getDeltaAttributes()).revertToTemplate(attributes);
        ElementIdentity id = (ElementIdentity)subClassingDelta.getIdentity();
        id.setVersion(id.getVersion() + 1);
        addSubclassedElement(subName, subClassingDelta.toBytes());
    }

    
    public IDelta createDelta(boolean forSubclassing)
    {
        // New elements are refused since doneUpdate returns them whole. If the top-level set is
        // itself new, the whole set serves as the delta; otherwise the set builds a delta in
        // subclassing mode when forSubclassing is set or the element names a super.
        if (isNew())
            throw new Error();
        boolean isSubclassedElement = (getSuperElementName() != null);
        Object attributesDelta = null;
        if (m_attributes.isNew())    // if the attributes where marked as new - no delta is produced. the element as a whole is created.
            attributesDelta = m_attributes;
        else
            attributesDelta = m_attributes.createDelta(forSubclassing || isSubclassedElement);
        return new DeltaElement(m_identity,attributesDelta);
    }



    public IElementIdentity getIdentity()
    {
        return m_identity;
    }



    public IAttributeSet getAttributes()
    {
        AttributeSet attributes = null;
        // Asks the cache only when the attributes were moved out; the result is not kept, so each
        // call goes back to the cache. Returns null for a header clone with no cache.
        if (m_attributes == null && m_cache != null)
            attributes = (AttributeSet)m_cache.getAttributes(this);
        else
            attributes = m_attributes;
        return attributes;
    }

    
    public IElement createWritableClone()
    {
        // setReadOnly also unlocks the cloned attribute set when one is present.
        Element element = (Element)deepClone();
        element.setReadOnly(false);
        return element;
    }


    public Element createHeaderClone()
    {
        // Light copy holding only identity and deleted flag, built by the private read-only
        // constructor.
        return new Element(m_identity.createClone(), m_deleted);
    }


    public IElement createClone()
    {
        return (Element)deepClone();
    }


    public IElement createWritableClone(String elementName, String typeName, String releaseVersion)
    {
        throw new Error("Not Implemented");
    }

    @Override
    public String toString()
    {
        return "Element " + m_identity.toString();
    }


    public Object getAttribute(AttributeName attributeName)
    {
        // Deleted elements raise Error; a name with zero components addresses the top-level set
        // itself.
        if(isDeleted())
            throw new Error("The element is deleted");
        if(attributeName.getComponentCount() == 0)
            return getAttributes();
        else
            return getAttributes().getAttribute(attributeName);
    }

    
    @Override
    boolean checkSubclassingDelta(AttributeName name)
    {
        // Asks the subclassing delta whether name belongs to the super; false when this element
        // has no subclassing delta.
        DeltaElement delta = (DeltaElement) getSubclassingDelta();
        if (delta == null)
            return false;
        return delta.inSuperElement(name);
    }

    
    @Override
    String[] checkSubclassingDeletedAttributes(AttributeName name)
    {
        // Refused on dirty elements because the answer comes from the stored subclassing delta,
        // which doneUpdate only adjusts once a change is finalized.
        if (isDirty())
            throw new Error(m_name + " is modified. Cannot call getDeletedAttributesInThisSubclassed in a modified element.");
            
        DeltaElement delta = (DeltaElement) getSubclassingDelta();
        if (delta == null)
            return new String[0];
        return delta.getDeletedAttributes(name);
    }

    
    /**
     * Groups elements by the parent part of their EntityName, keeping input order inside each
     * ArrayList. An empty array gives an empty map, and an unparsable name raises
     * IllegalArgumentException.
     */
    public static HashMap groupByParentDir(IDirElement[] elements)
    {
        HashMap groups = new HashMap();
        for (int i = 0; i < elements.length; i++)
        {
            EntityName eName = getEntity(elements[i].getIdentity().getName());
            String parentName = eName.getParent();
            ArrayList group = (ArrayList) groups.get(parentName);
            if (group == null)
            {
                group = new ArrayList();
                groups.put(parentName, group);
            }
            group.add(elements[i]);
        }
        return groups;
    }

    /**
     * Turns any parse exception from EntityName into an IllegalArgumentException naming the bad
     * input.
     */
    private static EntityName getEntity(String name)
    {
        EntityName entity = null;
        try
        {
            entity = new EntityName(name);
            return entity;
        }
        catch(Exception e) 
            {throw new IllegalArgumentException(name + " is illegal.");}
    }


    /**
     * Rewrites references in three places in order: the stored subclassing delta, the super and
     * subclassed names in the system set, then the attribute tree, whose result is returned.
     * isSystemAtts is not used; false is passed on.
     */
    public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc)
    {
        replaceSubclassingDelta(replaceSrvc);
        replaceSubclassingReferences(replaceSrvc);
        return m_attributes.replaceReferences(false /*should not reach system attribs here anyway*/, replaceSrvc);
    }
    
}

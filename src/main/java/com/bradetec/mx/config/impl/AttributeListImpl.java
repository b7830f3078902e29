package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An ArrayList of attribute values that validates every value against the optional attribute
 * description as it is stored. It keeps the nested maps, nested lists and references it holds in
 * m_maps, m_lists and m_refs, so that owner changes, validation and sub-element walks can reach
 * them without scanning the list. Equality is by identity token, not by contents.
 */
public class AttributeListImpl
    extends
        ArrayList
    implements
        IAttributeList
{
    /**
     * Token that equals() and hashCode() rely on. Two lists with the same contents are still
     * unequal, and a clone gets a fresh token.
     */
    protected Object                m_identity = new Object();
    protected IConfigElement        m_owner = null;
    protected Object                m_parent = null;
    protected String                m_attributeName = null;
    protected HashSet               m_lists = new HashSet();
    protected HashSet               m_maps  = new HashSet();
    /**
     * Keyed by object identity, so two equal references held at different positions are tracked as
     * separate entries.
     */
    protected IdentityHashMap       m_refs = new IdentityHashMap();
    protected IAttributeDescription m_attrDescription = null;
    protected ConfigServer          m_configServer = null;
    
    protected 
    AttributeListImpl(
        ConfigServer    configServer
        ) throws
            ConfigServiceRuntimeException
    {
        m_configServer = configServer;
    }
    
    protected
    AttributeListImpl(
        IAttributeDescription   attrDescription
        ) throws
            ConfigServiceRuntimeException
    {
        m_attrDescription = attrDescription;
        m_configServer = ((AttributeDescriptionImpl)attrDescription).m_configServer;
    }
    
    protected
    AttributeListImpl(
        com.bradetec.mf.common.config.IAttributeList    dsList,
        ConfigServer                                    configServer
        ) throws
            ConfigServiceRuntimeException
    {
        this(dsList, null, configServer);
    }
    
    /**
     * Each item goes through add(int, Object), so values read from the data-store list are
     * validated and have their ownership recorded just like values added later.
     */
    protected
    AttributeListImpl(
        com.bradetec.mf.common.config.IAttributeList     dsList,
        IAttributeDescription                   attrDescription,
        ConfigServer                            configServer
        ) throws
            ConfigServiceRuntimeException
    {
        m_attrDescription = attrDescription;
        m_configServer = configServer;
        Object value;
        
        int count = dsList.getCount();
        
        for ( int i = 0; i < count; i++ )
        {
            value = dsList.getItem(i);
            add(i, value);
        }
    }
    
    /**
     * Writes the raw values in list order. _get is used so that references are written as
     * references, not resolved into elements.
     */
    public void
    toDSAttributeList(
        com.bradetec.mf.common.config.IAttributeList    dsList
        ) throws
            ConfigAttributeException
    {
        for ( int i = 0; i < size(); i++ )
        {
            addDSListItem(_get(i), dsList);
        }
    }
    
    /**
     * Nested maps and lists become nested data-store sets and lists. A reference is written by
     * element name only. A value of any type not listed here adds nothing.
     */
    private void
    addDSListItem(
        Object                                          attribute,
        com.bradetec.mf.common.config.IAttributeList     dsList
        ) throws
            ConfigAttributeException
    {
        try
        {
            if ( attribute instanceof IAttributeMap )
            {
                ((AttributeMapImpl)attribute).toAttributeSet(dsList.addNewAttributeSetItem());
            }
            else
            if ( attribute instanceof IAttributeList )
            {
                ((AttributeListImpl)attribute).toDSAttributeList(dsList.addNewAttributeListItem());
            }
            else
            if ( attribute instanceof String )
            {
                dsList.addStringItem((String)attribute);
            }
            else
            if ( attribute instanceof Integer )
            {
                dsList.addIntegerItem((Integer)attribute);
            }
            else
            if ( attribute instanceof Long )
            {
                dsList.addLongItem((Long)attribute);
            }
            else
            if ( attribute instanceof BigDecimal )
            {
                dsList.addDecimalItem((BigDecimal)attribute);
            }
            else
            if ( attribute instanceof Date )
            {
                dsList.addDateItem((Date)attribute);
            }
            else
            if ( attribute instanceof Boolean )
            {
                dsList.addBooleanItem((Boolean)attribute);
            }
            else
            if ( attribute instanceof ConfigReference )
            {
                dsList.addReferenceItem(new Reference(((ConfigReference)attribute).getElementName()));
            }
            else
            if ( attribute instanceof byte[] )
            {
                dsList.addBytesItem((byte[])attribute);
            }
        }
        catch ( Exception e )
        {
            throw new ConfigAttributeException(getAttributeName().append(String.valueOf(size())),
                                               "al-add-ds-list-item-failed",
                                               e);
        }
    }
    
    public Object
    clone()
        throws
            ConfigServiceRuntimeException
    {
        return clone(m_configServer);
    }

    /**
     * super.clone copies the fields and the element slots. The tracking sets and the owner are
     * then replaced and the slots emptied, so the copy shares no bookkeeping with this list.
     */
    protected Object
    clone(
        ConfigServer    configServer
        ) throws
            ConfigServiceRuntimeException
    {
        AttributeListImpl   copy = null;
        
        copy = (AttributeListImpl)super.clone();
        copy.m_configServer = configServer;
        copy.m_identity = new Object();
        copy.m_owner = null;
        copy.m_lists = new HashSet();
        copy.m_maps  = new HashSet();
        copy.m_refs = new IdentityHashMap();
        copy.removeRange(0, size());
        
        // The raw values are added again through add(), so they are validated and tracked against
        // the copy's own sets. _get keeps references unresolved; nested maps and lists are cloned.
        for ( int i = 0; i < size(); i++ )
        {
            Object item = _get(i);
            
            copy.add(item instanceof AttributeMapImpl ? ((AttributeMapImpl)item).clone(configServer) :
                     item instanceof AttributeListImpl ? ((AttributeListImpl)item).clone(configServer) : item);
        }
        
        return copy;
    }
    
    /**
     * Does nothing when there is no attribute description. Otherwise the nested maps and lists are
     * validated first, and then this list's size is checked against the item description.
     */
    public void
    validateComplete()
        throws
            ConfigAttributeException
    {
        if ( m_attrDescription != null )
        {
            Iterator                iterator = null;
            String                  attrName = null;
            IAttributeDescription   attrDesc = null;
            Object                  property;
            
            iterator = m_maps.iterator();
            
            while ( iterator.hasNext() )
            {
                ((IAttributeMap)iterator.next()).validateComplete();
            }
            
            iterator = m_lists.iterator();
            
            while ( iterator.hasNext() )
            {
                ((IAttributeList)iterator.next()).validateComplete();
            }
            
            // Only the first described name is used as the description of the items. A description
            // with no names is rejected as an invalid configuration type.
            iterator = m_attrDescription.getAttributeDescriptionNames().iterator();
            
            if ( iterator.hasNext() )
            {
                attrName = (String)iterator.next();
                attrDesc = m_attrDescription.getAttributeDescription(attrName);

                // check the minimum number of elements in the list
                property = attrDesc.getProperty("mx.config.minOccurs");    
                
                // The bound applies only when it is stored as a Long. For example, minOccurs 1 on
                // an empty list throws, with arguments (0, 1).
                if ( (property != null) && (property instanceof Long) )
                {
                    long    min = ((Long)property).longValue();
                    
                    if ( (size() < min) )
                    {
                        throw new ConfigAttributeException(getAttributeName(),
                                                           "al-validate-complete-min-entries",
                                                           new Object[] {new Integer(size()), new Long(min)});
                    }
                }
                
                // check the maximum number of elements in the list
                property = attrDesc.getProperty("mx.config.maxOccurs");    
                
                if ( (property != null) && (property instanceof Long) )
                {
                    long    max = ((Long)property).longValue();
                    
                    // LENGTH_UNBOUNDED turns off the upper bound, whatever its numeric value.
                    if ( (!property.equals(IAttributeDescription.LENGTH_UNBOUNDED)) &&
                         (size() > max) )
                    {
                        throw new ConfigAttributeException(getAttributeName(),
                                                           "al-validate-complete-max-entries",
                                                           new Object[] {new Integer(size()), new Long(max)});
                    }
                }
                
            }
            else
            {
                throw new ConfigAttributeException(getAttributeName(),
                                                   "al-validate-complete-invalid-config-type");
            }
        }
    }

    /**
     *  Append an attribute to the end of this list.
     *
     *  @param  o       The attribute value to be added to the list. 
     *
     *  @throws ConfigAttributeException
     *             If the attribute is not consistent with the attribute
     *             description for the list element.
     */
    public void
    addAttribute(
        Object  o
        ) throws
            ConfigAttributeException
    {
        // The List methods can only throw unchecked exceptions, so the checked
        // ConfigAttributeException they wrap is unwrapped here for the caller.
        try
        {
            this.add(o);
        }
        catch ( ConfigServiceRuntimeException e )
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    /**
     *  Inserts an attribute into this list at the specified index.
     *
     *  @param  index   The index at which the value is to be inserted.
     *  @param  o       The attribute value to be added to the list. 
     *
     *  @throws ConfigAttributeException
     *             If the attribute is not consistent with the attribute
     *             description for the List element.
     */
    public void
    addAttribute(
        int     index,
        Object  o
        ) throws
            ConfigAttributeException
    {
        try
        {
            this.add(index, o);
        }
        catch ( ConfigServiceRuntimeException e )
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    /**
     *  Replaces the attribute value, at the specified index, with the specified
     *  attribute.
     *
     *  @param  index   The index at which the value is to be inserted.
     *  @param  o       The attribute value to be added to the list. 
     *  
     *  @throws ConfigAttributeException
     *              If the attribute is not consistent with the attribute
     *              description for the List element.
     */
    public void
    setAttribute(
        int     index,
        Object  o
        ) throws
            ConfigAttributeException
    {
        try
        {
            this.set(index, o);
        }
        catch ( ConfigServiceRuntimeException e )
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    /**
     *  Sets an attribute value at a particular index in the list.
     *
     *  @param  path        <code>IConfigPath</code> specifying a path to
     *                      another attribute in this list.
     *  @param  value       The value to assign to the attribute.  This
     *                      must be consistent with the type of the attribute
     *                      and with the attribute description for this
     *                      list.
     *
     *  @throws ConfigAttributeException
     *              If the attribute value does not pass validation
     */
    public void
    setAttribute(
        IConfigPath path, 
        Object      value
        )
        throws
            ConfigAttributeException
    {
        try
        {
            int     index;

            // An empty path changes nothing. A one-part path is an index into this list. A longer
            // path selects the child at the first index and passes the rest of the path to it.
            switch ( path.size() )
            {
                case 0:
                {
                    break;
                }
                case 1:
                {
                    try
                    {
                        index = Integer.parseInt(path.getFirstComponent());
                    }
                    catch ( NumberFormatException e )
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path),
                                                           "al-set-attr-cp-invalid-index",
                                                           new Object[] {path.getFirstComponent(),
                                                                         getAttributeName()});
                    }

                    this.setAttribute(index, value);

                    break;
                }
                default:
                {
                    try
                    {
                        index = Integer.parseInt(path.getFirstComponent());
                    }
                    catch ( NumberFormatException e )
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path),
                                                           "al-set-attr-cp-invalid-index",
                                                           new Object[] {path.getFirstComponent(),
                                                                         getAttributeName()});
                    }

                    // getAttribute resolves references. A referenced element is therefore neither
                    // a map nor a list, and it is reported as a non-collection path component.
                    Object  child = this.getAttribute(index);

                    if ( child != null )
                    {
                        if ( child instanceof IAttributeMap )
                        {
                            ((AttributeMapImpl)child).setAttribute(path.subPath(1), value);
                        }
                        else
                        if ( child instanceof IAttributeList )
                        {
                            ((AttributeListImpl)child).setAttribute(path.subPath(1), value);
                        }
                        else
                        {
                            throw new ConfigAttributeException(getAttributeName().append(path),
                                                               "al-set-attr-cp-path-cmpnt-not-collection",
                                                               new Object[] {getAttributeName().append(path.getFirstComponent())});
                        }
                    }
                    else
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path),
                                                           "al-set-attr-cp-path-cmpnt-does-not-exist",
                                                           new Object[] {getAttributeName().append(path.getFirstComponent())});
                    }

                    break;
                }
            }
        }
        catch ( ConfigAttributeException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new ConfigAttributeException(getAttributeName().append(path),
                                               "al-set-attr-cp-failed",
                                               new Object[] {getAttributeName().append(path.getFirstComponent())},
                                               e);
        }
    }
    
    /**
     *  Returns the attribute at the specified position in this list.
     *
     *  @param  index           The index of the element to return.
     *
     *  @returns The Object at the specified position.  References are
     *           resolved to their configuration elements.
     */
    public Object
    getAttribute(
        int index
        )
    {
        return this.get(index);
    }
    
    /**
     * The index is not consulted. Every item reports the same source, which is decided by whether
     * this list's parent is a prototype.
     */
    public IAttributeMetaData
    getAttributeMetaData(
        int index
        )
    {
        if ( m_parent instanceof IConfigPrototype )
        {
            return AttributeMetaData.s_isFromPrototype;
        }
        else
        {
            return AttributeMetaData.s_isFromConfigBean;
        }
    }

    /**
     *  Return the attribute value at the location specified by the
     *  <code>IConfigPath</code>.
     *
     *  @param  path        <code>IConfigPath</code> specifying a path to
     *                      an attribute in this list.
     *
     *  @return The attribute value at the location, or null if the value
     *          is not defined.
     */
    public Object
    getAttribute(
        IConfigPath path
        )
    {
        int     index;
        
        switch ( path.size() )
        {
            case 0:
            {
                return null;
            }
            case 1:
            {
                try
                {
                    index = Integer.parseInt(path.getFirstComponent());
                }
                catch ( NumberFormatException e )
                {
                    return null;
                }

                return this.getAttribute(index);
            }
            default:
            {
                try
                {
                    index = Integer.parseInt(path.getFirstComponent());
                }
                catch ( NumberFormatException e )
                {
                    return null;
                }

                Object  child = this.getAttribute(index);
                
                if ( child != null )
                {
                    if ( child instanceof IAttributeMap )
                    {
                        return ((AttributeMapImpl)child).getAttribute(path.subPath(1));
                    }
                    else
                    if ( child instanceof IAttributeList )
                    {
                        return ((AttributeListImpl)child).getAttribute(path.subPath(1));
                    }
                }
                
                return null;
            }
        }
    }
    
    /**
     * The last component names the item. For longer paths, the container is found from all the
     * components but the last, and the item is then looked up in it.
     */
    public IAttributeMetaData
    getAttributeMetaData(
        IConfigPath path
        )
    {
        int     index;
        
        switch ( path.size() )
        {
            case 0:
            {
                return null;
            }
            case 1:
            {
                try
                {
                    index = Integer.parseInt(path.getLastComponent());
                }
                catch ( NumberFormatException e )
                {
                    return null;
                }

                return getAttributeMetaData(index);
            }
            default:
            {
                // For example, for a path "0/name", component "0" resolves the child, and "name"
                // is then looked up in that child map.
                Object  child = getAttribute(path.subPath(0,path.size()-1));
                
                if ( child != null )
                {
                    if ( child instanceof IAttributeMap )
                    {
                        return ((AttributeMapImpl)child).getAttributeMetaData(path.getLastComponent());
                    }
                    else
                    if ( child instanceof IAttributeList )
                    {
                        try
                        {
                            index = Integer.parseInt(path.getLastComponent());
                        }
                        catch ( NumberFormatException e )
                        {
                            return null;
                        }

                        return ((AttributeListImpl)child).getAttributeMetaData(index);
                    }
                }
                
                return null;
            }
        }
    }
    
    /**
     *  Remove an attribute at the specified position in this list.  Shifts 
     *  any subsequent attributes to the left by subtracting one from their 
     *  indices.
     *  
     *  @param  index   the index of the element to be removed. 
     *  
     *  @returns The object at the specified position.  The removal is
     *           performed by simply removing the reference to the 
     *           <code>IConfigElement</code> from the list.  No interaction
     *           with the Configuration Service is performed at this point.
     *           If no element could be found, null is returned.
     *
     *  @throws ConfigAttributeException
     *              If the removal of the attribute is not valid.
     */
    public Object
    removeAttribute(
        int index
        ) throws
            ConfigAttributeException
    {
        try
        {
            return this.remove(index);
        }
        catch ( ConfigServiceRuntimeException e )
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }

    /**
     *  Remove an attribute value at the specified position in the subtree
     *  specified by the path.
     *
     *  @param  path        <code>IConfigPath</code> specifying a path to
     *                      an attribute in this list.
     *  
     *  @returns The object at the specified position.  The removal is
     *           performed by simply removing the reference to the 
     *           <code>IConfigElement</code> from the list.  No interaction
     *           with the Configuration Service is performed at this point.
     *           If no element could be found, null is returned.
     *
     *  @throws ConfigAttributeException
     *              If the removal of the attribute is not valid.
     */
    public Object
    removeAttribute(
        IConfigPath path
        ) throws
            ConfigAttributeException
    {
        // Same path rules as setAttribute. A non-collection child on a multi-part path returns
        // null instead of throwing.
        try
        {
            int     index;
            
            switch ( path.size() )
            {
                case 0:
                {
                    return null;
                }
                case 1:
                {
                    try
                    {
                        index = Integer.parseInt(path.getFirstComponent());
                    }
                    catch ( NumberFormatException e )
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path),
                                                           "al-remove-attr-cp-invalid-index",
                                                           new Object[] {path.getFirstComponent(),
                                                                         getAttributeName()});
                    }

                    return this.removeAttribute(index);
                }
                default:
                {
                    try
                    {
                        index = Integer.parseInt(path.getFirstComponent());
                    }
                    catch ( NumberFormatException e )
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path),
                                                           "al-remove-attr-cp-invalid-index",
                                                           new Object[] {path.getFirstComponent(),
                                                                         getAttributeName()});
                    }

                    Object  child = this.get(index);

                    if ( child != null )
                    {
                        if ( child instanceof IAttributeMap )
                        {
                            return ((AttributeMapImpl)child).removeAttribute(path.subPath(1));
                        }
                        else
                        if ( child instanceof IAttributeList )
                        {
                            return ((AttributeListImpl)child).removeAttribute(path.subPath(1));
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        throw new ConfigAttributeException(getAttributeName().append(path),
                                                           "al-remove-attr-cp-path-cmpnt-does-not-exist",
                                                           new Object[] {getAttributeName().append(path.getFirstComponent())});
                    }
                }
            }
        }
        catch ( ConfigAttributeException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new ConfigAttributeException(getAttributeName().append(path),
                                               "al-remove-attr-cp-failed",
                                               new Object[] {getAttributeName().append(path.getFirstComponent())},
                                               e);
        }
        
        return null;
    }
    
    /**
     *  Remove an attribute value from this list.  Shifts any subsequent 
     *  attributes to the left by subtracting one from their indices.
     *
     *  @param  o   the elemant to be removed from the list, if present. 
     *  
     *  @returns true if the list contained the specified element.  The 
     *           removal is performed by simply removing the reference to 
     *           the object from the list.  No interaction with the 
     *           Configuration Service is performed at this point.
     *  
     *  @throws ConfigAttributeException
     *              If the removal of the attribute is not valid.
     */
    public boolean
    removeAttribute(
        Object  o
        ) throws
            ConfigAttributeException
    {
        try
        {
            return remove(o);
        }
        catch ( ConfigServiceRuntimeException e )
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    /**
     *  Appends all of the elements in the specified Collection to the end of 
     *  this list, in the order that they are returned by the specified 
     *  Collection's Iterator. This Iterator becomes undefined if the 
     *  specified collection is modified during the operation of this method.
     *  For example, the behavior is undefined if the specified collection is 
     *  this list, unless the list is empty. 
     *  
     *  @param  attributes  A collection containing attributes to be added to this list.
     *
     *  @throws ConfigAttributeException
     *              If any of the attributes are not consistent with the 
     *              attribute description for the List element.
     */
    public void
    addAttributes(
        IAttributeList attributes
        ) throws
            ConfigAttributeException
    {
        try
        {
            addAll(attributes);
        }
        catch ( ConfigServiceRuntimeException e )
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    /**
     *  Inserts all of the elements in the specified Collection into this 
     *  list, starting at the specified position. Shifts the element currently
     *  at that position (if any) and any subsequent elements to the right 
     *  (increases their indices). The new elements will appear in the list 
     *  in the order that they are returned by the specified Collection's 
     *  iterator.
     *
     *  @param  index       index at which to insert first element from the 
     *                      specified collection.
     *  @param  attributes  A collection containing attributes to be added 
     *                      to this list.
     *
     *  @throws ConfigAttributeException
     *              If any of the attributes are not consistent with the 
     *              attribute description for the List element.
     */
    public void
    addAttributes(
        int             index,
        IAttributeList  attributes
        ) throws 
            ConfigAttributeException
    {
        try
        {
            addAll(index, attributes);
        }
        catch ( ConfigServiceRuntimeException e )
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    /**
     *  Remove the portion of the list that matches the specified list of
     *  objects.  Shifts any succeeding elements to the left (reduces their 
     *  index).
     *
     *  @param  attributes  A collection containing attributes to be removed from this list.
     *
     *  @returns always true. The removal is performed by simply removing the
     *           reference to the elements from the list.  No interaction with
     *           the Configuration Service is performed at this point.
     *
     *  @throws ConfigAttributeException
     *              If any of the attributes cannot be removed
     */
    public boolean
    removeAttributes(
        IAttributeList attributes
        ) throws
            ConfigAttributeException
    {
        try
        {
            return removeAll(attributes);
        }
        catch ( ConfigServiceRuntimeException e )
        {
            throw (ConfigAttributeException)e.getLinkedException();
        }
    }
    
    /**
     *  Get the <code>AttributeDescription</code>for this element
     *
     *  @returns the <code>AttributeDescription</code> for the element if defined,
     *           or null, if the element is not associated with an AttributeDescription.
     */
    public IAttributeDescription
    getAttributeDescription()
    {
        return m_attrDescription;
    }
    
    /**
     *  Factory method for the <code>IAttributeMap</code> items for <code>IAttributeList</code>.
     *
     *  @param  attributeName   The name of the attribute within this attribute list for which
     *                          the factory is to create the <code>IAttributeMap</code>.  If this
     *                          list has an attribute description, this method will obtain the
     *                          <code>AttributeDescription</code> for the specified attribute and
     *                          create an <code>IAttributeMap</code> consistent with that description.
     *  @returns an IAttributeMap instance 
     *
     *  @throws ConfigAttributeException
     *              If the attribute name has not been defined or the attribute
     *              name refers to a non-map attribute, if called on a list with 
     *              an attribute description.
     */
    public IAttributeMap
    createAttributeMap(
        String attributeName
        ) throws
            ConfigAttributeException
    {
        try
        {
            if ( m_attrDescription != null )
            {
                if ( attributeName == null )
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                       "al-create-am-is-null",
                                                       new Object[] {attributeName});
                }
                
                IAttributeDescription   attrDesc;
                
                attrDesc = m_attrDescription.getAttributeDescription(attributeName);
                
                if ( attrDesc == null )
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                       "al-create-am-not-defined",
                                                       new Object[] {attributeName});
                }
                
                if ( attrDesc.getType() != IAttributeMap.class )
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                       "al-create-am-not-map",
                                                       new Object[] {attributeName});
                }
                
                return new AttributeMapImpl(attrDesc);
            }
            else
            {
                return new AttributeMapImpl(m_configServer);
            }
        }
        catch ( ConfigAttributeException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new ConfigAttributeException(getAttributeName(),
                                               "al-create-am-failed",
                                               new Object[] {attributeName},
                                               e);
        }
    }
    
    /**
     *  Factory method for the <code>IAttributeList</code> items for <code>IAttributeList</code>.
     *
     *  @param  attributeName   The name of the attribute within this attribute list for which
     *                          the factory is to create the <code>IAttributeList</code>.  If this
     *                          list has an attribute description, this method will obtain the
     *                          <code>AttributeDescription</code> for the specified attribute and
     *                          create an <code>IAttributeList</code> consistent with that description.
     *
     *  @returns an IAttributeList instance 
     *
     *  @throws ConfigAttributeException
     *              If the attribute name has not been defined or the attribute
     *              name refers to a non-list attribute, if called on a list with
     *              an attribute description.
     */
    public IAttributeList
    createAttributeList(
        String attributeName
        ) throws
            ConfigAttributeException
    {
        try
        {
            if ( m_attrDescription != null )
            {
                if ( attributeName == null )
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                       "al-create-al-is-null",
                                                       new Object[] {attributeName});
                }
                
                IAttributeDescription   attrDesc;
                
                attrDesc = m_attrDescription.getAttributeDescription(attributeName);
                
                if ( attrDesc == null )
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                       "al-create-al-not-defined",
                                                       new Object[] {attributeName});
                }
                
                if ( attrDesc.getType() != IAttributeList.class )
                {
                    throw new ConfigAttributeException(getAttributeName(),
                                                       "al-create-al-not-list",
                                                       new Object[] {attributeName});
                }
                
                return new AttributeListImpl(attrDesc);
            }
            else
            {
                return new AttributeListImpl(m_configServer);
            }
        }
        catch ( ConfigAttributeException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new ConfigAttributeException(getAttributeName(),
                                               "al-create-al-failed",
                                               new Object[] {attributeName},
                                               e);
        }
    }
    
    /**
     * Order matters: the value is validated, and possibly replaced by the normalized value that
     * validation returns, before ownership is taken. Ownership is taken before the value is
     * inserted. Any failure is wrapped unchecked, because this method overrides ArrayList.add.
     */
    public void add(int index, Object element)
        throws
            ConfigServiceRuntimeException
    {
        try
        {
            element = Util.validateAttributeValue(getAttributeName().append(String.valueOf(index)),
                                                  element, m_configServer, m_attrDescription);
            
            setOwnership(element);
            
            super.add(index, element);
            
            if ( m_owner != null )
            {
                ((ConfigElementImpl)m_owner).setModified();
            }
        }
        catch ( ConfigAttributeException e )
        {
            throw new ConfigServiceRuntimeException(e);
        }
        catch ( Exception e )
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName().append(String.valueOf(index)),
                                                                                 "al-add-failed",
                                                                                 e));
        }
    }
    
    /**
     * Appends by way of the indexed add, so the same validation and ownership apply.
     */
    public boolean add(Object element)
        throws
            ConfigServiceRuntimeException
    {
        this.add(this.size(), element);
        
        return true;
    }
    
    /**
     * The insert index advances so the inserted values keep their iteration order. For example,
     * inserting [a, b] at 2 puts a at 2 and b at 3. Returns true even when c is empty.
     */
    public boolean addAll(int index, Collection c
                          ) throws
                              ConfigServiceRuntimeException
    {
        Iterator   values = c.iterator();
        
        while ( values.hasNext() )
        {
            add(index++, values.next());
        }
        
        return true;
    }
    
    /**
     * Appends one value at a time, so each one is validated. A failure part way leaves the earlier
     * values added.
     */
    public boolean addAll(Collection c
                          ) throws
                              ConfigServiceRuntimeException
    {
        Iterator   values = c.iterator();
        
        while ( values.hasNext() )
        {
            add(values.next());
        }
        
        return true;
    }
    
    /**
     * Removes items one at a time through remove(int), so each child's ownership is released and
     * the owner is marked modified.
     */
    public void clear()
    {
        while ( !isEmpty() )
        {
            remove(0);
        }
    }
    
    /**
     * Same path rules as getAttribute, but it returns raw stored values, so references come back
     * unresolved.
     */
    public Object
    _get(
        IConfigPath path
        )
    {
        int     index;
        
        switch ( path.size() )
        {
            case 0:
            {
                return null;
            }
            case 1:
            {
                try
                {
                    index = Integer.parseInt(path.getFirstComponent());
                }
                catch ( NumberFormatException e )
                {
                    return null;
                }

                return this._get(index);
            }
            default:
            {
                try
                {
                    index = Integer.parseInt(path.getFirstComponent());
                }
                catch ( NumberFormatException e )
                {
                    return null;
                }

                Object  child = this._get(index);

                if ( child != null )
                {
                    if ( child instanceof IAttributeMap )
                    {
                        return ((AttributeMapImpl)child)._get(path.subPath(1));
                    }
                    else
                    if ( child instanceof IAttributeList )
                    {
                        return ((AttributeListImpl)child)._get(path.subPath(1));
                    }
                }

                return null;
            }
        }
    }
    
    /**
     * Raw access that skips reference resolution.
     */
    public Object
    _get(
        int index
        )
    {
        return super.get(index);
    }
    
    /**
     * References are resolved to their configuration elements. When permission is denied, an
     * identity-only bean is returned instead. Any other failure to resolve yields null.
     */
    public Object
    get(
        int index
        ) throws
            ConfigServiceRuntimeException
    {
        try
        {
            Object obj = super.get(index);
            
            if ( obj instanceof ConfigReference )
            {
                try
                {
                    obj = ((ConfigReference)obj).getConfigElement();
                }
                catch ( ConfigServiceException e )
                {
                    if ( e.getLinkedException() instanceof ManagementPermissionDeniedException )
                    {
                        obj = IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(m_configServer, (ConfigReference)obj);
                    }
                    else
                    {
                        obj = null;
                    }
                }
            }
            
            return obj;
        }
        catch ( Exception e )
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName().append(String.valueOf(index)),
                                                                                 "al-get-failed",
                                                                                 e));
        }
    }
    
    /**
     * Compares resolved values, so a configuration element can be found where the list stores a
     * reference to it.
     */
    public int indexOf(Object elem)
    {
        if ( elem == null )
        {
            for ( int i = 0; i < size(); i++ )
            {
                if ( get(i) == null )
                {
                    return i;
                }
            }
        }
        else
        {
            for ( int i = 0; i < size(); i++ )
            {
                Object  item = get(i);
                
                if ( (item != null) && (item.equals(elem)) )
                {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    public int lastIndexOf(Object elem)
    {
        if ( elem == null )
        {
            for ( int i = size() - 1; i >= 0; i-- )
            {
                if ( get(i) == null )
                {
                    return i;
                }
            }
        }
        else
        {
            for ( int i = size() - 1; i >= 0; i-- )
            {
                Object  item = get(i);
                
                if ( (item != null) && (item.equals(elem)) )
                {
                    return i;
                }
            }
        }
        
        return -1;
    }

    /**
     * Ownership of the raw stored value is released before the reference is resolved. The caller
     * receives the resolved element.
     */
    public Object remove(int index)
        throws
            ConfigServiceRuntimeException
    {
        try
        {
            Object obj = super.remove(index);

            removeOwnership(obj);

            if ( m_owner != null )
            {
                ((ConfigElementImpl)m_owner).setModified();
            }

            if ( obj instanceof ConfigReference )
            {
                obj = ((ConfigReference)obj).getConfigElement();
            }

            return obj;
        }
        catch ( Exception e )
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName().append(String.valueOf(index)),
                                                                                 "al-remove-failed",
                                                                                 e));
        }
    }
    
    /**
     * Removes only the first match, found through the resolving indexOf.
     */
    public boolean remove(Object obj)
    {
        int index = indexOf(obj);
        
        if ( index < 0 )
        {
            return false;
        }
        
        remove(index);
        
        return true;
    }
    
    /**
     * Removes one occurrence for each element of c, and always returns true.
     */
    public boolean removeAll(Collection c
                             )
    {
        Iterator objs = c.iterator();
        
        while ( objs.hasNext() )
        {
            remove(objs.next());
        }
        
        return true;
    }
    
    public boolean retainAll(Collection c)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * The new value is validated and owned before it replaces the old one. The old value's
     * ownership is released afterwards, so the item is never left without an owner.
     */
    public Object set(int index, Object element)
        throws
            ConfigServiceRuntimeException
    {
        try
        {
            element = Util.validateAttributeValue(getAttributeName().append(String.valueOf(index)),
                                                  element, m_configServer, m_attrDescription);

            setOwnership(element);

            Object obj = super.set(index, element);

            if ( obj != element )
            {
                removeOwnership(obj);
            }

            if ( m_owner != null )
            {
                ((ConfigElementImpl)m_owner).setModified();
            }

            return obj;
        }
        catch ( ConfigAttributeException e )
        {
            throw new ConfigServiceRuntimeException(e);
        }
        catch ( Exception e )
        {
            throw new ConfigServiceRuntimeException(new ConfigAttributeException(getAttributeName().append(String.valueOf(index)),
                                                                                 "al-set-failed",
                                                                                 e));
        }
    }
    
    /**
     * Contains resolved values, as get() returns them, not the raw stored values.
     */
    public Object[] toArray()
    {
        Object[] result = new Object[size()];

        for ( int i = 0; i < size(); i++ )
        {
            result[i] = get(i);
        }

        return result;
    }
    
    public Object[] toArray(Object[] a)
    {
        if ( a.length < size() )
        {
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size());
        }
        
        for ( int i = 0; i < size(); i++ )
        {
            a[i] = get(i);
        }

        // Following the Collection contract, the slot just past the last value is set to null when
        // the given array is longer than the list.
        if ( a.length > size() )
        {
            a[size()] = null;
        }

        return a;
    }
    
    /**
     * Lists are equal only when they are of the same class and share the identity token.
     */
    public boolean equals(Object obj)
    {
        if ( (obj == null) ||
             (!obj.getClass().equals(this.getClass())) )
        {
            return false;
        }
        
        return m_identity == ((AttributeListImpl)obj).m_identity;
    }

    public int hashCode()
    {
        return m_identity.hashCode();
    }
    
    /**
     * Collects the locally loaded elements reachable from this list, and then those reachable from
     * the nested maps and lists. Elements already in the set are skipped, which stops cycles
     * between elements.
     */
    protected void
    getSubElements(
        Set subElements
        ) throws
            ConfigServiceException
    {
        Iterator                iter;
        IConfigElement          element;
        ConfigReference         ref;
        AttributeListImpl       list;
        AttributeMapImpl        map;
        
        iter = m_refs.keySet().iterator();
        
        while ( iter.hasNext() )
        {
            ref = (ConfigReference)iter.next();
            element = ref.getLocalConfigElement();
            
            if ( (element != null) && (!subElements.contains(element)) )
            {
                subElements.add(element);
                ((ConfigElementImpl)element).getSubElements(subElements);
            }
        }

        iter = m_maps.iterator();
        
        while ( iter.hasNext() )
        {
            map = (AttributeMapImpl)iter.next();
            map.getSubElements(subElements);
        }
        
        iter = m_lists.iterator();
        
        while ( iter.hasNext() )
        {
            list = (AttributeListImpl)iter.next();
            list.getSubElements(subElements);
        }
    }
    
    public Object
    getParent()
    {
        return m_parent;
    }
    
    /**
     * Only a map, a list or null can be a parent. A list passed as its own parent is treated as a
     * root, and its stored attribute name is left as it was.
     */
    protected void
    setParent(
        String attributeName,
        Object parent
        )
        throws 
            ConfigServiceException
    {
        if ( (parent != null) &&
             (!(parent instanceof AttributeMapImpl)) &&
             (!(parent instanceof AttributeListImpl)) )
        {
            throw new ConfigAttributeException(getAttributeName().append(attributeName),
                                               "al-set-parent-failed");
        }
        
        if ( parent == this) // a list given itself as parent is treated as a root
        {
            m_parent = null;
        }
        else
        {
            m_parent = parent;
            m_attributeName = attributeName;
        }
    }
    
    public IConfigElement
    getOwner()
    {
        return m_owner;
    }
    
    /**
     * Pushes the owner down to every nested map, nested list and reference before recording it
     * here.
     */
    protected void
    setOwner(
        IConfigElement configElement
        )
        throws
            ConfigServiceException
    {
        if ( (m_owner != null) &&
             (configElement != null) )
        {
            new ConfigServiceException("al-set-owner-already-owned",
                                       new Object[] {configElement.getName(),
                                                     m_owner.getName()});
        }
        
        Iterator        iter;
        ConfigReference ref;
        AttributeListImpl list;
        AttributeMapImpl map;
        
        iter = m_maps.iterator();
        
        while ( iter.hasNext() )
        {
            map = (AttributeMapImpl)iter.next();
            map.setOwner(configElement);
        }
        
        iter = m_lists.iterator();
        
        while ( iter.hasNext() )
        {
            list = (AttributeListImpl)iter.next();
            list.setOwner(configElement);
        }
        
        iter = m_refs.keySet().iterator();
        
        while ( iter.hasNext() )
        {
            ref = (ConfigReference)iter.next();
            ref.setOwner(configElement);
        }
        
        m_owner = configElement;
    }
    
    /**
     * Children get an empty attribute name, because a child's name within a list is derived from
     * its index (see getAttributeName).
     */
    private void
    setOwnership(
        Object  obj
        ) throws
            ConfigServiceException
    {
        if ( obj instanceof AttributeMapImpl )
        {
            ((AttributeMapImpl)obj).setOwner(m_owner);
            ((AttributeMapImpl)obj).setParent("", this);
            
            m_maps.add(obj);
        }
        else
        if ( obj instanceof AttributeListImpl )
        {
            ((AttributeListImpl)obj).setOwner(m_owner);
            ((AttributeListImpl)obj).setParent("", this);
            
            m_lists.add(obj);
        }
        else
        if ( obj instanceof ConfigReference )
        {
            ((ConfigReference)obj).setOwner(m_owner);
            m_refs.put(obj, obj);
        }
    }
    
    /**
     * Detaches the child completely: no owner, no parent, and no longer tracked.
     */
    private void
    removeOwnership(
        Object  obj
        ) throws
            ConfigServiceException
    {
        if ( obj instanceof AttributeMapImpl )
        {
            ((AttributeMapImpl)obj).setOwner(null);
            ((AttributeMapImpl)obj).setParent("", null);
            
            m_maps.remove(obj);
        }
        else
        if ( obj instanceof AttributeListImpl )
        {
            ((AttributeListImpl)obj).setOwner(null);
            ((AttributeListImpl)obj).setParent("", null);
            
            m_lists.remove(obj);
        }
        else
        if ( obj instanceof ConfigReference )
        {
            ((ConfigReference)obj).setOwner(null);
            
            m_refs.remove(obj);
        }
    }
    
    public String toString()
    {
        return toString(0, false);
    }
    
    /**
     * Returns a printable form of the list items, one per line, with the
     * index, the value type and its source, indented by the given level.
     */
    public String
    toString(
        int     indent,
        boolean isFromPrototype
        )
    {
        StringBuffer    buffer = new StringBuffer();
        StringBuffer    indentBuf = new StringBuffer();
        
        for( int i = 0; i < indent; i++ )
        {
            indentBuf.append("    ");
        }
        
        String  indentStr = indentBuf.toString();
        
            
        for ( int i = 0; i < size(); i++ )
        {
            Object  attrValue = _get(i);
            String  attrSource = null;
            
            if ( isFromPrototype )
            {
                attrSource = ":P";
            }
            else
            {
                attrSource = ":B";
            }

            String  className = attrValue.getClass().getName();
            String  typeName = className.substring(className.lastIndexOf(".")+1);

            if ( attrValue instanceof IAttributeMap )
            {
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource + "] =\n");
                buffer.append(indentStr).append("{\n");
                buffer.append(((AttributeMapImpl)attrValue).toString(indent+1, isFromPrototype));
                buffer.append(indentStr).append("}\n");
            }
            else
            if ( attrValue instanceof IAttributeList )
            {
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource + "] =\n");
                buffer.append(indentStr).append("{\n");
                buffer.append(((AttributeListImpl)attrValue).toString(indent+1, isFromPrototype));
                buffer.append(indentStr).append("}\n");
            }
            else
            {
                buffer.append(indentStr).append(i + "  [" + typeName + attrSource + "] = " + Util.toString(attrValue) + "\n");
            }
        }
        
        return buffer.toString();
    }
    
    /**
     * Every item is written under the first described name as its tag. Returns null when the
     * description has no names.
     */
    public String
    toXML()
    {
        StringBuffer    buffer = new StringBuffer();
        Iterator        descIter;
        descIter = ( m_attrDescription != null ) ? m_attrDescription.getAttributeDescriptionNames().iterator() : null;
        
        if ( (descIter != null) && descIter.hasNext() )
        {
            String          description = (String)descIter.next();
            Iterator        iter;
            Object          nextObj;
            String          content;
            
            iter = this.iterator();
            
            while ( iter.hasNext() )
            {
                nextObj = iter.next();
                content = elementToString(description, nextObj);
                
                if ( content != null )
                {
                    buffer.append(content);
                }
            }
            
            return buffer.toString();
        }
        
        return null;
    }
    
    /**
     * Configuration beans are written by name, in URL form. Scalars equal to their default value
     * are omitted. Returns null when there is no content. Nested content gets a line break after
     * the opening tag.
     */
    private String
    elementToString(
        String  name,
        Object  value
        )
    {
        String header = "<" + name + ">";
        String footer = "</" + name + ">\r\n";
        String content = null;
        boolean crContent = false;
        
        if ( value instanceof ConfigBeanImpl )
        {
            content = Util.name2Url(((ConfigBeanImpl)value).getName());
        }
        else if ( value instanceof AttributeMapImpl )
        {
            content = ((AttributeMapImpl)value).toXML();
            crContent = true;
        }
        else if ( value instanceof AttributeListImpl )
        {
            content = ((AttributeListImpl)value).toXML();
            crContent = true;
        }
        else if ( ! Util.isDefaultValue(name, value, m_attrDescription) )
        {
            content = Util.toString(value);
        }
        
        String ret = null;
        
        if ( content != null && content.length() > 0 )
        {
            if ( crContent )
            {
                ret = header + "\r\n" + content + footer;
            }
            else
            {
                ret = header + content + footer;
            }
        }
        
        return ret;
    }
    
    /**
     * Builds this list's path from the root down. Under a map, the list's attribute name is
     * appended. Under a list, the list's position is appended, and because equality is by
     * identity, indexOf finds exactly this list. A list with no parent has an empty path.
     */
    public IConfigPath
    getAttributeName()
    {
        IConfigPath attributeName = null;
        int         index;
        
        if ( m_parent != null )
        {
            if ( m_parent instanceof AttributeMapImpl )
            {
                attributeName = ((AttributeMapImpl)m_parent).getAttributeName();
                attributeName.append(m_attributeName);
            }
            else
            {
                attributeName = ((AttributeListImpl)m_parent).getAttributeName();
                index = ((AttributeListImpl)m_parent).indexOf(this);
                attributeName.append(String.valueOf(index));
            }
        }
        else
        {
            attributeName = new ConfigPathImpl();
        }
        
        return attributeName;
    }
}

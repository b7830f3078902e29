/*
 * Holds the named attributes of a configuration element as a HashMap whose values are scalars,
 * nested maps, nested lists, references to other elements, or RemovedAttribute markers, and layers
 * two fallbacks over it: a prototype map reached through the instance owner, and fixed or default
 * values from an attribute description. Reads go through get and getInternal, which look locally,
 * then in the prototype map, then in the description, and which may create an empty nested map or
 * list locally on the way. Writes go through put, which validates the value, may drop a value
 * equal to its default, records ownership of nested collections and references in the tracking
 * sets, and marks the owning element modified. On a prototype instance, removal stores a
 * RemovedAttribute marker that hides the prototype's value instead of deleting the key.
 * toAttributeSet and toXML serialize only the local entries, recursing into nested maps and lists.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mx.config.AttributeChangeFilter;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigChangeListener;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.math.BigDecimal;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AttributeMapImpl extends HashMap implements IAttributeMap
{
    /**
     * Marker stored as a value to record that an attribute was deleted on a prototype instance.
     * get and getFromInstanceOrTypeOnly turn it into null, getAttributeNames drops its key,
     * validateComplete treats it as missing, and setDSAttribute writes it as a deleted-attribute
     * hint.
     */
    public class RemovedAttribute
    {
        public String toString()
        {
            return "REMOVED_ATTRIBUTE";
        }
    }

    /**
     * Gives each map its own equality: equals compares this object by reference and hashCode uses
     * its hash, so two maps with the same entries are unequal, and a map's hash stays stable in
     * its parent's m_maps set while its entries change.
     */
    protected Object                m_identity          = new Object();
    /**
     * Element whose modified flag put and remove set; setOwner pushes it down to every owned
     * nested map, list and reference.
     */
    protected IConfigElement        m_owner             = null;
    /**
     * Element whose prototype getProtoMap consults and whose isPrototypeInstance decides whether
     * removals store markers; setOwner copies a non-null owner into it, and clone sets it while
     * leaving m_owner null.
     */
    protected IConfigElement        m_instanceOwner     = null;
    /**
     * Parent map or list and the name this map is stored under; getAttributeName walks these links
     * up to build this map's path.
     */
    protected Object                m_parent            = null;
    protected String                m_attributeName     = null;
    /**
     * Nested maps, lists and references this map currently owns, kept in step by setOwnership and
     * removeOwnership and walked by setOwner, getSubElements and validateComplete.
     */
    protected HashSet               m_lists             = new HashSet();
    protected HashSet               m_maps              = new HashSet();
    /**
     * Set on maps created to overlay a prototype map; removeOwnership leaves such maps owned and
     * parented.
     */
    protected boolean               m_override          = false;
    protected IdentityHashMap       m_refs              = new IdentityHashMap();
    /**
     * Schema of this map; null means an untyped map, where createAttributeMap and
     * createAttributeList return untyped collections and getFromType supplies nothing.
     */
    protected IAttributeDescription m_attrDescription   = null;

	// config server kept directly rather than looked up from the owning config element
	protected ConfigServer m_configServer = null;

    /**
     * Creates an empty untyped map bound to the given server.
     */
    protected AttributeMapImpl(ConfigServer configServer)
        throws ConfigServiceRuntimeException
    {
		m_configServer = configServer;
    }

    /**
     * Creates an empty typed map; the server is taken from the description, which is cast to
     * AttributeDescriptionImpl.
     */
    protected AttributeMapImpl(IAttributeDescription attrDescription)
        throws ConfigServiceRuntimeException
    {
        m_attrDescription = attrDescription;

		m_configServer = ((AttributeDescriptionImpl) attrDescription).m_configServer;
    }

    protected AttributeMapImpl(IAttributeSet attrSet, ConfigServer configServer)
        throws ConfigServiceRuntimeException
    {
        this(attrSet, null, configServer, true);
    }

    /**
     * Builds a map from a stored attribute set. m_owner is still null here, so none of the puts
     * marks an element modified.
     */
    protected AttributeMapImpl(IAttributeSet attrSet, IAttributeDescription attrDescription, ConfigServer configServer, boolean filterDefaults)
        throws ConfigServiceRuntimeException
    {
        m_attrDescription = attrDescription;

		m_configServer = configServer;

        HashMap attrs = attrSet.getAttributes();

        Iterator i = attrs.keySet().iterator();
        String key = null;

        while (i.hasNext())
        {
            key = (String)i.next();
            // Attributes the set reports as coming from a template are skipped, so only the set's
            // own values are stored locally.
            if ( !attrSet.getAttributeMetaData(key).isFromTemplate() )
                put(key, attrs.get(key), true, filterDefaults);
        }

        // Markers are put after the values and always with default filtering on, so a name present
        // in both ends up as a marker.
        String[] removedAttributes = attrSet.getDeletedAttributesInThisSubclassed();
        if(removedAttributes != null)
        {
            for(int j = 0; j < removedAttributes.length; ++j)
                put(removedAttributes[j], new RemovedAttribute(), true, true);
        }
    }

    /**
     * putAll walks the source's entrySet, which this class does not override, so the raw local
     * entries are copied. Each goes through put, so nested maps and lists are shared rather than
     * cloned and become parented to this map. The description is not copied, so the copy is
     * untyped.
     */
    protected AttributeMapImpl(AttributeMapImpl attrMap)
        throws ConfigServiceRuntimeException
    {
		m_configServer = attrMap.m_configServer;

        putAll(attrMap);
    }

    public void toAttributeSet(IAttributeSet set)
        throws ConfigAttributeException
    {
        toAttributeSet(set, false);
    }

    /**
     * Walks only the local keys and their raw values, so references and RemovedAttribute markers
     * are written as such while prototype and description values are left out. With overlay true,
     * nested maps merge into attribute sets already present under their key instead of replacing
     * them.
     */
    public void toAttributeSet(IAttributeSet set, boolean overlay)
        throws ConfigAttributeException
    {
        String key = null;
        Iterator it = super.keySet().iterator();

        try {
            while (it.hasNext()) {
                key = (String)it.next();
                Object value = _get(key);
                setDSAttribute(key, value, set, overlay);
            }
        }
        catch (ConfigAttributeException ex) {
            // Attribute exceptions from nested writes pass through unchanged, keeping the path of
            // the entry that failed; anything else is wrapped with the key being written.
            throw ex;
        }
        catch (Exception ex) {
            throw new ConfigAttributeException(
                getAttributeName().append(key),
                "am-to-attr-set-failed",
                ex);
        }
    }

    private void setDSAttribute(String key, Object value, IAttributeSet dsSet, boolean overlay)
        throws ConfigAttributeException
    {
        // A null stored value cannot be written, so it fails at once with this map's path plus the
        // key.
        if (value == null) {
            throw new ConfigAttributeException(
                getAttributeName().append(key),
                "am-set-ds-attr-is-null");
        }

        try {
            if (value instanceof IAttributeMap) {
                Object tmp = dsSet.getAttribute(key);
                // Only an existing nested attribute set in overlay mode is reused; in every other
                // case a fresh nested set is created under the key and filled without overlay.
                if (tmp != null && tmp instanceof IAttributeSet && overlay) {
                    ((AttributeMapImpl)value).toAttributeSet(
                        (IAttributeSet)tmp, true);
                }
                else {
                    ((AttributeMapImpl)value).toAttributeSet(
                        dsSet.createAttributeSet(key));
                }
            }
            else if (value instanceof IAttributeList) {
                ((AttributeListImpl)value).toDSAttributeList(
                    dsSet.createAttributeList(key));
            }
            else if (value instanceof String) {
                dsSet.setStringAttribute(key, (String)value);
            }
            else if (value instanceof Integer) {
                dsSet.setIntegerAttribute(key, (Integer)value);
            }
            else if (value instanceof Long) {
                dsSet.setLongAttribute(key, (Long)value);
            }
            else if (value instanceof BigDecimal) {
                // Rebuilds the decimal from its string form, giving the target a new BigDecimal
                // with the same value and scale.
                dsSet.setDecimalAttribute(key, new BigDecimal(value.toString()));
            }
            else if (value instanceof Date) {
                dsSet.setDateAttribute(key, (Date)value);
            }
            else if (value instanceof Boolean) {
                dsSet.setBooleanAttribute(key, (Boolean)value);
            }
            else if (value instanceof ConfigReference) {
                // A reference is stored by the name of the element it points to, not by the
                // element.
                dsSet.setReferenceAttribute(key,
                    new Reference(((ConfigReference)value).getElementName()));
            }
            else if (value instanceof byte[]) {
                dsSet.setBytesAttribute(key, (byte[])value);
            }
            else if (value instanceof RemovedAttribute)
            {
                // The marker becomes a deletion hint on the target set, so a merge can drop the
                // attribute inherited from the prototype.
                dsSet.mergeUtilHint_markAttributeDeleted(key);
            }
            else {
                // Any other value type is rejected, with its class name in the message arguments.
                throw new ConfigAttributeException(
                    getAttributeName().append(key),
                    "am-set-ds-attr-invalid-value",
                    new Object[] {value.getClass().getName()});
            }
        }
        catch (ConfigAttributeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new ConfigAttributeException(
                getAttributeName().append(key),
                "am-set-ds-attr-failed",
                ex);
        }
    }

    public Object clone()
        throws ConfigServiceRuntimeException
    {
		// Clones onto this map's own server.
		return clone(m_configServer);
	}

    /**
     * super.clone gives a shallow copy that shares the HashMap table and the tracking sets. The
     * copy is emptied and given its own sets, then refilled through put with clones of nested
     * maps and lists, so this map's nested values keep their ownership. The identity is fresh, so
     * the copy is never equal to the source.
     */
    protected Object clone(ConfigServer configServer)
        throws ConfigServiceRuntimeException
    {
        AttributeMapImpl copy = (AttributeMapImpl)super.clone();

        // Start the copy empty; entries are re-added through put below
        copy._clearMap();

        try
        {
            Iterator i;

			// The copy keeps the source's owner as its instance owner, so prototype lookups on the
			// copy find the same prototype, while its null m_owner means changes to the copy mark
			// no element modified until setOwner is called.
			copy.m_configServer = configServer;
            copy.m_identity     = new Object();
            copy.m_owner        = null;
            copy.m_instanceOwner= m_owner;
            copy.m_lists        = new HashSet();
            copy.m_maps         = new HashSet();
            copy.m_refs         = new IdentityHashMap();
            // The cached Values view is an inner-class object bound to the source map, so the copy
            // must rebuild its own on first use.
            copy.m_values       = null;

            // Reads this map's local keys and raw values, so markers and unresolved references are
            // copied as they are. Nested maps and lists are cloned, so the copy owns its own.
            for (i = _keySet().iterator(); i.hasNext(); )
            {
                final String iKey = (String)i.next();
                Object value = _get(iKey);

                copy.put(iKey, value instanceof AttributeMapImpl ? ((AttributeMapImpl)value).clone(configServer) :
                               value instanceof AttributeListImpl ? ((AttributeListImpl)value).clone(configServer) : value);
            }

            return copy;
        }
        catch (Exception e)
        {
            // Any failure while copying, including one from a nested clone or a rejected put, is
            // reported as one runtime exception with the cause linked.
            ConfigServiceRuntimeException we = new ConfigServiceRuntimeException(
                "Failed to clone");
            we.setLinkedException(e);
            throw we;
        }
    }

    /**
     * Checks that every required attribute is present, filling in what can be created. Owned
     * nested maps and lists are validated first. With an enumerated description each described
     * name is checked; with mx.config.unenumMap set, the entry count is checked against the single
     * entry description. Maps without a description are not checked.
     */
    public void validateComplete()
        throws ConfigAttributeException
    {
        if (m_attrDescription != null)
        {
            IAttributeDescription attrDesc = null;
            String attrName = null;
            Object tmp      = null;
            Iterator iterator = null;

            iterator = m_maps.iterator();
            while (iterator.hasNext()) {
                ((IAttributeMap)(iterator.next())).validateComplete();
            }

            iterator = m_lists.iterator();
            while (iterator.hasNext()) {
                ((IAttributeList)(iterator.next())).validateComplete();
            }

            if (m_attrDescription.getProperty(
                    "mx.config.unenumMap") == null) {

                for (iterator = m_attrDescription.
                        getAttributeDescriptionNames().iterator();
                     iterator.hasNext();)
                {
                    attrName  = (String)iterator.next();
                    attrDesc  = m_attrDescription.getAttributeDescription(attrName);
                    // Looks locally and then in the prototype map with raw reads, bypassing
                    // getFromType, so a value only implied by the description does not count as
                    // present.
                    Object attrValue = super.get(attrName);

                    if(attrValue == null && getProtoMap() != null)
                        attrValue = ((AttributeMapImpl)getProtoMap())._get(attrName);

                    if(attrValue == null || attrValue instanceof RemovedAttribute)
                    {
                        // Only names whose minOccurs is a Long greater than zero are required; a
                        // missing optional name is skipped.
                        if ((tmp = attrDesc.getProperty(
                                "mx.config.minOccurs")) != null &&
                             tmp instanceof Long && ((Long)tmp).longValue() > 0) {
                            if (attrDesc.getType() == IAttributeMap.class)
                            {
                                // A missing required map is created empty, stored with modify true
                                // so the owner is marked modified, then validated itself so its
                                // own required members are filled in.
                                IAttributeMap attrMap = createAttributeMap(attrName);
                                setAttribute(attrName, attrMap);

                                // Reads back the stored value because put stores what
                                // Util.validateAttributeValue returns, which may not be the object
                                // passed in.
                                attrMap = (IAttributeMap)_get(attrName);
                                attrMap.validateComplete();
                            }
                            else if (attrDesc.getType() == IAttributeList.class)
                            {
                                IAttributeList attrList = createAttributeList(attrName);
                                setAttribute(attrName, attrList);

                                attrList = (IAttributeList)_get(attrName);
                                attrList.validateComplete();
                            }
                            // if an attribute is required and its fixed in the meta data and hasn't been
                            // set in the DS, set its fixed value.
                            else if ((tmp = attrDesc.getProperty("mx.config.fixed")) != null)
                                setAttribute(attrName, tmp);
                            // a required attribute with a default value is accepted as is
                            else if ((tmp = attrDesc.getProperty("mx.config.default")) != null)
                                ;
                            else
                                throw new ConfigAttributeException(
                                    getAttributeName(),
                                    "am-validate-complete-req-attr-missing",
                                    new Object[] {attrName});
                        }

                    }

                } // for
            } else {

                // In an unenumerated map only the first entry description is used; its minOccurs
                // and maxOccurs bound the number of entries.
                iterator  = m_attrDescription.getAttributeDescriptionNames().
                    iterator();
                if (iterator.hasNext())
                {
                    attrName  = (String)iterator.next();
                    attrDesc  = m_attrDescription.getAttributeDescription(attrName);
                    if ((tmp = attrDesc.getProperty(
                            "mx.config.minOccurs")) != null &&
                        tmp instanceof Long) {
                        long min = ((Long)tmp).longValue();
                        // size counts visible names, prototype names included and marked names
                        // excluded. Example: minOccurs 2 with one local entry and no prototype
                        // gives size 1, which fails.
                        if (size() < min) {
                            throw new ConfigAttributeException(
                                getAttributeName(),
                                "am-validate-complete-min-entries",
                                new Object[] {new Integer(size()),new Long(min)});
                        }
                    }

                    if ((tmp = attrDesc.getProperty(
                            "mx.config.maxOccurs")) != null &&
                        tmp instanceof Long) {
                        long max = ((Long)tmp).longValue();
                        // A maxOccurs equal to LENGTH_UNBOUNDED disables the upper bound.
                        if (!(tmp.equals(IAttributeDescription.LENGTH_UNBOUNDED)) &&
                            size() > max) {
                            throw new ConfigAttributeException(
                                getAttributeName(),
                                "am-validate-complete-max-entries",
                                new Object[] {new Integer(size()),new Long(max)});
                        }
                    }
                }
                else {
                    // An unenumerated description with no entry description cannot define the
                    // entries, so validation fails.
                    throw new ConfigAttributeException(
                        getAttributeName(),
                        "am-validate-complete-invalid-config-type");
                }
            }
        }
    }

    public String toString()
    {
        return toString( 0, false );
    }

    /**
     * Renders one line per name, indented four spaces per level, with nested maps and lists
     * between braces one level deeper. Names come from getAllAttributeNames, so described names
     * appear when the description supplies a value, and names whose value resolves to null are
     * skipped.
     */
    public String toString( int indent, boolean isFromPrototype )
    {
        StringBuffer buffer = new StringBuffer();

        StringBuffer indentBuf = new StringBuffer();
        for (int i = 0; i < indent; i++)
        {
            indentBuf.append("    ");
        }
        String indentStr = indentBuf.toString();

        Iterator attrNames = getAllAttributeNames().iterator();
        while (attrNames.hasNext()) {
            String attrName = (String)attrNames.next();
            // getInternal returns raw values, so references and markers are printed as stored
            // rather than resolved, and it may create nested collections from the prototype or the
            // description as a side effect.
            Object attrValue = getInternal(attrName);
            if ( attrValue == null )
            {
                continue;
            }

            String attrSource = null;
            boolean attributeIsFromPrototype = false;
            // Once a nested collection comes from the prototype, everything below it is tagged :P
            // without asking for metadata.
            if ( isFromPrototype )
            {
                attrSource = ":P";
                attributeIsFromPrototype = true;
            }
            else
            {
                // Tags each value by origin: :B when stored locally, :P when taken from the
                // prototype, :T when supplied by the description. Example: a local Integer under
                // port prints as port  [Integer:B] = followed by Util.toString of the value.
                IAttributeMetaData metaData = getAttributeMetaData( attrName );

                if ( metaData.isFromConfigBean() )
                {
                    attrSource = ":B";
                }
                else if( metaData.isFromPrototype() )
                {
                    attrSource = ":P";
                    attributeIsFromPrototype = true;
                }
                else
                {
                    attrSource = ":T";
                }
            }

            String className = attrValue.getClass().getName();
            String typeName = className.substring( className.lastIndexOf( "." ) + 1 );

            if (attrValue instanceof IAttributeMap) {
                buffer.append(indentStr).append(attrName + "  [" + typeName + attrSource + "] =\n");
                buffer.append(indentStr).append("{\n");
                buffer.append(((AttributeMapImpl)attrValue).toString(indent + 1, attributeIsFromPrototype));
                buffer.append(indentStr).append("}\n");
            }
            else if (attrValue instanceof IAttributeList) {
                buffer.append(indentStr).append(attrName + "  [" + typeName + attrSource + "] =\n");
                buffer.append(indentStr).append("{\n");
                buffer.append(((AttributeListImpl)attrValue).toString(indent + 1, attributeIsFromPrototype));
                buffer.append(indentStr).append("}\n");
            }
            else {
                buffer.append(indentStr).append(attrName + "  [" + typeName + attrSource + "] = " + Util.toString(attrValue) + "\n");
            }
        }

        return buffer.toString();
    }

    public Object getAttribute(String attributeName)
    {
        return get(attributeName);
    }

    /**
     * Classifies where a name's value comes from by trying the local map, then the prototype map,
     * then the full lookup, which can only succeed through the description at that point. A local
     * RemovedAttribute counts as local. Returns null when nothing supplies a value.
     */
    public IAttributeMetaData getAttributeMetaData(String attributeName)
    {
        if ( _get( attributeName ) != null )
        {
            return AttributeMetaData.s_isFromConfigBean;
        }
        else if ( getProtoMap() != null && ((AttributeMapImpl)getProtoMap())._get( attributeName ) != null )
        {
            return AttributeMetaData.s_isFromPrototype;
        }
        else if ( get( attributeName ) != null )
        {
            return AttributeMetaData.s_isFromConfigType;
        }
        else
        {
            return null;
        }
    }

    public Object getAttribute(IConfigPath attributeName)
    {
        // An empty path yields null, a single name uses the full get lookup, and a longer path
        // resolves its first component through getFromInstanceOrTypeOnly and recurses into the
        // nested map or list; a scalar in the middle of the path yields null.
        switch (attributeName.size()) {
            case 0 : {
                return null;
            }
            case 1 : {
                return get(attributeName.getLastComponent());
            }
            default : {
                Object tmp = getFromInstanceOrTypeOnly(attributeName.getFirstComponent());
                if (tmp != null) {
                    if (tmp instanceof IAttributeMap) {
                        return ((AttributeMapImpl)tmp).getAttribute(attributeName.subPath(1));
                    }
                    else if (tmp instanceof IAttributeList) {
                        return ((AttributeListImpl)tmp).getAttribute(attributeName.subPath(1));
                    }
                }
                return null;
            }
        }
    }

    /**
     * For a multi-component path, a first component from the prototype or the description tags the
     * whole path with that origin as long as the full path resolves. Only a locally stored first
     * component passes the rest of the path to the nested map or list for its own answer. Example:
     * with a stored locally, a/b asks map a about b.
     */
    public IAttributeMetaData getAttributeMetaData(IConfigPath path)
    {
        switch (path.size()) {
            case 0 : {
                return null;
            }
            case 1 : {
                return getAttributeMetaData(path.getLastComponent());
            }
            default : {
                Object           tmp  = null;
                IAttributeMetaData metaData = getAttributeMetaData(path.getFirstComponent());
                if (metaData == null) {
                    return null;
                }
                else if( metaData.isFromPrototype() ) {
                    tmp = getAttribute( path );
                    if ( tmp == null ) {
                        return null;
                    }
                    else
                        return AttributeMetaData.s_isFromPrototype;
                }
                else if( metaData.isFromConfigType() ) {
                    tmp = getAttribute( path );
                    if ( tmp == null ) {
                        return null;
                    }
                    else
                        return AttributeMetaData.s_isFromConfigType;
                }
                else {
                    tmp = getAttribute(path.getFirstComponent());
                    if (tmp != null) {
                        if (tmp instanceof IAttributeMap) {
                            return ((AttributeMapImpl)tmp).getAttributeMetaData(path.subPath(1));
                        }
                        else if (tmp instanceof IAttributeList) {
                            return ((AttributeListImpl)tmp).getAttributeMetaData(path.subPath(1));
                        }
                    }
                }

                return null;
            }
        }
    }

    public void setAttribute(String attributeName, Object attributeValue)
            throws ConfigAttributeException
    {
        setAttribute(attributeName, attributeValue, true);
    }

    /**
     * modify false lets lazy creation store collections without marking the owner modified. put
     * always wraps its failures as a ConfigServiceRuntimeException linking a
     * ConfigAttributeException, which is unwrapped and rethrown here.
     */
    protected void setAttribute(String attributeName, Object attributeValue, boolean modify)
            throws ConfigAttributeException
    {
        try {
            put(attributeName, attributeValue, modify);
        }
        catch (ConfigServiceRuntimeException e) {
            throw(ConfigAttributeException)(e.getLinkedException());
        }
    }

    public void setAttribute(IConfigPath attributeName, Object attributeValue)
        throws ConfigAttributeException
    {
        try {
            switch (attributeName.size()) {
                case 0 : {
                    break;
                }
                case 1 : {
                    setAttribute(attributeName.getLastComponent(), attributeValue);
                    break;
                }
                default : {
                    // The first component may come from the prototype or the description;
                    // getFromInstanceOrTypeOnly then stores a local collection for it, so setting
                    // a/b where a exists only in the prototype first creates a local overlay map
                    // a.
                    Object tmp = getFromInstanceOrTypeOnly(attributeName.getFirstComponent());
                    if (tmp != null) {
                        if (tmp instanceof IAttributeMap) {
                            ((AttributeMapImpl)tmp).setAttribute(
                                attributeName.subPath(1), attributeValue);
                        }
                        else if (tmp instanceof IAttributeList) {
                            ((AttributeListImpl)tmp).setAttribute(
                                attributeName.subPath(1), attributeValue);
                        }
                        else {
                            // A path that runs through a scalar, or through a name with no value,
                            // fails with both the full path and the offending component.
                            throw new ConfigAttributeException(
                                getAttributeName().append(attributeName),
                                "am-set-attr-cp-path-cmpnt-not-collection",
                                new Object[] {getAttributeName().append(attributeName.getFirstComponent())});
                        }
                    }
                    else {
                        throw new ConfigAttributeException(
                            getAttributeName().append(attributeName),
                            "am-set-attr-cp-path-cmpnt-does-not-exist",
                            new Object[] {getAttributeName().append(attributeName.getFirstComponent())});
                    }
                }
            }
        }
        catch (ConfigAttributeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigAttributeException(
                getAttributeName().append(attributeName),
                "am-set-attr-cp-failed",
                new Object[] {getAttributeName().append(attributeName.getFirstComponent())},
                e);
        }
    }

    public Object removeAttribute(String attributeName)
            throws ConfigAttributeException
    {
        try {
            // On a prototype instance this stores a RemovedAttribute marker instead of deleting,
            // so the prototype's value stays hidden; a stored reference is returned as the element
            // it points to.
            return remove(attributeName);
        }
        catch (ConfigServiceRuntimeException e) {
            throw(ConfigAttributeException)(e.getLinkedException());
        }
    }

    public Object removeAttribute(IConfigPath attributeName)
        throws ConfigAttributeException
    {
        try {
            switch (attributeName.size()) {
                case 0 : {
                    return null;
                }
                case 1 : {
                    return removeAttribute(attributeName.getLastComponent());
                }
                default : {
                    // Intermediate components use the full get lookup; a missing or scalar
                    // component makes the call return null without removing anything.
                    Object tmp = getAttribute(attributeName.getFirstComponent());
                    if (tmp != null) {
                        if (tmp instanceof IAttributeMap) {
                            return((AttributeMapImpl)tmp).removeAttribute(attributeName.subPath(1));
                        }
                        else if (tmp instanceof IAttributeList) {
                            return((AttributeListImpl)tmp).removeAttribute(attributeName.subPath(1));
                        }
                    }
                }
            }
        }
        catch (ConfigAttributeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigAttributeException(
                getAttributeName().append(attributeName),
                "am-remove-attr-cp-failed",
                new Object[] {getAttributeName().append(attributeName.getFirstComponent())},
                e);
        }

        return null;
    }

    /**
     * Copies each requested name's resolved value into a new untyped map on the same server. The
     * values go through the new map's put, so nested maps and lists become parented to the new
     * map.
     */
    public IAttributeMap getAttributes(Set attributeNames)
    {
        IAttributeMap map = new AttributeMapImpl( m_configServer );
        Iterator      names = attributeNames.iterator();
        String        name  = null;

        while (names.hasNext()) {
            name = (String)names.next();
            map.put(name, get(name));
        }

        return map;
    }

    public void setAttributes(IAttributeMap attributes)
            throws ConfigAttributeException
    {
        try {
            // Each entry goes through put, so values are validated, ownership is taken and the
            // owner is marked modified per entry.
            putAll(attributes);
        }
        catch (ConfigServiceRuntimeException e) {
            throw(ConfigAttributeException)(e.getLinkedException());
        }
    }

    public IAttributeMap removeAttributes(Set attributeNames)
            throws ConfigAttributeException
    {
        try {
            IAttributeMap map = new AttributeMapImpl( m_configServer );
            Iterator      names = attributeNames.iterator();
            String        name  = null;
            Object        attribute;

            // Each name is removed in turn, with markers stored on prototype instances, and what
            // remove returned is put into the returned untyped map.
            while (names.hasNext()) {
                name      = (String)names.next();
                attribute = remove(name);
                map.put(name, attribute);
            }

            return map;
        }
        catch (ConfigServiceRuntimeException e) {
            throw(ConfigAttributeException)(e.getLinkedException());
        }
    }

    /**
     * Merges prototype names with local names and then drops every name marked removed. The
     * prototype's keySet is its own getAttributeNames, so its markers apply too. Example:
     * prototype names a and b, local b marked removed and local c set give a and c.
     */
    public Set getAttributeNames()
    {
        HashSet names = new HashSet();

        if(getProtoMap() != null)
            names.addAll(getProtoMap().keySet());
        Iterator it = super.keySet().iterator();
        while(it.hasNext())
        {
            Object key = it.next();
            if(_get(key) instanceof RemovedAttribute)
                names.remove(key);
            else
                names.add(key);
        }

        return new NamesSet(names);
    }

    /**
     * Unlike getAttributeNames, marked names are kept and names from the description are added, so
     * callers must still check each value.
     */
    public Set getAllAttributeNames()
    {
        Set names = new HashSet();

        if(getProtoMap() != null)
            names.addAll(getProtoMap().keySet());
        Iterator it = super.keySet().iterator();
        while(it.hasNext())
        {
            Object key = it.next();
            names.add(key);
        }
        if(m_attrDescription != null)
            names.addAll(m_attrDescription.getAttributeDescriptionNames());

        return new NamesSet(names);
    }

    /**
     * Snapshot of names whose removal and clearing also act on the map; adding a name only changes
     * the snapshot. clear empties the whole map, not only the names in this set.
     */
    private class NamesSet extends HashSet
    {
        public NamesSet(Set names)
        {
            super(names);
        }

        public Iterator iterator()
        {
            return new NamesIterator(this, super.iterator());
        }

        public boolean remove(Object o)
        {
            AttributeMapImpl.this.remove(o);
            return super.remove(o);
        }

        public void clear()
        {
            AttributeMapImpl.this.clear();
            super.clear();
        }
    }

    private class NamesIterator implements Iterator
    {
        private NamesSet m_names    = null;
        private Iterator m_iterator = null;
        private Object   m_current  = null;

        NamesIterator(NamesSet names, Iterator iter)
        {
            m_names    = names;
            m_iterator = iter;
        }

        public boolean hasNext()
        {
            return m_iterator.hasNext();
        }

        public Object next()
        {
            return m_current = m_iterator.next();
        }

        /**
         * The backing iterator must remove first: removing through the set first would change the
         * set's count and make the iterator's own removal throw ConcurrentModificationException.
         * The second call then removes the name from the map.
         */
        public void remove()
        {
            if(m_current == null)
                throw new IllegalStateException();

            m_iterator.remove();
            m_names.remove(m_current);

            m_current = null;
        }
    }

    public IAttributeDescription getAttributeDescription()
    {
        return m_attrDescription;
    }

    /**
     * Returns a new, unstored map, so the caller must put it. With mx.config.unenumMap set, the
     * single entry description is used whatever the name; otherwise the name must be given and
     * described as a map. A typed map takes its server from its description.
     */
    public IAttributeMap createAttributeMap(String name)
            throws ConfigAttributeException
    {
        try {
            if (m_attrDescription != null) {

                IAttributeDescription attrDesc = null;
                if (m_attrDescription.getProperty(
                        "mx.config.unenumMap") != null) {
                    Iterator iterator  = m_attrDescription.
                        getAttributeDescriptionNames().iterator();
                    if (iterator.hasNext()) {
                        String attrName = (String)iterator.next();
                        attrDesc  = m_attrDescription.
                            getAttributeDescription(attrName);
                    }
                    else {
                        throw new ConfigAttributeException(
                            getAttributeName(), 
                            "am-create-am-not-defined",
                            new Object[] {name});
                    }
                }
                else {
                    if (name == null) {
                        throw new ConfigAttributeException(
                            getAttributeName(), "am-create-am-is-null", 
                            new Object[] {name});
                    }
                    attrDesc = m_attrDescription.getAttributeDescription(name);
                }
                if (attrDesc == null) {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "am-create-am-not-defined",
                        new Object[] {name});
                }
                if (attrDesc.getType() == IAttributeMap.class) {
                    return new AttributeMapImpl(attrDesc);
                }
                else {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "am-create-am-not-map",
                        new Object[] {name});
                }
            }
            else {

					return new AttributeMapImpl( m_configServer );
            }
        }
        catch (ConfigAttributeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigAttributeException(
                getAttributeName(),
                "am-create-am-failed",
                new Object[] {name},
                e);
        }
    }

    /**
     * Creates a list and fills it from the given list. The owner's state is recorded before
     * filling, with -1 for no owner, and written back afterwards only when modify is true and an
     * owner exists.
     */
    private IAttributeList createAttributeList(String name,
        IAttributeList list, boolean modify) throws ConfigAttributeException
    {
        IAttributeList newList = createAttributeList(name);

        short oldState = (m_owner != null) ? 
            ((ConfigElementImpl)m_owner).getState() : (short)-1;

        newList.addAttributes(list);

        if (modify && oldState > -1) {
            ((ConfigElementImpl)m_owner).setState(oldState);
        }

        return newList;
    }

    /**
     * Returns a new, unstored list. With a description the name must be given and described as a
     * list; mx.config.unenumMap is not consulted here.
     */
    public IAttributeList createAttributeList(String name)
        throws ConfigAttributeException
    {
        try {
            if (m_attrDescription != null) {

                if (name == null) {
                    throw new ConfigAttributeException(
                            getAttributeName(), 
                            "am-create-al-is-null",
                            new Object[] {name});
                }
                IAttributeDescription attrDesc = m_attrDescription.
                    getAttributeDescription(name);
                if (attrDesc == null) {
                    throw new ConfigAttributeException(
                        getAttributeName(), 
                        "am-create-al-not-defined",
                        new Object[] {name});
                }
                if (attrDesc.getType() == IAttributeList.class) {
                    return new AttributeListImpl(attrDesc);
                }
                else {
                    throw new ConfigAttributeException(
                        getAttributeName(),
                        "am-create-al-not-list",
                        new Object[] {name});
                }
            }
            else {
					return new AttributeListImpl( m_configServer );
            }
        }
        catch (ConfigAttributeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigAttributeException(
                getAttributeName(),
                "am-create-al-failed",
                new Object[] {name},
                e);
        }
    }

    /**
     * Raw local read: no prototype or description fallback and no resolution, so it may return a
     * ConfigReference or a RemovedAttribute marker.
     */
    public Object _get(Object key)
    {
        return super.get(key);
    }

    /**
     * Walks a path through local values only; any missing or scalar component yields null.
     */
    public Object _get(IConfigPath attributeName)
    {
        switch (attributeName.size()) {
            case 0 : {
                return null;
            }
            case 1 : {
                return _get(attributeName.getLastComponent());
            }
            default : {
                Object tmp = _get(attributeName.getFirstComponent());
                if (tmp != null) {
                    if (tmp instanceof IAttributeMap) {
                        return ((AttributeMapImpl)tmp)._get(attributeName.subPath(1));
                    }
                    else if (tmp instanceof IAttributeList) {
                        return ((AttributeListImpl)tmp)._get(attributeName.subPath(1));
                    }
                }
                return null;
            }
        }
    }

    /**
     * Full lookup with resolution: a reference becomes the element it names, or an identity-only
     * bean when access is denied, or null on any other lookup failure. A marker becomes null.
     */
    public Object get(Object key)
    {
        try {

            Object	tmp = getInternal(key);

            if (tmp instanceof ConfigReference) {
                try {
                    tmp = ((ConfigReference)tmp).getConfigElement();
                } catch (ConfigServiceException e) {
                    if( e.getLinkedException() instanceof ManagementPermissionDeniedException )
                    {
                        tmp = IdentityOnlyConfigBeanImpl.createIdentityOnlyConfigBean(m_configServer, (ConfigReference)tmp);
                    }
                    else
                        tmp = null;
                }
            }
            else if (tmp instanceof RemovedAttribute){
            	tmp = null;
            }
            return tmp;
        }
        catch (Exception e) {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append((String)key),
                    "am-get-failed",
                    e));
        }
    }

    /**
     * Falls back from the local map to the prototype and then to the description. A local marker
     * is non-null, so it stops the chain and the prototype's value stays hidden; get then turns it
     * into null.
     */
    public Object getInternal(Object key)
    {
        try
        {
            Object	tmp = super.get(key);

            if (tmp == null) {

                tmp = getFromPrototype(key);

                if (tmp == null) {

                    tmp = getFromType(key);
                }
            }
            return tmp;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append((String)key),
                    "am-get-failed",
                    e));
        }
    }

    /**
     * Used when walking paths: looks locally, then in the description, and only then in the
     * prototype, accepting only maps and lists from the prototype, so a scalar that exists only in
     * the prototype gives null. Unlike get, a failed reference lookup always gives null.
     */
    protected Object getFromInstanceOrTypeOnly(Object key)
    {
        Object tmp = super.get(key);
        if (tmp == null) {
            tmp = getFromType(key);
        }

        if( tmp == null )
        {
            // only maps and lists are taken from the prototype
            tmp = getFromPrototype(key);
            if (tmp instanceof IAttributeMap) {
            }
            else if (tmp instanceof IAttributeList) {
            }
            else {
                tmp = null;
            }
        }
        if (tmp instanceof ConfigReference) {
            try {
                tmp = ((ConfigReference)tmp).getConfigElement();
            } catch (ConfigServiceException e) {
                tmp = null;
            }
        } else if ( tmp instanceof RemovedAttribute ) {
            tmp = null;
        }

        return tmp;
    }

    /**
     * Returns the prototype's raw value for the key. A prototype map is not returned itself: an
     * empty local overlay map is stored in its place, and since its own getProtoMap looks up the
     * same path in the prototype, reads through it still reach the prototype's entries. A
     * prototype list is copied into a new local list.
     */
    protected Object getFromPrototype(Object key)
    {
       try {
            Object tmp  = null;

           if(getProtoMap() != null)
            tmp = ((AttributeMapImpl)getProtoMap())._get(key);

            if (tmp instanceof IAttributeMap) {

                try {
                    IAttributeMap map = createAttributeMap((String)key);
                    ((AttributeMapImpl)map).m_override = true;
                    // Stored with modify false, so reading an attribute does not mark the owner
                    // modified.
                    setAttribute((String)key, map, false);
                    map = (IAttributeMap)_get((String)key);
                    ((AttributeMapImpl)map).m_instanceOwner = m_instanceOwner;
                    return map;
                } catch (ConfigServiceException e) {
                        new ConfigServiceRuntimeException(
                        new ConfigAttributeException(
                            getAttributeName().append((String)key),
                            "am-get-failed",
                            e));
                }
            }
            else if (tmp instanceof IAttributeList) {

                try {
                    IAttributeList list =
                        createAttributeList((String)key,
                            (IAttributeList)tmp, false);
                    setAttribute((String)key, list, false);
                    list = (IAttributeList)_get((String)key);
                    return list;
                } catch (ConfigServiceException e) {
                        new ConfigServiceRuntimeException(
                        new ConfigAttributeException(
                            getAttributeName().append((String)key),
                            "am-get-failed",
                            e));
                }
            }
            return tmp;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append((String)key),
                    "am-get-failed",
                    e));
        }
    }

    /**
     * Supplies a value only from an enumerated description. A name whose minOccurs is a Long below
     * 1 gives null even if it has a default, so optional nested collections are never created
     * here. A required map or list is created empty and stored without marking the owner modified;
     * for other types the fixed value wins over the default.
     */
    protected Object getFromType(Object key)
    {
        try
        {
            Object tmp = null;

            if (key instanceof String &&
                m_attrDescription != null &&
                m_attrDescription.getProperty(
                    "mx.config.unenumMap") == null) {

                    IAttributeDescription attrDesc = m_attrDescription.getAttributeDescription((String)key);
                    if (attrDesc != null)
                    {
                        if ((tmp = attrDesc.getProperty(
                                "mx.config.minOccurs")) != null &&
                            tmp instanceof Long && ((Long)tmp).longValue() < 1) {
                            return null;
                        }

                        if (attrDesc.getType() == IAttributeMap.class) {
                            try {
                                IAttributeMap map = createAttributeMap((String)key);
                                setAttribute((String)key, map, false);
                                map = (IAttributeMap)_get((String)key);
                                return map;
                            } catch (ConfigServiceException e) {
                                    new ConfigServiceRuntimeException(
                                    new ConfigAttributeException(
                                        getAttributeName().append((String)key),
                                        "am-get-failed",
                                        e));
                            }
                        }
                        else if (attrDesc.getType() == IAttributeList.class) {

                            try {
                                IAttributeList list = createAttributeList((String)key);
                                setAttribute((String)key, list, false);
                                list = (IAttributeList)_get((String)key);
                                return list;
                            } catch (ConfigServiceException e) {
                                    new ConfigServiceRuntimeException(
                                    new ConfigAttributeException(
                                        getAttributeName().append((String)key),
                                        "am-get-failed",
                                        e));
                            }
                        }

                        // a fixed value takes precedence, otherwise the default value is returned
                        if ((tmp = attrDesc.getProperty("mx.config.fixed")) != null)
                            return tmp;
                        else if ((tmp = attrDesc.getProperty("mx.config.default")) != null)
                            ;
                    }
            }
            return tmp;
        }
        catch (Exception e)
        {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append((String)key),
                    "am-get-failed",
                    e));
        }
    }

    public void clear()
    {
		// On a prototype instance each local key is replaced by a marker and existing markers are
		// left alone, then markers are added for prototype names not stored locally, so
		// getAttributeNames comes back empty. Elsewhere every key is deleted.
		boolean isInstance = m_instanceOwner == null ? false : m_instanceOwner.isPrototypeInstance();
        Object[] objs = super.keySet().toArray();
        for (int i = 0; i < objs.length; i++) {
            if( !isInstance || !(_get(objs[i]) instanceof RemovedAttribute) )
                remove(objs[i], isInstance);
        }
        if (isInstance && getProtoMap() != null) {
            Object[] protoKeys = getProtoMap().keySet().toArray();
            for (int i = 0; i < protoKeys.length; i++) {
                if (!super.containsKey(protoKeys[i]))
                    remove(protoKeys[i], true);
            }
        }
    }

    /**
     * Deletes every local key without storing markers, even on a prototype instance, while still
     * releasing ownership and marking the owner modified per key.
     */
    public void _clear()
    {
        Object[] objs = super.keySet().toArray();
        for (int i = 0; i < objs.length; i++) {
            remove(objs[i], false);
        }
    }

    /**
     * Plain HashMap clear with no ownership release, so values still owned by another map are left
     * untouched.
     */
    private void _clearMap()
    {
        super.clear();
    }

    /**
     * Compares against the values the map exposes: get for every visible name, so prototype values
     * count and references are compared as resolved elements. Nested maps match only themselves,
     * since equals uses identity.
     */
    public boolean containsValue(Object value)
    {
        Iterator values = values().iterator();

        if(value == null)
        {
            while(values.hasNext())
                if(values.next() == null)
                    return true;
        }
        else
        {
            while(values.hasNext())
            {
                Object obj = values.next();
                if(obj != null && obj.equals(value))
                    return true;
            }
        }

        return false;
    }

    public Object put(Object key, Object value)
            throws ConfigServiceRuntimeException
    {
        return put(key, value, true);
    }

    protected Object put(Object key, Object value, boolean modify)
            throws ConfigServiceRuntimeException
    {
		// On a prototype instance defaults are not filtered, so a value equal to its default is
		// still stored and overrides the prototype's value.
		boolean isInstance = (m_instanceOwner != null) ? m_instanceOwner.isPrototypeInstance() : false;
        return put(key, value, modify, !isInstance);
    }

    private Object put(Object key, Object value, boolean modify, boolean filterDefaults)
            throws ConfigServiceRuntimeException
    {
        try {

            Util.validateAttributeName(key);
            value = Util.validateAttributeValue(
                getAttributeName().append((String)key),
                value, m_configServer, m_attrDescription, filterDefaults);

            // When filtering is on here and in the server, a value equal to its default is not
            // stored: the key is removed instead, and the validated value, not the previous one,
            // is returned.
            if( filterDefaults && m_configServer.m_filterDefaults && Util.isDefaultValue((String)key, value, m_attrDescription) ) {
                removeAttribute((String)key);
                return value;
            } else {
                // Ownership is taken before the value is stored, so a failing setOwnership leaves
                // the map unchanged.
                setOwnership((String)key, value);
                Object obj = super.put(key, value);
                // Runs after super.put so the replaced value is released. Re-putting the same
                // collection under its key keeps the ownership just set.
                if (obj != value)
                    removeOwnership(obj);
                // modify false is used when collections are created during reads, so lookups do
                // not mark the owner modified.
                if (m_owner != null && modify) {
                    ((ConfigElementImpl)m_owner).setModified();
                }
                return obj;
            }
        }
        catch (ConfigAttributeException e) {
            throw new ConfigServiceRuntimeException(e);
        }
        catch (Exception e) {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append((String)key),
                    "am-put-failed",
                    e));
        }
    }

    public void putAll(Map mappings)
            throws ConfigServiceRuntimeException
    {
        // Every entry goes through put; from another map of this class the entries are its raw
        // local ones, markers and references included.
        Iterator entries = mappings.entrySet().iterator();
        Map.Entry entry;

        while(entries.hasNext())
        {
            entry = (Map.Entry)entries.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    public Object remove(Object key)
            throws ConfigServiceRuntimeException
    {
        return remove( key, true );
    }

    /**
     * Stores a marker on a prototype instance when populateRemovedAttributes is true, otherwise
     * deletes the key. In both cases the previous value loses its ownership, a reference is
     * returned as its element, and the owner is marked modified even when nothing was stored.
     */
    protected Object remove(Object key, boolean populateRemovedAttributes)
            throws ConfigServiceRuntimeException
    {
        try {
            Object obj = null;

			// the caller decides whether a RemovedAttribute marker is stored for prototype instances
            if( m_instanceOwner != null &&
                m_instanceOwner.isPrototypeInstance() &&
                populateRemovedAttributes
              )
            {
                obj = super.put(key, new RemovedAttribute());
            }
            else
            {
                obj = super.remove(key);
            }
            removeOwnership(obj);

            if (obj instanceof ConfigReference) {
                obj = ((ConfigReference)obj).getConfigElement();
            }

            if (m_owner != null) {
                ((ConfigElementImpl)m_owner).setModified();
            }

            return obj;
        }
        catch (Exception e) {
            throw new ConfigServiceRuntimeException(
                new ConfigAttributeException(
                    getAttributeName().append((String)key),
                    "am-remove-failed",
                    e));
        }
    }

    /**
     * Equal only to a map of exactly the same class that shares the identity object, so a clone or
     * a map with the same entries is unequal.
     */
    public boolean equals(Object obj)
    {
        if (obj != null && obj.getClass().equals(getClass())) {
            return m_identity == ((AttributeMapImpl)obj).m_identity;
        }
        else {
            return false;
        }
    }

    public int hashCode()
    {
        return m_identity.hashCode();
    }

    /**
     * Returns the visible names, so size and iteration include prototype names and exclude marked
     * ones. Example: prototype names a and b with only c stored locally give size 3 and _size 1.
     */
    public Set keySet()
    {
        return getAttributeNames();
    }

    protected Set _keySet()
    {
        return super.keySet();
    }

    public int size()
    {
        return keySet().size();
    }

    public int _size()
    {
        return super.size();
    }

    /**
     * Values view cached on first use; clone clears it in the copy.
     */
    Values m_values = null;

    public Collection values()
    {
        Collection vs = m_values;
        return vs != null ? vs : (m_values = new Values());
    }

    private class Values extends AbstractCollection
    {
        public Iterator iterator()
        {
            return new ValueIterator();
        }

        public int size()
        {
            return AttributeMapImpl.this.size();
        }

        public boolean contains(Object o)
        {
            return AttributeMapImpl.this.containsValue(o);
        }

        public void clear()
        {
            AttributeMapImpl.this.clear();
        }
    }

    /**
     * Iterates a snapshot of visible names; remove acts on the map, storing a marker on prototype
     * instances, and is allowed once per next.
     */
    private abstract class MapIterator implements Iterator
    {
        Iterator m_names   = null;
        Object   m_current = null;
        Object   m_key     = null;

        MapIterator()
        {
            m_names = AttributeMapImpl.this.keySet().iterator();
        }

        public boolean hasNext()
        {
            return m_names.hasNext();
        }

        public void remove()
        {
            if(m_current == null)
                throw new IllegalStateException();

            AttributeMapImpl.this.remove(m_key);

            m_current = null;
        }
    }

    private class ValueIterator extends MapIterator
    {
        public Object next()
        {
            m_key = m_names.next();
            // Uses get, so references come back resolved, markers never appear, and nested
            // collections from the prototype or the description may be created locally.
            return m_current = AttributeMapImpl.this.get(m_key);
        }
    }

    public Object getParent()
    {
        return m_parent;
    }

    /**
     * Only a map, a list or null is accepted. Passing this map itself clears the parent link but
     * keeps the stored attribute name.
     */
    protected void setParent(String attributeName, Object parent)
            throws ConfigAttributeException
    {
        if (parent != null &&
            !(parent instanceof AttributeMapImpl) &&
            !(parent instanceof AttributeListImpl)) {
            throw new ConfigAttributeException(
                getAttributeName().append(attributeName),
                "am-set-parent-failed");
        }

        if (parent == this) {
            m_parent = null;
        }
        else {
            m_parent        = parent;
            m_attributeName = attributeName;
        }
    }

    /**
     * Looks up, in the instance owner's prototype, the attribute at this map's path minus its
     * first component. Example: a path with components p, q and r asks the prototype for q/r. A
     * map with an empty path gets no prototype map, and lookup failures are printed and give null.
     */
    protected IAttributeMap getProtoMap() {

        IAttributeMap map = null;
        if(m_instanceOwner != null) {
            IConfigPrototype prototype = m_instanceOwner.getPrototype();
            if (prototype != null) {
                try {
                    if (getAttributeName().size() != 0)
                        map = (IAttributeMap)prototype.
                            getAttribute(getAttributeName().subPath(1));
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    public IConfigElement getOwner()
    {
        return m_owner;
    }

    public IConfigElement getInstanceOwner()
    {
        return m_instanceOwner;
    }

    /**
     * Collects the elements reachable through local references, recursing into each element and
     * into owned maps and lists. The contains check keeps an element from being visited twice,
     * which also stops cycles.
     */
    protected void getSubElements(Set subElements)
        throws ConfigServiceException {
        Iterator refs = m_refs.keySet().iterator();

        while (refs.hasNext()) {
            ConfigReference ref = (ConfigReference)refs.next();
            IConfigElement element = ref.getLocalConfigElement();
            if (element != null && !subElements.contains(element)) {
                subElements.add(element);
                ((ConfigElementImpl)element).getSubElements(subElements);
            }
        }

        Iterator maps = m_maps.iterator();
        while (maps.hasNext()) {
            ((AttributeMapImpl)maps.next()).getSubElements(subElements);
        }

        Iterator lists = m_lists.iterator();
        while (lists.hasNext()) {
            ((AttributeListImpl)lists.next()).getSubElements(subElements);
        }
    }

    protected void setOwner(IConfigElement configElement)
        throws ConfigServiceException
    {
        if (m_owner != null && configElement != null) {
            new ConfigServiceException(
                "am-set-owner-already-owned",
                new Object[] {configElement.getName(), m_owner.getName()});
        }

        // The owner is pushed down to every owned map, list and reference before it is stored
        // here; a non-null owner also becomes the instance owner, while null leaves the instance
        // owner as it was.
        Iterator maps  = m_maps.iterator();
        while(maps.hasNext()) {
            ((AttributeMapImpl)maps.next()).setOwner(configElement);
        }

        Iterator lists = m_lists.iterator();
        while(lists.hasNext()) {
            ((AttributeListImpl)lists.next()).setOwner(configElement);
        }

        Iterator refs  = m_refs.keySet().iterator();
        while(refs.hasNext()) {
            ((ConfigReference)refs.next()).setOwner(configElement);
        }

        m_owner = configElement;

        if( m_owner != null && m_owner != m_instanceOwner )
            m_instanceOwner = m_owner;
    }

    /**
     * Maps and lists become owned by this map's owner and parented to this map under the given
     * name, which is what getAttributeName uses to build their paths.
     */
    private void setOwnership(String attributeName, Object obj)
            throws ConfigServiceException
    {
        if (obj instanceof AttributeMapImpl) {
            ((AttributeMapImpl)obj).setOwner(m_owner);
            ((AttributeMapImpl)obj).setParent(attributeName, this);
            m_maps.add(obj);
        }
        else if (obj instanceof AttributeListImpl) {
            ((AttributeListImpl)obj).setOwner(m_owner);
            ((AttributeListImpl)obj).setParent(attributeName, this);
            m_lists.add(obj);
        }
        else if (obj instanceof ConfigReference) {
            ((ConfigReference)obj).setOwner(m_owner);
            m_refs.put(obj, obj);
        }
    }

    private void removeOwnership(Object obj)
            throws ConfigServiceException
    {
        if (obj instanceof AttributeMapImpl) {
            // An overlay map created from the prototype keeps its owner, parent and place in
            // m_maps.
            if( ((AttributeMapImpl)obj).m_override == true ) {
                return;
            }
            ((AttributeMapImpl)obj).setOwner(null);
            ((AttributeMapImpl)obj).setParent(null, null);
            m_maps.remove(obj);
        }
        else if (obj instanceof AttributeListImpl) {
            ((AttributeListImpl)obj).setOwner(null);
            ((AttributeListImpl)obj).setParent(null, null);
            m_lists.remove(obj);
        }
        else if (obj instanceof ConfigReference) {
            ((ConfigReference)obj).setOwner(null);
            m_refs.remove(obj);
        }
    }

    /**
     * Writes local keys only, skipping the two system keys. Values go through get, so references
     * resolve and markers become null. Without a description each key becomes its own tag.
     */
    public String toXML()
    {
        StringBuffer buffer = new StringBuffer();

        Iterator iter = super.keySet().iterator();
        String key;
        String content;

        while (iter.hasNext()){
            key = (String)iter.next();

            // Skip _MF_SYSTEM_ATTRIBUTES
            if (key.equals("_MF_SYSTEM_ATTRIBUTES")) {
                continue;
            }

            // Skip TOOL_ANNOTATION
            if (key.equals("TOOL_ANNOTATION")) {
                continue;
            }

            content = elementToString(key, get(key));
            if(content != null)
                buffer.append(content);
        }

        return buffer.toString();
    }

    /**
     * Chooses the tag: the name itself when there is no description or the name is described;
     * otherwise, when the description holds exactly one entry, the entry's name with the key in a
     * name attribute. A config bean is written as its name in URL form, nested collections
     * recursively on a new line, and scalars only when they differ from their default. Empty
     * content gives null, so the element is omitted; for example a described port gives <port>,
     * the text, then </port> and a line break.
     */
    private String elementToString(String name, Object value) {

        Set descSet = (m_attrDescription != null) ?
            m_attrDescription.getAttributeDescriptionNames() : new HashSet();

        String innerName = name;
        String header = null;
        String content = null;
        String footer = null;
        if (m_attrDescription == null || descSet.contains(name)) {
            header = "<"+name+">";
        } else if (descSet.size() == 1) {

            String [] names = (String [])descSet.toArray( 
                new String[descSet.size()] );
            innerName = names[0];
            header = "<"+innerName+" name=\"" +name+"\">";
        }

        boolean crContent = false;
        if( value instanceof ConfigBeanImpl ) {

            content = Util.name2Url(((ConfigBeanImpl)value).getName());
        } else if (value instanceof AttributeMapImpl ) {

            content = ((AttributeMapImpl)value).toXML();
            crContent = true;
        } else if(value instanceof AttributeListImpl) {

            content = ((AttributeListImpl)value).toXML();
            crContent = true;
        } else {

            if(!Util.isDefaultValue(name, value, m_attrDescription))
                content = Util.toString(value);
        }

        footer = "</"+innerName+">\r\n";
        
        String ret = null;
        if(content != null && content.length() > 0) {

            if (crContent) {
                ret = header + "\r\n"+ content + footer;
            } else {
                ret = header + content + footer;
            }
        }
        return ret;
    }

    /**
     * Built by asking the parent for its path and appending this map's name, or under a list its
     * index in that list; a map without a parent gets an empty path. Example: a map stored under b
     * inside a map stored under a inside a root map has the path a/b.
     */
    public IConfigPath getAttributeName()
    {
        IConfigPath attributeName = null;

        if (m_parent != null) {
            if (m_parent instanceof AttributeMapImpl) {
                attributeName = ((AttributeMapImpl)m_parent).getAttributeName();
                attributeName.append(new String[] {m_attributeName});
            }
            else {
                attributeName = ((AttributeListImpl)m_parent).getAttributeName();
                int index     = ((AttributeListImpl)m_parent).indexOf(this);
                attributeName.append(String.valueOf(index));
            }
        }
        else {
            attributeName = new ConfigPathImpl();
        }

        return attributeName;
    }

    /**
     * Needs an owner with a name. The filter enables this map's path without its first component
     * followed by the given relative path, and the listener is registered with the owner's config
     * server under the owner's name.
     */
    public void addConfigChangeListener(IConfigPath attributeName,
            IConfigChangeListener listener, Object handback)
            throws ConfigServiceException
    {
        if (m_owner != null) {
            if (m_owner.getName() == null) {
                throw new ConfigServiceException("am-add-listener-name-null");
            }

            AttributeChangeFilter filter = new AttributeChangeFilter();
            filter.enableAttribute(getAttributeName().subPath(1).append(attributeName));

            m_owner.getConfigServer().addConfigChangeListener(
                m_owner.getName(), listener, filter, handback);
        }
        else {
            throw new ConfigServiceException("am-add-listener-not-owned");
        }
    }

    /**
     * Builds the same filter as addConfigChangeListener and removes the listener from the owner's
     * config server.
     */
    public void removeConfigChangeListener(IConfigPath attributeName,
            IConfigChangeListener listener, Object handback)
            throws ConfigServiceException {
        if (m_owner != null) {
            if (m_owner.getName() == null) {
                throw new ConfigServiceException("am-remove-listener-name-null");
            }

            AttributeChangeFilter filter = new AttributeChangeFilter();
            filter.enableAttribute(getAttributeName().subPath(1).append(attributeName));

            m_owner.getConfigServer().
                removeConfigChangeListener(
                    m_owner.getName(), listener, filter, handback);
        }
        else {
            throw new ConfigServiceException("am-remove-listener-not-owned");
        }
    }
}

package com.bradetec.mx.config;

import java.io.InputStream;
import java.util.HashMap;

/**
 * An instance of this interface represents an element inside the configuration.
 *
 * @see IAttributeMap
 */
public interface IConfigElement
    extends IAttributeMap, IAnnotationExtension
{
    /**
     * Declared here so implementations state their own equality; any override must stay consistent
     * with hashCode.
     */
    public boolean equals(Object o);
    
    /**
     * Returns true if this element has been removed.
     */
    public boolean isRemoved();
    
    /**
     * Returns true if this element has been modified.
     * Model is modified if any of the following are true:
     * <ul>
     * <li>Any of this element's attributes have been modified.</li>
     * <li>Any of this element's annotations have been modified.</li>
     * <li>This element's metadata has changed.</li>
     * </ul>
     * @return True if this element has been modified.
     */
    public boolean isModified();
    
    /**
     * Returns true if this element has been newly added to the config server.
     */
    public boolean isNew();
    
    /**
     * Returns this element's name.
     * @return This element's name.
     */
    public String getName();
    
    /**
     * Sets this element's name, which must be unique. Names can only contain
     * characters whose UTF-8 representation is one byte. Names cannot contain
     * whitespace, periods (.), forward slahes (/), backslashes, asterisks (*),
     * reserved characters (such as, <>;;).
     * @param name 					A unique value. For names which contain whitespace,
     * 								periods (.), forward slahes (/), backslashes(\),
     * 								asterisks (*), or reserved characters (such as,
     * 								<>!;;=) are erroneous; those with UCS-2 encoded
     * 								characters are invalid.
     * @exception ConfigServiceException Thrown if given name is not unique, contains
     * 									 invalid characters, or if setName is not
     * 									 supported on this element (i.e., the
     * 								     config type has been locked).
     */
    public void setName(String name)
    	throws ConfigServiceException;
    
    /**
     * Returns the IConfigServer in which this element resides.
     * @return The IConfigServer in which this element resides.
     */
    public IConfigServer getConfigServer();
    
    /**
     * Updates this element to match the data in the Config Server.
     */
    public void refresh()
    	throws ConfigServiceException;
    
    /**
     * Sets the xml contents of this element.
     * @param is        The xml contents to set as an InputStream.
     * @exception       ConfigServiceException 
     * Thrown if given InputStream is null, reading of the InputStream fails, or the 
     * setting of data does not validate.
     */
    public void setInputStream(InputStream is)
    	throws ConfigServiceException;
    
    /**
     * Returns an InputStream which read the beans contents of this element.
     * @return InputStream The InputStream which read the beans contents of this element.
 	 */
	public InputStream getInputStream()
    	throws ConfigServiceException;
	
	/**
	 *  Returns the paths to IConfigElements that are a child of this IConfigElement 
	 *  and are referenced by an attribute
	 * @return IConfigPath The paths to IConfigElements that are a child of this IConfigElement
	 * @throws ConfigServiceException
	 */
	public IConfigPath[] getReferences()
		throws ConfigServiceException;

	/**
	 * Returns a Boolean identifying if the MetaAttributes are modified
	 * @return A Booelan identifying if the MetaAttributes are modified
	 */
	public boolean isMetaAttributesModified();
	
	/**
	 * Gets a HashMap of meta attributes within this IConfigElement
	 * @return HashMap containing the MetaAttributes
	 * @throws ConfigServiceException
	 */
	public HashMap getMetaAttributes()
		throws ConfigServiceException;
	
	/**
	 * Pushes a the meta attributes of a HashMap back into this IConfigElement
	 * @param metaAttributes HashMap containing the new meta attributes
	 */
	public void setMetaAttributes(HashMap metaAttributes);
	
	/**
	 * @return boolean Determines if this IConfigElement was created from a Prototype
	 */
	public boolean isPrototypeInstance();
	
	/**
	 * @return The IConfigPrototype from which this IConfigElement was cloned
	 */
	public IConfigPrototype getPrototype();
	
	/**
	 * Clones a prototype for this IConfigElement
	 * @param conflictPolicy The desired conflict policy
	 * @return The cloned prototype object
	 */
	public Object clonePrototypeInstance(String conflictPolicy);
	
	/**
	 * Unshares this IConfigElement
	 * @throws ConfigServiceException
	 */
	public void unshare()
		throws ConfigServiceException;
	
	/**
	 * Returns an IConfigPrototype representing this IConfigElement's 
	 * assigned prototype;  null if no prototype assigned
	 * @return an IConfigPrototype representing this IConfigElement's 
	 * assigned prototype; null if no prototype assigned
	 */
	public IConfigPrototype createPrototype(String conflictPolicy) throws ConfigServiceException;
	
	/**
	 * Returns a creation time of a ConfigElement
	 * @return The creation time of a ConfigElement, as a value 
	 * representing the number of milliseconds since January 1, 1970 00:00:00.000 GMT
	 */
	public long getCreationTime();
	
	
}

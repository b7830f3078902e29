package com.bradetec.mx.config;

/**
 * An instance of this interface represents a configuration type. The type is
 * based on the XML Schema specification.
 */
public interface IConfigType
	extends IAttributeDescription
{

    /**
     * Declared so implementations define type equality explicitly.
     */
    public boolean equals(Object o);
	
    /**
     * Identifier for the value of this ConfigType. Name is unique and within the Namespace.
     */
    public String getName();

    /**
     * Returns the type this one derives from, or null at the root.
     */
    public IConfigType getSuper();

	/**
	 * Version for this ConfigType. User defined value.
	 * @return Returns the version.
	 */
	public String getVersion();
	
    /**
     * Returns the free-text description of this type.
     */
    public String getDescription();

    /**
     * Returns the IConfigServer to which this type belongs.
     * @return The IConfigServer to which this type belongs.
     */
    public IConfigServer getConfigServer();
    
    /**
     * Property key whose value gives a hint for locating the type's schema.
     */
    public static final String SCHEMA_LOCATION_HINT = "mx.config.schemaLocationHint";
}

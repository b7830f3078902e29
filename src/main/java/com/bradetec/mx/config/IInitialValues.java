package com.bradetec.mx.config;

import java.io.File;
import java.util.Iterator;

/**
 * The initial values of a config type: attribute values that a new bean of the type is given.
 */
public interface IInitialValues
{
    public String getType();

    /**
     * Type name and version together identify the config type, as in IConfigServer.loadConfigType.
     */
    public String getVersion();

    public boolean isNew();

    public Iterator pathIterator();

    public Object get(IConfigPath attrPath);

    public void set(IConfigPath attrPath, Object value);

    public Object remove(IConfigPath attrPath);

    /**
     * Validation reports a ConfigServiceException; save and saveAs are declared with plain
     * Exception.
     */
    public void validate() throws ConfigServiceException;

    public void save() throws Exception;

    public void saveAs(File file) throws Exception;
}

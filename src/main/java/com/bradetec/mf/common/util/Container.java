package com.bradetec.mf.common.util;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.common.xml.XMLStringWriter;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The boot configuration of a container: the part of its configuration element a container
 * needs before it can reach the directory service. That is its domain and name (DOMAIN_NAME,
 * CONTAINER_NAME) and its management connection (the CONNECTION set: ConnectionURLs,
 * DefaultUser, DefaultPassword and the other connection factory settings), kept in the
 * container's container.ini file and in its XML boot file.
 */
public final class Container
{
    private static final String DOMAIN_NAME = "DOMAIN_NAME";
    private static final String CONTAINER_NAME = "CONTAINER_NAME";
    private static final String CONNECTION = "CONNECTION";

    private Container()
    {
    }

    /**
     * True for the container configuration attributes that container.ini holds.
     */
    public static boolean iniFileAttribute(String attributeName)
    {
        // CONNECTION is a whole set. Its settings go into the ini file under their own names, not
        // under CONNECTION.
        return DOMAIN_NAME.equals(attributeName) || CONTAINER_NAME.equals(attributeName)
            || CONNECTION.equals(attributeName);
    }

    /**
     * Puts the boot settings of the container configuration into container.ini properties:
     * DOMAIN_NAME, CONTAINER_NAME and each simple setting of the CONNECTION set under its own name.
     */
    public static void bootConfigurationToProp(IElement containerConfig, Properties props)
    {
        IAttributeSet attributes = containerConfig.getAttributes();
        // A missing DOMAIN_NAME or CONTAINER_NAME leaves that key out instead of writing an empty
        // value.
        putValue(props, DOMAIN_NAME, attributes.getAttribute(DOMAIN_NAME));
        putValue(props, CONTAINER_NAME, attributes.getAttribute(CONTAINER_NAME));
        Object connection = attributes.getAttribute(CONNECTION);
        // When CONNECTION is missing or is not a set, no connection settings are added.
        if (connection instanceof IAttributeSet)
        {
            HashMap settings = ((IAttributeSet) connection).getAttributes();
            Iterator entries = settings.entrySet().iterator();
            while (entries.hasNext())
            {
                Map.Entry entry = (Map.Entry) entries.next();
                // Keys are the setting names with no prefix. For example, ConnectionURLs becomes
                // property "ConnectionURLs", so a setting named DOMAIN_NAME would replace the
                // value put above.
                putValue(props, (String) entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The boot settings for setting up a container (see bootConfigurationToProp); a setting the
     * setup properties already hold is kept. Nothing is added without a configuration.
     */
    public static void bootConfigurationToSetupProp(IElement containerConfig, Properties props)
    {
        if (containerConfig == null)
            return;
        // Built into a separate set so that each key can be checked against the setup properties
        // before anything is copied.
        Properties boot = new Properties();
        bootConfigurationToProp(containerConfig, boot);
        Enumeration keys = boot.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            // An existing setup value wins, even an empty string; only absent keys are filled.
            if (props.getProperty(key) == null)
                props.setProperty(key, boot.getProperty(key));
        }
    }

    private static void putValue(Properties props, String key, Object value)
    {
        // Nested sets and byte arrays have no property form and are skipped. Other values are
        // written with toString, for example Integer 5 becomes "5".
        if (value != null && !(value instanceof IAttributeSet) && !(value instanceof byte[]))
            props.setProperty(key, value.toString());
    }

    /**
     * Sets the given container settings (top-level attributes) and connection settings (in the
     * CONNECTION set) on a stored container configuration and returns the change.
     */
    public static IDeltaDirElement initializeNewContainer(IDirElement containerConfig, Hashtable containerParams,
                                                          Hashtable connectionParams)
        throws ConfigException
    {
        // A read-only element cannot be updated, so its writable clone takes the changes.
        IDirElement config = containerConfig.isReadOnly() ? (IDirElement) containerConfig.createWritableClone() : containerConfig;
        IAttributeSet attributes = config.getAttributes();
        if (containerParams != null)
            setAll(attributes, containerParams);
        if (connectionParams != null)
        {
            // Throws ClassCastException if CONNECTION holds something other than an attribute set.
            IAttributeSet connection = (IAttributeSet) attributes.getAttribute(CONNECTION);
            // Created when absent so that connection settings always have a set to go into.
            if (connection == null)
                connection = attributes.createAttributeSet(CONNECTION);
            setAll(connection, connectionParams);
        }
        IBasicElement change = config.doneUpdate();
        return (IDeltaDirElement) change;
    }

    private static void setAll(IAttributeSet set, Hashtable values) throws ConfigException
    {
        Enumeration keys = values.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            // Values are stored as given, in the Hashtable's key order.
            set.setObjectAttribute(key, values.get(key));
        }
    }

    /**
     * The XML boot file of a container: its configuration element under the domain.
     */
    public static String exportContainerBootConfiguration(IElement containerConfig, String domainName)
    {
        XMLStringWriter writer = new XMLStringWriter();
        // The container element is wrapped in a Domain element that carries the domain name.
        writer.startElement("Domain", new String[] {"name", domainName}, false);
        new ElementBuilder(containerConfig, writer).init();
        writer.endElement("Domain");
        return writer.toString();
    }
}

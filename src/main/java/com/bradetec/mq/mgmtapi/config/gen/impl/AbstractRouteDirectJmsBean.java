/*
 * Exposes the settings of a direct JMS route as typed properties, each a thin wrapper that reads
 * or writes one named attribute through the inherited MgmtBeanBase accessors. Each property pairs
 * a getter and a metadata getter, usually with a setter, all using the same attribute key, so that
 * key string must match across them. String properties that may be absent also get an overload
 * taking a fallback value. The direct type and direct factory have no setter declared here, so
 * callers can only read them through this class.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteDirectJmsConstants;

/**
 * Base class for generated <code>RouteDirectJmsBean</code> classes.
 * Contains implementations of getters/setters
 * @see IRouteDirectJmsConstants
 */
public abstract class AbstractRouteDirectJmsBean extends MgmtBeanBase implements IRouteDirectJmsConstants, IRouteDirectJmsBean {
    /**
     * The factory goes straight to MgmtBeanBase; this class declares no fields, so every value
     * sits behind the inherited attribute accessors.
     */
    public AbstractRouteDirectJmsBean(MgmtBeanFactory factory) {
        super(factory);
    }

    // password for the proxy server
    public String getProxyPassword() throws MgmtException {
        return getStringAttribute("PROXY_PASSWORD");
    }

    // password for the proxy server
    public String getProxyPassword(String defValue) throws MgmtException {
        // Only AttributeNotFoundException is turned into the fallback; any other MgmtException
        // from the lookup still propagates. For example, getProxyPassword("none") returns "none"
        // when PROXY_PASSWORD is not found, while the no-argument form lets that exception reach
        // the caller.
        try {
            return getStringAttribute("PROXY_PASSWORD");
        }
        catch(AttributeNotFoundException e) {
            return defValue;
        }
    }
    /**
     * Writes under the same PROXY_PASSWORD key that both getters and the metadata lookup use;
     * changing the key in one place alone would split them apart.
     */
    public void setProxyPassword(String value) throws MgmtException {
        setStringAttribute("PROXY_PASSWORD", value);
    }
    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException {
        return getAttributeMetaData("PROXY_PASSWORD");
    }

    // username for the proxy server
    public String getProxyUserName() throws MgmtException {
        return getStringAttribute("PROXY_USER_NAME");
    }

    // username for the proxy server
    public String getProxyUserName(String defValue) throws MgmtException {
        try {
            return getStringAttribute("PROXY_USER_NAME");
        }
        catch(AttributeNotFoundException e) {
            return defValue;
        }
    }
    public void setProxyUserName(String value) throws MgmtException {
        setStringAttribute("PROXY_USER_NAME", value);
    }
    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException {
        return getAttributeMetaData("PROXY_USER_NAME");
    }

    // Group destinations by URL
    public boolean getGroupByUrl() throws MgmtException {
        return getBooleanAttribute("GROUP_BY_URL");
    }

    public void setGroupByUrl(boolean value) throws MgmtException {
        setBooleanAttribute("GROUP_BY_URL", value);
    }
    public IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException {
        return getAttributeMetaData("GROUP_BY_URL");
    }

    // number of times to retry delivering "one-way" requests
    public int getOnewayRetryCount() throws MgmtException {
        // Read as an int through getIntegerAttribute; like the other numeric properties, there is
        // no default-value overload.
        return getIntegerAttribute("ONEWAY_RETRY_COUNT");
    }

    public void setOnewayRetryCount(int value) throws MgmtException {
        setIntegerAttribute("ONEWAY_RETRY_COUNT", value);
    }
    public IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException {
        return getAttributeMetaData("ONEWAY_RETRY_COUNT");
    }

    // url of the proxy server
    public String getProxyUrl() throws MgmtException {
        return getStringAttribute("PROXY_URL");
    }

    // url of the proxy server
    public String getProxyUrl(String defValue) throws MgmtException {
        try {
            return getStringAttribute("PROXY_URL");
        }
        catch(AttributeNotFoundException e) {
            return defValue;
        }
    }
    public void setProxyUrl(String value) throws MgmtException {
        setStringAttribute("PROXY_URL", value);
    }
    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException {
        return getAttributeMetaData("PROXY_URL");
    }

    // name of the broker to use as part of the route
    public String getBroker() throws MgmtException {
        return getStringAttribute("BROKER");
    }

    // name of the broker to use as part of the route
    public String getBroker(String defValue) throws MgmtException {
        try {
            return getStringAttribute("BROKER");
        }
        catch(AttributeNotFoundException e) {
            return defValue;
        }
    }
    public void setBroker(String value) throws MgmtException {
        setStringAttribute("BROKER", value);
    }
    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException {
        return getAttributeMetaData("BROKER");
    }

    // time to wait before repeating delivery of "one-way" requests
    public int getOnewayTimeout() throws MgmtException {
        return getIntegerAttribute("ONEWAY_TIMEOUT");
    }

    public void setOnewayTimeout(int value) throws MgmtException {
        setIntegerAttribute("ONEWAY_TIMEOUT", value);
    }
    public IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException {
        return getAttributeMetaData("ONEWAY_TIMEOUT");
    }

    // name of the node to enable direct route to
    public String getNodeName() throws MgmtException {
        // Unlike the proxy and credential strings, NODE_NAME and URL have no fallback overload, so
        // whatever getStringAttribute throws for a missing value reaches the caller.
        return getStringAttribute("NODE_NAME");
    }

    public void setNodeName(String value) throws MgmtException {
        setStringAttribute("NODE_NAME", value);
    }
    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException {
        return getAttributeMetaData("NODE_NAME");
    }

    // the type of the route
    public String getDirectType() throws MgmtException {
        // Read-only here: no setter for DIRECT_TYPE is declared, only the getter and its metadata
        // lookup.
        return getStringAttribute("DIRECT_TYPE");
    }

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_TYPE");
    }

    // the url to send to.
    public String getUrl() throws MgmtException {
        return getStringAttribute("URL");
    }

    public void setUrl(String value) throws MgmtException {
        setStringAttribute("URL", value);
    }
    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException {
        return getAttributeMetaData("URL");
    }

    // the factory that performs the actual delivery
    public String getDirectFactory() throws MgmtException {
        // Also read-only here; DIRECT_FACTORY has a getter and metadata lookup but no setter in
        // this class.
        return getStringAttribute("DIRECT_FACTORY");
    }

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_FACTORY");
    }

    // time to wait before repeating delivery of a failed request
    public int getRetryInterval() throws MgmtException {
        // Int attribute with no fallback overload, read and written under the RETRY_INTERVAL key.
        return getIntegerAttribute("RETRY_INTERVAL");
    }

    public void setRetryInterval(int value) throws MgmtException {
        setIntegerAttribute("RETRY_INTERVAL", value);
    }
    public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException {
        return getAttributeMetaData("RETRY_INTERVAL");
    }

    // username for the url
    public String getUserName() throws MgmtException {
        return getStringAttribute("USER_NAME");
    }

    // username for the url
    public String getUserName(String defValue) throws MgmtException {
        // Returns defValue only when the USER_NAME lookup throws AttributeNotFoundException; an
        // unset user name with getUserName(null) yields null.
        try {
            return getStringAttribute("USER_NAME");
        }
        catch(AttributeNotFoundException e) {
            return defValue;
        }
    }
    public void setUserName(String value) throws MgmtException {
        setStringAttribute("USER_NAME", value);
    }
    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException {
        return getAttributeMetaData("USER_NAME");
    }

    // password for the url
    public String getUserPassword() throws MgmtException {
        return getStringAttribute("USER_PASSWORD");
    }

    // password for the url
    public String getUserPassword(String defValue) throws MgmtException {
        // Same fallback rule as the other string overloads: only a missing USER_PASSWORD maps to
        // defValue, other failures propagate.
        try {
            return getStringAttribute("USER_PASSWORD");
        }
        catch(AttributeNotFoundException e) {
            return defValue;
        }
    }
    public void setUserPassword(String value) throws MgmtException {
        setStringAttribute("USER_PASSWORD", value);
    }
    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException {
        return getAttributeMetaData("USER_PASSWORD");
    }

}

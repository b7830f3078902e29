/*
 * Exposes the settings of a direct SOAP route as typed properties, each reading or writing one
 * named attribute through the inherited MgmtBeanBase accessors, with a metadata getter per key.
 * Beyond the attributes shared with the JMS route, it adds content-reply settings and a
 * DIRECT_CONTENT_MAP that pairs JMS types with HTTP types. The map is reached through
 * getDirectContentMap, which wraps the attribute in a map object; entries are read, created, added
 * and deleted through that object, and each entry carries its own JMS_TYPE and HTTP_TYPE
 * attributes. String properties that may be absent also have an overload returning a
 * caller-supplied fallback.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteDirectSoapConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectSoapBean;

/**
 * Base class for generated <code>RouteDirectSoapBean</code> classes.
 * Contains implementations of getters/setters and typed subelements
 * @see IRouteDirectSoapConstants
 */
public abstract class AbstractRouteDirectSoapBean extends MgmtBeanBase implements IRouteDirectSoapConstants, IRouteDirectSoapBean {
    /**
     * Passes the factory to MgmtBeanBase; no fields are declared here, so every value sits behind
     * the inherited attribute accessors.
     */
    public AbstractRouteDirectSoapBean(MgmtBeanFactory factory) {
        super(factory);
    }

    // user name for content reply requests
    public String getContentReplyUserName() throws MgmtException {
        return getStringAttribute("CONTENT_REPLY_USER_NAME");
    }

    // user name for content reply requests
    public String getContentReplyUserName(String defValue) throws MgmtException {
        // Only AttributeNotFoundException becomes the fallback; other MgmtExceptions from the
        // lookup still reach the caller. With getContentReplyUserName(null), a
        // CONTENT_REPLY_USER_NAME that is not found yields null rather than an exception.
        try {
            return getStringAttribute("CONTENT_REPLY_USER_NAME");
        }
        catch(AttributeNotFoundException e) {
            return defValue;
        }
    }
    public void setContentReplyUserName(String value) throws MgmtException {
        setStringAttribute("CONTENT_REPLY_USER_NAME", value);
    }
    public IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException {
        return getAttributeMetaData("CONTENT_REPLY_USER_NAME");
    }

    // password for the proxy server
    public String getProxyPassword() throws MgmtException {
        return getStringAttribute("PROXY_PASSWORD");
    }

    // password for the proxy server
    public String getProxyPassword(String defValue) throws MgmtException {
        try {
            return getStringAttribute("PROXY_PASSWORD");
        }
        catch(AttributeNotFoundException e) {
            return defValue;
        }
    }
    /**
     * Writes under the same PROXY_PASSWORD key that both getters and getProxyPasswordMetaData use.
     */
    public void setProxyPassword(String value) throws MgmtException {
        setStringAttribute("PROXY_PASSWORD", value);
    }
    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException {
        return getAttributeMetaData("PROXY_PASSWORD");
    }

    // time to wait for reply to content
    public int getContentReplyTimeout() throws MgmtException {
        // Int attribute with no fallback overload; whatever getIntegerAttribute throws for a
        // missing value reaches the caller.
        return getIntegerAttribute("CONTENT_REPLY_TIMEOUT");
    }

    public void setContentReplyTimeout(int value) throws MgmtException {
        setIntegerAttribute("CONTENT_REPLY_TIMEOUT", value);
    }
    public IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException {
        return getAttributeMetaData("CONTENT_REPLY_TIMEOUT");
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

    // indicates whether the content of the message is expected in the reply
    public boolean getContentReply() throws MgmtException {
        // Boolean flag read through getBooleanAttribute; it has no fallback overload either.
        return getBooleanAttribute("CONTENT_REPLY");
    }

    public void setContentReply(boolean value) throws MgmtException {
        setBooleanAttribute("CONTENT_REPLY", value);
    }
    public IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException {
        return getAttributeMetaData("CONTENT_REPLY");
    }

    // mappings between JMS types and HTTP types
    public IRoutingDirectContentMapType getDirectContentMap() throws MgmtException {
        // Builds a fresh map wrapper on every call, naming the concrete RouteDirectSoapBean nested
        // type rather than the Abstract base declared below, with this bean as parent and the new
        // flag false. Two calls therefore return two distinct objects for the same parent and key.
        // There is no setter for the map: entries change only through the returned object.
        return new RouteDirectSoapBean.RoutingDirectContentMapType(this, "DIRECT_CONTENT_MAP", false);
    }

    /**
     * Metadata is looked up by the same DIRECT_CONTENT_MAP key the map wrapper is created with.
     */
    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_CONTENT_MAP");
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

    // name of the node to enable direct route to
    public String getNodeName() throws MgmtException {
        return getStringAttribute("NODE_NAME");
    }

    public void setNodeName(String value) throws MgmtException {
        setStringAttribute("NODE_NAME", value);
    }
    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException {
        return getAttributeMetaData("NODE_NAME");
    }

    // number of times to retry getting a reply to content requests
    public int getContentReplyRetryCount() throws MgmtException {
        // Int attribute like the other retry settings, with no default-value overload.
        return getIntegerAttribute("CONTENT_REPLY_RETRY_COUNT");
    }

    public void setContentReplyRetryCount(int value) throws MgmtException {
        setIntegerAttribute("CONTENT_REPLY_RETRY_COUNT", value);
    }
    public IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException {
        return getAttributeMetaData("CONTENT_REPLY_RETRY_COUNT");
    }

    // the type of the route
    public String getDirectType() throws MgmtException {
        // Read-only here: no setter for DIRECT_TYPE is declared.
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
        // Read-only here as well; DIRECT_FACTORY has only a getter and a metadata lookup.
        return getStringAttribute("DIRECT_FACTORY");
    }

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException {
        return getAttributeMetaData("DIRECT_FACTORY");
    }

    // username for the url
    public String getUserName() throws MgmtException {
        return getStringAttribute("USER_NAME");
    }

    // username for the url
    public String getUserName(String defValue) throws MgmtException {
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

    // time to wait before repeating delivery of a failed request
    public int getRetryInterval() throws MgmtException {
        return getIntegerAttribute("RETRY_INTERVAL");
    }

    public void setRetryInterval(int value) throws MgmtException {
        setIntegerAttribute("RETRY_INTERVAL", value);
    }
    public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException {
        return getAttributeMetaData("RETRY_INTERVAL");
    }

    // password for the url
    public String getUserPassword() throws MgmtException {
        return getStringAttribute("USER_PASSWORD");
    }

    // password for the url
    public String getUserPassword(String defValue) throws MgmtException {
        try {
            // Same fallback rule for USER_PASSWORD: only AttributeNotFoundException maps to
            // defValue.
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

    // mappings between JMS types and HTTP types
    public static class AbstractRoutingDirectContentMapType extends MgmtMapBase implements IAbstractRouteDirectSoapBean.IAbstractRoutingDirectContentMapType {
        /**
         * The parent is the owning bean and name is the attribute key, DIRECT_CONTENT_MAP when
         * built by getDirectContentMap; all three arguments go unchanged to MgmtMapBase.
         */
        public  AbstractRoutingDirectContentMapType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
            super(parent, name, isNew);
        }

        /**
         * Wraps the entry under name in a new concrete item object with the new flag false; a
         * fresh wrapper is built on every call, as with the map itself.
         */
        public IRoutingDirectContentMapItemType getItem(String name) throws MgmtException {
            return new RouteDirectSoapBean.RoutingDirectContentMapItemType(this, name, false);
        }

        /**
         * Builds an item with the new flag true under the fixed name "item", the same key
         * getItemMetaData queries; the caller's own key for the entry is supplied only later,
         * through addItem.
         */
        public IRoutingDirectContentMapItemType createItem() throws MgmtException {
            return new RouteDirectSoapBean.RoutingDirectContentMapItemType(this, "item", true);
        }

        /**
         * Delegates to MgmtMapBase.add with the caller's key, so a new entry can be built with
         * createItem, filled with setJmsType and setHttpType, and stored here under that key.
         */
        public void addItem(String name, IRoutingDirectContentMapItemType value) throws MgmtException {
            super.add(name, value);
        }

        /**
         * Removal goes through MgmtMapBase.delete using the same key given to addItem or getItem.
         */
        public void deleteItem(String name) throws MgmtException {
            super.delete(name);
        }
        /**
         * Queries the fixed key "item" that createItem also uses, so the result is not tied to any
         * one entry's key.
         */
        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException {
            return getAttributeMetaData("item");
        }
    }

    /**
     * One entry of the content map: a sub-bean whose parent is the map object, holding a JMS_TYPE
     * and HTTP_TYPE pair as string attributes with no fallback overloads.
     */
    public static class AbstractRoutingDirectContentMapItemType extends MgmtSubBeanBase implements IAbstractRouteDirectSoapBean.IAbstractRoutingDirectContentMapItemType {
        public AbstractRoutingDirectContentMapItemType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
            super(parent, name, isNew);
        }

        // the JMS type of this mapping
        public String getJmsType() throws MgmtException {
            // Read and written under JMS_TYPE, the key its metadata getter also uses; HTTP_TYPE
            // below follows the same pattern.
            return getStringAttribute("JMS_TYPE");
        }

        public void setJmsType(String value) throws MgmtException {
            setStringAttribute("JMS_TYPE", value);
        }
        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException {
            return getAttributeMetaData("JMS_TYPE");
        }

        // the HTTP type of this mapping
        public String getHttpType() throws MgmtException {
            return getStringAttribute("HTTP_TYPE");
        }

        /**
         * Each setter writes one attribute on its own, so a mapping needs both setJmsType and
         * setHttpType to define the full pair.
         */
        public void setHttpType(String value) throws MgmtException {
            setStringAttribute("HTTP_TYPE", value);
        }
        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException {
            return getAttributeMetaData("HTTP_TYPE");
        }

    }

}

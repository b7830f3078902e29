/*
 * Exposes a web-service direct route's configuration as typed getters and setters over a generic
 * attribute store, where each accessor passes a fixed string key to the inherited get/set/metadata
 * methods of its base class. Plain values are read and written directly. Nested groups are
 * different: WS-Security, WS-ReliableMessaging, credentials and the content map each return a new
 * wrapper object built with this bean as parent and the attribute key as path. Those wrappers then
 * read and write their own keys beneath that path. The map wrapper adds name-keyed get, create,
 * add and delete of content-map items.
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
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteDirectWSConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectWSBean;

/**
 * Holds no fields of its own, so every value lives in the attribute store reached through the
 * inherited MgmtBeanBase methods. For each attribute, the getter, setter and metadata method must
 * use the identical key string, or they would address different entries.
 */
public abstract class AbstractRouteDirectWSBean extends MgmtBeanBase implements IRouteDirectWSConstants, IRouteDirectWSBean
{
  

    /**
     * Only forwards the factory to MgmtBeanBase; nothing else is set up, so the bean is usable as
     * soon as the superclass constructor returns.
     */
    public AbstractRouteDirectWSBean(MgmtBeanFactory factory)
    {
        super(factory);
    }
    
    //
    // Contents Reply username for this route
    //
    public  String getContentReplyUserName()
       throws MgmtException
    {
        // Nothing is caught here, so if the attribute is absent, the AttributeNotFoundException
        // from getStringAttribute reaches the caller; use the overload below to get a fallback
        // instead.
        return getStringAttribute("CONTENT_REPLY_USER_NAME");
    }
    
    /**
     * Swaps only the not-found case for the caller's value, for example
     * getContentReplyUserName("guest") returns "guest" when CONTENT_REPLY_USER_NAME is missing;
     * any other MgmtException from the read still propagates.
     */
    public String getContentReplyUserName(String defValue)
       throws MgmtException
    {
        // The try wraps just the single read, so the fallback can never hide a failure from
        // anything but that lookup.
        try {
            return getStringAttribute("CONTENT_REPLY_USER_NAME");
        } catch (AttributeNotFoundException anfe) {
            return defValue;
        }
    }
    
    
    /**
     * Hands the value to setStringAttribute unchanged; this method does no checking of its own, so
     * empty or null strings go through exactly as given.
     */
    public void setContentReplyUserName(String value)
       throws MgmtException
    {
        setStringAttribute("CONTENT_REPLY_USER_NAME", value);
    }

    /**
     * Returns whatever metadata the base class holds under the same key, which is how callers
     * learn about an attribute without reading its value.
     */
    public IMgmtAttributeMetaData getContentReplyUserNameMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("CONTENT_REPLY_USER_NAME");
    }
    
    
    
    public  String getProxyPassword()
       throws MgmtException
    {
        // Same pattern as the reply user name: the one-argument read lets a missing attribute
        // raise, while the overload below supplies a default.
        return getStringAttribute("PROXY_PASSWORD");
    }
    
    public String getProxyPassword(String defValue)
       throws MgmtException
    {
        try {
            return getStringAttribute("PROXY_PASSWORD");
        } catch (AttributeNotFoundException anfe) {
            return defValue;
        }
    }
    
    
    public void setProxyPassword(String value)
       throws MgmtException
    {
        // Stored through the ordinary string setter like every other attribute in this class;
        // nothing here treats this value differently.
        setStringAttribute("PROXY_PASSWORD", value);
    }

    public IMgmtAttributeMetaData getProxyPasswordMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("PROXY_PASSWORD");
    }
    
    
    
    //
    // WS-Security parameters
    //
    public  IRouteDirectWSBean.IWssType getWssParameters()
       throws MgmtException
    {
        // Builds a new wrapper on every call, with isNew false, this bean as parent and the key as
        // path, so two calls give two objects over the same stored group; values are read through
        // the wrapper, not copied into it.
        return new RouteDirectWSBean.WssType(this, "WSS_PARAMETERS", false);
    }
    
    
        
    public IMgmtAttributeMetaData getWssParametersMetaData()
       throws MgmtException
    {
        // Metadata for the nested group is looked up by the same key that getWssParameters passes
        // as the wrapper's path.
        return getAttributeMetaData("WSS_PARAMETERS");
    }
    
    
    
    public  int getContentReplyTimeout()
       throws MgmtException
    {
        // Integer attributes have no default-value overload, so a missing CONTENT_REPLY_TIMEOUT
        // always surfaces as an exception from getIntegerAttribute.
        return getIntegerAttribute("CONTENT_REPLY_TIMEOUT");
    }
    
    
    public void setContentReplyTimeout(int value)
       throws MgmtException
    {
        // The int is passed straight through, so any range limits are left to the base class or
        // the attribute's metadata.
        setIntegerAttribute("CONTENT_REPLY_TIMEOUT", value);
    }

    public IMgmtAttributeMetaData getContentReplyTimeoutMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("CONTENT_REPLY_TIMEOUT");
    }
    
    
    
    public  String getProxyUserName()
       throws MgmtException
    {
        // Follows the same pattern as the other optional strings: a missing value raises here and
        // falls back only in the overload below.
        return getStringAttribute("PROXY_USER_NAME");
    }
    
    public String getProxyUserName(String defValue)
       throws MgmtException
    {
        try {
            return getStringAttribute("PROXY_USER_NAME");
        } catch (AttributeNotFoundException anfe) {
            return defValue;
        }
    }
    
    
    public void setProxyUserName(String value)
       throws MgmtException
    {
        setStringAttribute("PROXY_USER_NAME", value);
    }

    public IMgmtAttributeMetaData getProxyUserNameMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("PROXY_USER_NAME");
    }
    
    
    
    public  IRouteDirectWSBean.IRoutingDirectContentMapType getDirectContentMap()
       throws MgmtException
    {
        // Returns a fresh map wrapper with isNew false, rooted at DIRECT_CONTENT_MAP, so item
        // lookups, additions and deletions made through it work on this route's map.
        return new RouteDirectWSBean.RoutingDirectContentMapType(this, "DIRECT_CONTENT_MAP", false);
    }
    
    
        
    public IMgmtAttributeMetaData getDirectContentMapMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("DIRECT_CONTENT_MAP");
    }
    
    
    
    public  boolean getContentReply()
       throws MgmtException
    {
        // Like the integer getters, booleans have no fallback overload, so an unset CONTENT_REPLY
        // throws instead of reading as false.
        return getBooleanAttribute("CONTENT_REPLY");
    }
    
    
    public void setContentReply(boolean value)
       throws MgmtException
    {
        setBooleanAttribute("CONTENT_REPLY", value);
    }

    public IMgmtAttributeMetaData getContentReplyMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("CONTENT_REPLY");
    }
    
    
    
    public  boolean getGroupByUrl()
       throws MgmtException
    {
        // Read and written through the boolean helpers under the same key, GROUP_BY_URL, which the
        // metadata method below also uses.
        return getBooleanAttribute("GROUP_BY_URL");
    }
    
    
    public void setGroupByUrl(boolean value)
       throws MgmtException
    {
        setBooleanAttribute("GROUP_BY_URL", value);
    }

    public IMgmtAttributeMetaData getGroupByUrlMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("GROUP_BY_URL");
    }
    
    
    
    public  int getOnewayRetryCount()
       throws MgmtException
    {
        // A plain int read under ONEWAY_RETRY_COUNT; this class neither relates it to the retry
        // interval or one-way timeout nor checks it against them.
        return getIntegerAttribute("ONEWAY_RETRY_COUNT");
    }
    
    
    public void setOnewayRetryCount(int value)
       throws MgmtException
    {
        setIntegerAttribute("ONEWAY_RETRY_COUNT", value);
    }

    public IMgmtAttributeMetaData getOnewayRetryCountMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("ONEWAY_RETRY_COUNT");
    }
    
    
    
    public  String getProxyUrl()
       throws MgmtException
    {
        // With the overload below, getProxyUrl("none") yields "none" when PROXY_URL is not found,
        // while this version raises for the same case.
        return getStringAttribute("PROXY_URL");
    }
    
    public String getProxyUrl(String defValue)
       throws MgmtException
    {
        try {
            return getStringAttribute("PROXY_URL");
        } catch (AttributeNotFoundException anfe) {
            return defValue;
        }
    }
    
    
    public void setProxyUrl(String value)
       throws MgmtException
    {
        setStringAttribute("PROXY_URL", value);
    }

    public IMgmtAttributeMetaData getProxyUrlMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("PROXY_URL");
    }
    
    
    
    public  int getOnewayTimeout()
       throws MgmtException
    {
        // Raises when ONEWAY_TIMEOUT is absent, since there is no default-taking overload for
        // integers here.
        return getIntegerAttribute("ONEWAY_TIMEOUT");
    }
    
    
    public void setOnewayTimeout(int value)
       throws MgmtException
    {
        setIntegerAttribute("ONEWAY_TIMEOUT", value);
    }

    public IMgmtAttributeMetaData getOnewayTimeoutMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("ONEWAY_TIMEOUT");
    }
    
    
    
    public  String getBroker()
       throws MgmtException
    {
        // The broker name is a free string here; nothing in this class checks it against any other
        // attribute.
        return getStringAttribute("BROKER");
    }
    
    public String getBroker(String defValue)
       throws MgmtException
    {
        try {
            return getStringAttribute("BROKER");
        } catch (AttributeNotFoundException anfe) {
            return defValue;
        }
    }
    
    
    public void setBroker(String value)
       throws MgmtException
    {
        setStringAttribute("BROKER", value);
    }

    public IMgmtAttributeMetaData getBrokerMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("BROKER");
    }
    
    
    
    public  String getNodeName()
       throws MgmtException
    {
        // Unlike the other strings above, NODE_NAME has no default-value overload, so callers must
        // handle the not-found exception themselves.
        return getStringAttribute("NODE_NAME");
    }
    
    
    public void setNodeName(String value)
       throws MgmtException
    {
        setStringAttribute("NODE_NAME", value);
    }

    public IMgmtAttributeMetaData getNodeNameMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("NODE_NAME");
    }
    
    
    
    public  int getContentReplyRetryCount()
       throws MgmtException
    {
        // Kept apart from ONEWAY_RETRY_COUNT under its own key; neither getter falls back to the
        // other.
        return getIntegerAttribute("CONTENT_REPLY_RETRY_COUNT");
    }
    
    
    public void setContentReplyRetryCount(int value)
       throws MgmtException
    {
        setIntegerAttribute("CONTENT_REPLY_RETRY_COUNT", value);
    }

    public IMgmtAttributeMetaData getContentReplyRetryCountMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("CONTENT_REPLY_RETRY_COUNT");
    }
    
    
    
    public  String getRoutingAcceptor()
       throws MgmtException
    {
        // Optional string with the usual pair: this one throws when the value is absent, the next
        // returns the caller's default.
        return getStringAttribute("ROUTING_ACCEPTOR");
    }
    
    public String getRoutingAcceptor(String defValue)
       throws MgmtException
    {
        try {
            return getStringAttribute("ROUTING_ACCEPTOR");
        } catch (AttributeNotFoundException anfe) {
            return defValue;
        }
    }
    
    
    public void setRoutingAcceptor(String value)
       throws MgmtException
    {
        setStringAttribute("ROUTING_ACCEPTOR", value);
    }

    public IMgmtAttributeMetaData getRoutingAcceptorMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("ROUTING_ACCEPTOR");
    }
    
    
    
    public  String getDirectType()
       throws MgmtException
    {
        // This class offers a getter and metadata but no setter for DIRECT_TYPE, so the value
        // cannot be changed through this API.
        return getStringAttribute("DIRECT_TYPE");
    }
    
    
    
    public IMgmtAttributeMetaData getDirectTypeMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("DIRECT_TYPE");
    }
    
    
    
    public  String getUrl()
       throws MgmtException
    {
        // URL, like NODE_NAME, has no default-value overload, so a missing URL always reaches the
        // caller as an exception.
        return getStringAttribute("URL");
    }
    
    
    public void setUrl(String value)
       throws MgmtException
    {
        setStringAttribute("URL", value);
    }

    public IMgmtAttributeMetaData getUrlMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("URL");
    }
    
    
    
    public  String getDirectFactory()
       throws MgmtException
    {
        // As with DIRECT_TYPE, there is no setter here, so DIRECT_FACTORY is read-only through
        // this class.
        return getStringAttribute("DIRECT_FACTORY");
    }
    
    
    
    public IMgmtAttributeMetaData getDirectFactoryMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("DIRECT_FACTORY");
    }
    
    
    
    public  String getUserName()
       throws MgmtException
    {
        // These route-level credentials are separate from the proxy user name and from the
        // WS-Security credentials nested under WSS_PARAMETERS, each with its own key.
        return getStringAttribute("USER_NAME");
    }
    
    public String getUserName(String defValue)
       throws MgmtException
    {
        try {
            return getStringAttribute("USER_NAME");
        } catch (AttributeNotFoundException anfe) {
            return defValue;
        }
    }
    
    
    public void setUserName(String value)
       throws MgmtException
    {
        setStringAttribute("USER_NAME", value);
    }

    public IMgmtAttributeMetaData getUserNameMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("USER_NAME");
    }
    
    
    
    public  int getRetryInterval()
       throws MgmtException
    {
        // A plain int under RETRY_INTERVAL; this class puts no bounds on it and does no unit
        // conversion.
        return getIntegerAttribute("RETRY_INTERVAL");
    }
    
    
    public void setRetryInterval(int value)
       throws MgmtException
    {
        setIntegerAttribute("RETRY_INTERVAL", value);
    }

    public IMgmtAttributeMetaData getRetryIntervalMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("RETRY_INTERVAL");
    }
    
    
    
    public  String getUserPassword()
       throws MgmtException
    {
        // Stored and returned as an ordinary string attribute, through the same helpers as every
        // other string field.
        return getStringAttribute("USER_PASSWORD");
    }
    
    public String getUserPassword(String defValue)
       throws MgmtException
    {
        try {
            return getStringAttribute("USER_PASSWORD");
        } catch (AttributeNotFoundException anfe) {
            return defValue;
        }
    }
    
    
    public void setUserPassword(String value)
       throws MgmtException
    {
        setStringAttribute("USER_PASSWORD", value);
    }

    public IMgmtAttributeMetaData getUserPasswordMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("USER_PASSWORD");
    }
    
    
    
    //
    // WS-ReliableMessaging parameters.
    //
    public  IRouteDirectWSBean.IWsrmType getWsrmParameters()
       throws MgmtException
    {
        // Like getWssParameters, this builds a new wrapper per call at path WSRM_PARAMETERS, which
        // reads the sequence-expiration and idle-timeout values under that path.
        return new RouteDirectWSBean.WsrmType(this, "WSRM_PARAMETERS", false);
    }
    
    
        
    public IMgmtAttributeMetaData getWsrmParametersMetaData()
       throws MgmtException
    {
        return getAttributeMetaData("WSRM_PARAMETERS");
    }
    
    
    
    /**
     * Wraps the WSS_PARAMETERS group. Its accessors call the same kind of attribute helpers, but
     * through MgmtSubBeanBase, so the keys are read beneath the parent and path it was built with.
     */
    public static class AbstractWssType extends MgmtSubBeanBase implements IAbstractRouteDirectWSBean.IAbstractWssType

    {

        /**
         * The parent, path and isNew flag go unchanged to MgmtSubBeanBase. The top-level getter
         * always passes false here, because it wraps an existing group.
         */
        public AbstractWssType(IMgmtBase parent, String path, boolean isNew)
           throws MgmtException
        {
            super(parent, path, isNew);
        }
    
        public  String getDestinationCertificateIssuerNumber()
           throws MgmtException
        {
            // The one-argument form raises when the issuer number is not found; the overload below
            // returns the supplied default instead.
            return getStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
        }
        
        public String getDestinationCertificateIssuerNumber(String defValue)
           throws MgmtException
        {
            try {
                return getStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
            } catch (AttributeNotFoundException anfe) {
                return defValue;
            }
        }
        
        
        public void setDestinationCertificateIssuerNumber(String value)
           throws MgmtException
        {
            setStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER", value);
        }
    
        public IMgmtAttributeMetaData getDestinationCertificateIssuerNumberMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
        }
        
        
        
        public  String getDestinationCertificateIssuerName()
           throws MgmtException
        {
            // The issuer name uses its own key, kept apart from the issuer number, and follows the
            // same get, default, set and metadata pattern.
            return getStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");
        }
        
        public String getDestinationCertificateIssuerName(String defValue)
           throws MgmtException
        {
            try {
                return getStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");
            } catch (AttributeNotFoundException anfe) {
                return defValue;
            }
        }
        
        
        public void setDestinationCertificateIssuerName(String value)
           throws MgmtException
        {
            setStringAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME", value);
        }
    
        public IMgmtAttributeMetaData getDestinationCertificateIssuerNameMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("DESTINATION_CERTIFICATE_ISSUER_NAME");
        }
        
        
        
        public  IRouteDirectWSBean.ICredentialsType getCredentials()
           throws MgmtException
        {
            // The parent passed here is this WSS wrapper, not the route bean, so CREDENTIALS
            // resolves beneath WSS_PARAMETERS; a new wrapper is built on each call.
            return new RouteDirectWSBean.CredentialsType(this, "CREDENTIALS", false);
        }
        
        
            
        public IMgmtAttributeMetaData getCredentialsMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("CREDENTIALS");
        }
        
        
        
    }


    /**
     * A keyed collection at DIRECT_CONTENT_MAP. Each entry is a content-map item whose two type
     * strings are read through the item class below.
     */
    public static class AbstractRoutingDirectContentMapType extends MgmtMapBase
        implements IAbstractRouteDirectWSBean.IAbstractRoutingDirectContentMapType
        
    {

        public AbstractRoutingDirectContentMapType(IMgmtBase parent, String path, boolean isNew)
           throws MgmtException
        {
            // Builds on MgmtMapBase rather than MgmtSubBeanBase, which gives this class the add
            // and delete that the item methods call.
            super(parent, path, isNew);
        }
        
    
        public  IRouteDirectWSBean.IRoutingDirectContentMapItemType getItem(String name)
           throws MgmtException
        {
            // The item name becomes the wrapper's path with isNew false, so this wraps an entry
            // under that name; whether the name exists is left to the base classes.
            return new RouteDirectWSBean.RoutingDirectContentMapItemType(this, name, false);
        }
        
        
            
        public IRouteDirectWSBean.IRoutingDirectContentMapItemType createItem()
           throws MgmtException
        {
            // Each new item gets the fixed path "item" and isNew true whatever name it will later
            // have. addItem is the method here that takes a name together with an item, and it is
            // where the entry is given its name.
            return new RouteDirectWSBean.RoutingDirectContentMapItemType(this, "item", true);
        }
    
        public void addItem(String name, IRouteDirectWSBean.IRoutingDirectContentMapItemType item)
           throws MgmtException
        {
        	// Passes the name and item straight to MgmtMapBase.add; what happens when the name is
        	// already present is decided there.
        	super.add(name,item);
        }
    
        public void deleteItem(String name)
           throws MgmtException
        {
            // Removes by name through MgmtMapBase.delete; no existence check is made in this class
            // first.
            super.delete(name);
        }
    
        public  IMgmtAttributeMetaData getItemMetaData()
           throws MgmtException
        {
            // Metadata is looked up under the fixed key "item", the same path createItem gives new
            // entries, so every item shares one description whatever its name.
            return getAttributeMetaData("item");
        }
        
        
        
    }


    /**
     * Holds the WS-Security credentials: X.509 token alias and password, and username-token name
     * and password. Each has a throwing getter, a default-taking overload, a setter and metadata
     * under its own key.
     */
    public static class AbstractCredentialsType extends MgmtSubBeanBase implements IAbstractRouteDirectWSBean.IAbstractCredentialsType

    {

        public AbstractCredentialsType(IMgmtBase parent, String path, boolean isNew)
           throws MgmtException
        {
            super(parent, path, isNew);
        }
    
        public  String getX509tokenPassword()
           throws MgmtException
        {
            // Raises when X509TOKEN_PASSWORD is absent, while the overload below turns that one
            // case into the supplied default.
            return getStringAttribute("X509TOKEN_PASSWORD");
        }
        
        public String getX509tokenPassword(String defValue)
           throws MgmtException
        {
            try {
                return getStringAttribute("X509TOKEN_PASSWORD");
            } catch (AttributeNotFoundException anfe) {
                return defValue;
            }
        }
        
        
        public void setX509tokenPassword(String value)
           throws MgmtException
        {
            setStringAttribute("X509TOKEN_PASSWORD", value);
        }
    
        public IMgmtAttributeMetaData getX509tokenPasswordMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("X509TOKEN_PASSWORD");
        }
        
        
        
        public  String getUsernametokenUsername()
           throws MgmtException
        {
            // The username-token user name is stored under USERNAMETOKEN_USERNAME, separate from
            // the route-level USER_NAME.
            return getStringAttribute("USERNAMETOKEN_USERNAME");
        }
        
        public String getUsernametokenUsername(String defValue)
           throws MgmtException
        {
            try {
                return getStringAttribute("USERNAMETOKEN_USERNAME");
            } catch (AttributeNotFoundException anfe) {
                return defValue;
            }
        }
        
        
        public void setUsernametokenUsername(String value)
           throws MgmtException
        {
            setStringAttribute("USERNAMETOKEN_USERNAME", value);
        }
    
        public IMgmtAttributeMetaData getUsernametokenUsernameMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("USERNAMETOKEN_USERNAME");
        }
        
        
        
        public  String getUsernametokenPassword()
           throws MgmtException
        {
            return getStringAttribute("USERNAMETOKEN_PASSWORD");
        }
        
        public String getUsernametokenPassword(String defValue)
           throws MgmtException
        {
            try {
                return getStringAttribute("USERNAMETOKEN_PASSWORD");
            } catch (AttributeNotFoundException anfe) {
                return defValue;
            }
        }
        
        
        public void setUsernametokenPassword(String value)
           throws MgmtException
        {
            setStringAttribute("USERNAMETOKEN_PASSWORD", value);
        }
    
        public IMgmtAttributeMetaData getUsernametokenPasswordMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("USERNAMETOKEN_PASSWORD");
        }
        
        
        
        public  String getX509tokenAlias()
           throws MgmtException
        {
            // The alias is only a stored string here; this class does no keystore lookup.
            return getStringAttribute("X509TOKEN_ALIAS");
        }
        
        public String getX509tokenAlias(String defValue)
           throws MgmtException
        {
            try {
                return getStringAttribute("X509TOKEN_ALIAS");
            } catch (AttributeNotFoundException anfe) {
                return defValue;
            }
        }
        
        
        public void setX509tokenAlias(String value)
           throws MgmtException
        {
            setStringAttribute("X509TOKEN_ALIAS", value);
        }
    
        public IMgmtAttributeMetaData getX509tokenAliasMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("X509TOKEN_ALIAS");
        }
        
        
        
    }


    /**
     * Each map entry carries a JMS_TYPE and an HTTP_TYPE string. Neither has a default-value
     * overload, so reading an unset one throws.
     */
    public static class AbstractRoutingDirectContentMapItemType extends MgmtSubBeanBase implements IAbstractRouteDirectWSBean.IAbstractRoutingDirectContentMapItemType

    {

        public AbstractRoutingDirectContentMapItemType(IMgmtBase parent, String path, boolean isNew)
           throws MgmtException
        {
            super(parent, path, isNew);
        }
    
        public  String getJmsType()
           throws MgmtException
        {
            // Plain string read under JMS_TYPE beneath this item's path; nothing here checks it
            // against HTTP_TYPE.
            return getStringAttribute("JMS_TYPE");
        }
        
        
        public void setJmsType(String value)
           throws MgmtException
        {
            setStringAttribute("JMS_TYPE", value);
        }
    
        public IMgmtAttributeMetaData getJmsTypeMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("JMS_TYPE");
        }
        
        
        
        public  String getHttpType()
           throws MgmtException
        {
            return getStringAttribute("HTTP_TYPE");
        }
        
        
        public void setHttpType(String value)
           throws MgmtException
        {
            setStringAttribute("HTTP_TYPE", value);
        }
    
        public IMgmtAttributeMetaData getHttpTypeMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("HTTP_TYPE");
        }
        
        
        
    }


    /**
     * Groups the two WS-ReliableMessaging integers. Both are read without a fallback, so a missing
     * value raises from getIntegerAttribute.
     */
    public static class AbstractWsrmType extends MgmtSubBeanBase implements IAbstractRouteDirectWSBean.IAbstractWsrmType

    {

        public AbstractWsrmType(IMgmtBase parent, String path, boolean isNew)
           throws MgmtException
        {
            super(parent, path, isNew);
        }
    
        public  int getSequenceExpiration()
           throws MgmtException
        {
            // The integer is returned as stored; this class applies no unit conversion to
            // SEQUENCE_EXPIRATION.
            return getIntegerAttribute("SEQUENCE_EXPIRATION");
        }
        
        
        public void setSequenceExpiration(int value)
           throws MgmtException
        {
            setIntegerAttribute("SEQUENCE_EXPIRATION", value);
        }
    
        public IMgmtAttributeMetaData getSequenceExpirationMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("SEQUENCE_EXPIRATION");
        }
        
        
        
        public  int getIdleTimeout()
           throws MgmtException
        {
            // Independent of SEQUENCE_EXPIRATION: each value has its own key, and neither is
            // derived from or checked against the other.
            return getIntegerAttribute("IDLE_TIMEOUT");
        }
        
        
        public void setIdleTimeout(int value)
           throws MgmtException
        {
            setIntegerAttribute("IDLE_TIMEOUT", value);
        }
    
        public IMgmtAttributeMetaData getIdleTimeoutMetaData()
           throws MgmtException
        {
            return getAttributeMetaData("IDLE_TIMEOUT");
        }
        
        
        
    }


}

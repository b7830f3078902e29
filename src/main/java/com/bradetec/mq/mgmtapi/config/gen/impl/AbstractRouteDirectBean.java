/*
 * Gives typed access to the settings of a direct route: broker and node, target URL, user and
 * proxy credentials, one-way and content-reply timeouts and retry counts, grouping by URL, and a
 * map from JMS types to HTTP types. Each accessor forwards to an inherited typed attribute call on
 * MgmtBeanBase with a fixed key. Some string attributes also have a getter that takes a fallback
 * and returns it when the lookup throws AttributeNotFoundException. DIRECT_CONTENT_MAP is reached
 * through a map wrapper whose items are sub-beans. Wrappers come from the concrete subclasses in
 * RouteDirectBean.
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
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteDirectConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectBean;

/**
 * Abstract base for RouteDirectBean. It keeps no fields of its own; all state is in the attribute
 * store reached through the inherited calls.
 */
public abstract class AbstractRouteDirectBean extends MgmtBeanBase
    implements IRouteDirectConstants, IRouteDirectBean
{
    public AbstractRouteDirectBean( MgmtBeanFactory mgmtBeanFactory )
    {
        super( mgmtBeanFactory );
    }

    /**
     * The one-argument form lets AttributeNotFoundException propagate; use the overload below when
     * the attribute may be unset.
     */
    public String getContentReplyUserName()
        throws MgmtException
    {
        return getStringAttribute( "CONTENT_REPLY_USER_NAME" );
    }

    /**
     * Catches only AttributeNotFoundException. For example, getContentReplyUserName("none") on a
     * bean without this attribute returns "none", but any other MgmtException still propagates. A
     * null default is returned unchanged as null.
     */
    public String getContentReplyUserName(String defaultValue)
        throws MgmtException
    {
        String value;
        try {
            value = getStringAttribute( "CONTENT_REPLY_USER_NAME" );
        } catch ( AttributeNotFoundException e ) {
            value = defaultValue;
        }
        return value;
    }

    public void setContentReplyUserName( String contentReplyUserName )
        throws MgmtException
    {
        setStringAttribute( "CONTENT_REPLY_USER_NAME", contentReplyUserName );
    }

    public IMgmtAttributeMetaData getContentReplyUserNameMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("CONTENT_REPLY_USER_NAME");
	}

    /**
     * Returned as the stored string; no transformation happens in this class.
     */
    public String getProxyPassword()
        throws MgmtException
    {
        return getStringAttribute( "PROXY_PASSWORD" );
    }

    /**
     * Same fallback rule as the other defaulted getters: only a missing attribute yields
     * defaultValue.
     */
    public String getProxyPassword(String defaultValue)
        throws MgmtException
    {
        String value;
        try {
            value = getStringAttribute( "PROXY_PASSWORD" );
        } catch ( AttributeNotFoundException e ) {
            value = defaultValue;
        }
        return value;
    }

    public void setProxyPassword( String proxyPassword )
        throws MgmtException
    {
        setStringAttribute( "PROXY_PASSWORD", proxyPassword );
    }

    public IMgmtAttributeMetaData getProxyPasswordMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("PROXY_PASSWORD");
	}

    /**
     * Int attributes here, such as this timeout, have no fallback overload, so a missing value
     * surfaces as an exception from getIntegerAttribute.
     */
    public int getContentReplyTimeout()
        throws MgmtException
    {
        return getIntegerAttribute( "CONTENT_REPLY_TIMEOUT" );
    }

    public void setContentReplyTimeout( int contentReplyTimeout )
        throws MgmtException
    {
        setIntegerAttribute( "CONTENT_REPLY_TIMEOUT", contentReplyTimeout );
    }

    public IMgmtAttributeMetaData getContentReplyTimeoutMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("CONTENT_REPLY_TIMEOUT");
	}

    public String getProxyUserName()
        throws MgmtException
    {
        return getStringAttribute( "PROXY_USER_NAME" );
    }

    public String getProxyUserName(String defaultValue)
        throws MgmtException
    {
        String value;
        try {
            value = getStringAttribute( "PROXY_USER_NAME" );
        } catch ( AttributeNotFoundException e ) {
            value = defaultValue;
        }
        return value;
    }

    public void setProxyUserName( String proxyUserName )
        throws MgmtException
    {
        setStringAttribute( "PROXY_USER_NAME", proxyUserName );
    }

    public IMgmtAttributeMetaData getProxyUserNameMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("PROXY_USER_NAME");
	}

    /**
     * Boolean attributes are read through getBooleanAttribute and likewise have no fallback form.
     */
    public boolean getContentReply()
        throws MgmtException
    {
        return getBooleanAttribute( "CONTENT_REPLY" );
    }

    public void setContentReply( boolean contentReply )
        throws MgmtException
    {
        setBooleanAttribute( "CONTENT_REPLY", contentReply );
    }

    public IMgmtAttributeMetaData getContentReplyMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("CONTENT_REPLY");
	}

    /**
     * Creates a new wrapper around the existing DIRECT_CONTENT_MAP on each call (isNew false);
     * changes made through one wrapper go to the shared attribute store, not to a copy local to
     * the wrapper.
     */
    public IRouteDirectBean.IRoutingDirectContentMapType getDirectContentMap()
        throws MgmtException
    {
        return new RouteDirectBean.RoutingDirectContentMapType( this, "DIRECT_CONTENT_MAP", false );
    }

    public IMgmtAttributeMetaData getDirectContentMapMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("DIRECT_CONTENT_MAP");
	}

    /**
     * GROUP_BY_URL is a plain boolean flag; this class does not tie it to any other attribute.
     */
    public boolean getGroupByUrl()
        throws MgmtException
    {
        return getBooleanAttribute( "GROUP_BY_URL" );
    }

    public void setGroupByUrl( boolean groupByUrl )
        throws MgmtException
    {
        setBooleanAttribute( "GROUP_BY_URL", groupByUrl );
    }

    public IMgmtAttributeMetaData getGroupByUrlMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("GROUP_BY_URL");
	}

    /**
     * ONEWAY_RETRY_COUNT and ONEWAY_TIMEOUT below are separate ints; neither setter checks the
     * other.
     */
    public int getOnewayRetryCount()
        throws MgmtException
    {
        return getIntegerAttribute( "ONEWAY_RETRY_COUNT" );
    }

    public void setOnewayRetryCount( int onewayRetryCount )
        throws MgmtException
    {
        setIntegerAttribute( "ONEWAY_RETRY_COUNT", onewayRetryCount );
    }

    public IMgmtAttributeMetaData getOnewayRetryCountMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("ONEWAY_RETRY_COUNT");
	}

    /**
     * PROXY_URL is independent of PROXY_USER_NAME and PROXY_PASSWORD in this class; setting one
     * leaves the others unchanged.
     */
    public String getProxyUrl()
        throws MgmtException
    {
        return getStringAttribute( "PROXY_URL" );
    }

    public String getProxyUrl(String defaultValue)
        throws MgmtException
    {
        String value;
        try {
            value = getStringAttribute( "PROXY_URL" );
        } catch ( AttributeNotFoundException e ) {
            value = defaultValue;
        }
        return value;
    }

    public void setProxyUrl( String proxyUrl )
        throws MgmtException
    {
        setStringAttribute( "PROXY_URL", proxyUrl );
    }

    public IMgmtAttributeMetaData getProxyUrlMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("PROXY_URL");
	}

    public int getOnewayTimeout()
        throws MgmtException
    {
        return getIntegerAttribute( "ONEWAY_TIMEOUT" );
    }

    public void setOnewayTimeout( int onewayTimeout )
        throws MgmtException
    {
        setIntegerAttribute( "ONEWAY_TIMEOUT", onewayTimeout );
    }

    public IMgmtAttributeMetaData getOnewayTimeoutMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("ONEWAY_TIMEOUT");
	}

    /**
     * Throws when BROKER is unset; the overload below returns a fallback instead.
     */
    public String getBroker()
        throws MgmtException
    {
        return getStringAttribute( "BROKER" );
    }

    public String getBroker(String defaultValue)
        throws MgmtException
    {
        String value;
        try {
            value = getStringAttribute( "BROKER" );
        } catch ( AttributeNotFoundException e ) {
            value = defaultValue;
        }
        return value;
    }

    public void setBroker( String broker )
        throws MgmtException
    {
        setStringAttribute( "BROKER", broker );
    }

    public IMgmtAttributeMetaData getBrokerMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("BROKER");
	}

    /**
     * Unlike BROKER, NODE_NAME has no defaulted getter, so callers must handle
     * AttributeNotFoundException themselves.
     */
    public String getNodeName()
        throws MgmtException
    {
        return getStringAttribute( "NODE_NAME" );
    }

    public void setNodeName( String nodeName )
        throws MgmtException
    {
        setStringAttribute( "NODE_NAME", nodeName );
    }

    public IMgmtAttributeMetaData getNodeNameMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("NODE_NAME");
	}

    /**
     * Retry count for content replies, kept apart from ONEWAY_RETRY_COUNT.
     */
    public int getContentReplyRetryCount()
        throws MgmtException
    {
        return getIntegerAttribute( "CONTENT_REPLY_RETRY_COUNT" );
    }

    public void setContentReplyRetryCount( int contentReplyRetryCount )
        throws MgmtException
    {
        setIntegerAttribute( "CONTENT_REPLY_RETRY_COUNT", contentReplyRetryCount );
    }

    public IMgmtAttributeMetaData getContentReplyRetryCountMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("CONTENT_REPLY_RETRY_COUNT");
	}

    /**
     * Only read and metadata accessors are declared for DIRECT_TYPE, so this class cannot change
     * it.
     */
    public String getDirectType()
        throws MgmtException
    {
        return getStringAttribute( "DIRECT_TYPE" );
    }

    public IMgmtAttributeMetaData getDirectTypeMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("DIRECT_TYPE");
	}

    /**
     * URL has a setter but no fallback getter, so an unset value raises an exception.
     */
    public String getUrl()
        throws MgmtException
    {
        return getStringAttribute( "URL" );
    }

    public void setUrl( String url )
        throws MgmtException
    {
        setStringAttribute( "URL", url );
    }

    public IMgmtAttributeMetaData getUrlMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("URL");
	}

    /**
     * Like DIRECT_TYPE, DIRECT_FACTORY has only read and metadata accessors here.
     */
    public String getDirectFactory()
        throws MgmtException
    {
        return getStringAttribute( "DIRECT_FACTORY" );
    }

    public IMgmtAttributeMetaData getDirectFactoryMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("DIRECT_FACTORY");
	}

    /**
     * USER_NAME and USER_PASSWORD are stored as separate attributes from the proxy credentials.
     */
    public String getUserName()
        throws MgmtException
    {
        return getStringAttribute( "USER_NAME" );
    }

    public String getUserName(String defaultValue)
        throws MgmtException
    {
        String value;
        try {
            value = getStringAttribute( "USER_NAME" );
        } catch ( AttributeNotFoundException e ) {
            value = defaultValue;
        }
        return value;
    }

    public void setUserName( String userName )
        throws MgmtException
    {
        setStringAttribute( "USER_NAME", userName );
    }

    public IMgmtAttributeMetaData getUserNameMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("USER_NAME");
	}

    /**
     * RETRY_INTERVAL is stored as a plain int; this class checks no unit or range.
     */
    public int getRetryInterval()
        throws MgmtException
    {
        return getIntegerAttribute( "RETRY_INTERVAL" );
    }

    public void setRetryInterval( int retryInterval )
        throws MgmtException
    {
        setIntegerAttribute( "RETRY_INTERVAL", retryInterval );
    }

    public IMgmtAttributeMetaData getRetryIntervalMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("RETRY_INTERVAL");
	}

    /**
     * Read with the same getStringAttribute path as any other string; the one-argument form throws
     * when unset.
     */
    public String getUserPassword()
        throws MgmtException
    {
        return getStringAttribute( "USER_PASSWORD" );
    }

    public String getUserPassword(String defaultValue)
        throws MgmtException
    {
        String value;
        try {
            value = getStringAttribute( "USER_PASSWORD" );
        } catch ( AttributeNotFoundException e ) {
            value = defaultValue;
        }
        return value;
    }

    public void setUserPassword( String userPassword )
        throws MgmtException
    {
        setStringAttribute( "USER_PASSWORD", userPassword );
    }

    public IMgmtAttributeMetaData getUserPasswordMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("USER_PASSWORD");
	}


    /**
     * Map of content-mapping items held under DIRECT_CONTENT_MAP; key handling belongs to
     * MgmtMapBase.
     */
    public static class AbstractRoutingDirectContentMapType extends MgmtMapBase 
        implements IAbstractRouteDirectBean.IAbstractRoutingDirectContentMapType
    {
        public AbstractRoutingDirectContentMapType( IMgmtBase parent, String name, boolean isNew )
            throws MgmtException
        {
            super( parent, name, isNew );
        }
        /**
         * Wraps the stored item under key item with isNew false; the wrapper is built without
         * first checking that the key exists.
         */
        public IRouteDirectBean.IRoutingDirectContentMapItemType getItem( String item )
            throws MgmtException
        {
            return new RouteDirectBean.RoutingDirectContentMapItemType( this, item, false );
        }

        /**
         * New item under the placeholder name "item", matching getItemMetaData. Fill in its types,
         * then store it with addItem.
         */
        public IRouteDirectBean.IRoutingDirectContentMapItemType createItem()
            throws MgmtException
        {
            return new RouteDirectBean.RoutingDirectContentMapItemType( this, "item", true );
        }

        /**
         * Delegates to MgmtMapBase.add under the caller's key.
         */
        public void addItem( String key, IRouteDirectBean.IRoutingDirectContentMapItemType value )
            throws MgmtException
        {
            super.add( key, value );
        }

        /**
         * Removes by key through MgmtMapBase.delete.
         */
        public void deleteItem( String key )
            throws MgmtException
        {
            super.delete( key );
        }

        /**
         * Metadata is looked up under the item kind name, not under a specific key.
         */
        public IMgmtAttributeMetaData getItemMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("item");
        }
    }
                        
    /**
     * One mapping entry that pairs a JMS_TYPE string with an HTTP_TYPE string; the two are set
     * independently.
     */
    public static class AbstractRoutingDirectContentMapItemType extends MgmtSubBeanBase 
        implements IAbstractRouteDirectBean.IAbstractRoutingDirectContentMapItemType
    {
        public AbstractRoutingDirectContentMapItemType( IMgmtBase parent, String name, boolean isNew )
            throws MgmtException
        {
            super( parent, name, isNew );
        }
        /**
         * Stored as given; this class does not validate its format.
         */
        public String getJmsType()
            throws MgmtException
        {
            return getStringAttribute( "JMS_TYPE" );
        }

        public void setJmsType( String jmsType )
            throws MgmtException
        {
            setStringAttribute( "JMS_TYPE", jmsType );
        }

        public IMgmtAttributeMetaData getJmsTypeMetaData()
            throws MgmtException
	    {
		    return getAttributeMetaData("JMS_TYPE");
	    }

        /**
         * The HTTP-side half of the pair; no link to JMS_TYPE is enforced here.
         */
        public String getHttpType()
            throws MgmtException
        {
            return getStringAttribute( "HTTP_TYPE" );
        }

        public void setHttpType( String httpType )
            throws MgmtException
        {
            setStringAttribute( "HTTP_TYPE", httpType );
        }

        public IMgmtAttributeMetaData getHttpTypeMetaData()
            throws MgmtException
	    {
		    return getAttributeMetaData("HTTP_TYPE");
	    }

    }
}

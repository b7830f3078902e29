/*
 * Reads and writes the settings of one route bean, each under a fixed upper-case attribute name,
 * by calling the typed helpers inherited from MgmtBeanBase for strings, longs, booleans and ints.
 * Each attribute has a getter, a setter and a metadata getter, and all three use the same name
 * string. Some string and boolean attributes also have a getter that takes a default and returns
 * it when the lookup throws AttributeNotFoundException. The class declares no fields, and every
 * method hands its work to the base class.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.constants.IRouteSonicConstants;

/**
 * The class is abstract, so it is only used through a subclass, which supplies whatever
 * IRouteSonicBean needs beyond these accessors.
 */
public abstract class AbstractRouteSonicBean extends MgmtBeanBase implements IRouteSonicConstants, IRouteSonicBean
{
    /**
     * The factory goes straight to the base constructor, and nothing else is set up here.
     */
    public AbstractRouteSonicBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * Any failure to read PROXY_PASSWORD propagates from here; use the overload below when a
     * missing value should fall back to a default.
     */
    public String getProxyPassword() throws MgmtException
    {
        return getStringAttribute("PROXY_PASSWORD");
    }
    /**
     * Only AttributeNotFoundException is turned into defValue, and any other exception from the
     * lookup still propagates. Example: if the lookup throws AttributeNotFoundException,
     * getProxyPassword(null) returns null.
     */
    public String getProxyPassword(String defValue) throws MgmtException
    {
        try
        {
            return getStringAttribute("PROXY_PASSWORD");
        }
        catch(AttributeNotFoundException ex)
        {
            return defValue;
        }
    }
    /**
     * The key must match the getters and the metadata getter exactly, because the attribute is
     * found only by this string.
     */
    public void setProxyPassword(String value) throws MgmtException
    {
        setStringAttribute("PROXY_PASSWORD", value);
    }

    public IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException
    {
        return getAttributeMetaData("PROXY_PASSWORD");
    }

    /**
     * This long attribute has no overload that takes a default, so a failed lookup reaches the
     * caller as the exception from getLongAttribute.
     */
    public long getGlobalSubscriptionExpiration() throws MgmtException
    {
        return getLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
    }

    public void setGlobalSubscriptionExpiration(long value) throws MgmtException
    {
        setLongAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION", value);
    }

    public IMgmtAttributeMetaData getGlobalSubscriptionExpirationMetaData() throws MgmtException
    {
        return getAttributeMetaData("GLOBAL_SUBSCRIPTION_EXPIRATION");
    }

    /**
     * SEQUENTIAL, STATIC_ROUTING, LOAD_BALANCING and ADVERTISE have no overload that takes a
     * default, so callers must catch the exception themselves when a value may be absent.
     */
    public boolean getSequential() throws MgmtException
    {
        return getBooleanAttribute("SEQUENTIAL");
    }

    public void setSequential(boolean value) throws MgmtException
    {
        setBooleanAttribute("SEQUENTIAL", value);
    }

    public IMgmtAttributeMetaData getSequentialMetaData() throws MgmtException
    {
        return getAttributeMetaData("SEQUENTIAL");
    }

    public boolean getStaticRouting() throws MgmtException
    {
        return getBooleanAttribute("STATIC_ROUTING");
    }

    public void setStaticRouting(boolean value) throws MgmtException
    {
        setBooleanAttribute("STATIC_ROUTING", value);
    }

    public IMgmtAttributeMetaData getStaticRoutingMetaData() throws MgmtException
    {
        return getAttributeMetaData("STATIC_ROUTING");
    }

    /**
     * This plain string getter has no default overload, unlike the proxy, broker and user strings
     * in this class.
     */
    public String getUrls() throws MgmtException
    {
        return getStringAttribute("URLS");
    }

    public void setUrls(String value) throws MgmtException
    {
        setStringAttribute("URLS", value);
    }

    public IMgmtAttributeMetaData getUrlsMetaData() throws MgmtException
    {
        return getAttributeMetaData("URLS");
    }

    public boolean getLoadBalancing() throws MgmtException
    {
        return getBooleanAttribute("LOAD_BALANCING");
    }

    public void setLoadBalancing(boolean value) throws MgmtException
    {
        setBooleanAttribute("LOAD_BALANCING", value);
    }

    public IMgmtAttributeMetaData getLoadBalancingMetaData() throws MgmtException
    {
        return getAttributeMetaData("LOAD_BALANCING");
    }

    /**
     * This works like the PROXY_PASSWORD pair: the one-argument overload below catches only
     * AttributeNotFoundException.
     */
    public String getProxyUserName() throws MgmtException
    {
        return getStringAttribute("PROXY_USER_NAME");
    }
    public String getProxyUserName(String defValue) throws MgmtException
    {
        try
        {
            return getStringAttribute("PROXY_USER_NAME");
        }
        catch(AttributeNotFoundException ex)
        {
            return defValue;
        }
    }
    public void setProxyUserName(String value) throws MgmtException
    {
        setStringAttribute("PROXY_USER_NAME", value);
    }

    public IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("PROXY_USER_NAME");
    }

    public boolean getPropagateJmsxuserid() throws MgmtException
    {
        return getBooleanAttribute("PROPAGATE_JMSXUSERID");
    }
    /**
     * Example: getPropagateJmsxuserid(true) returns true when the lookup throws
     * AttributeNotFoundException; otherwise it returns the stored flag.
     */
    public boolean getPropagateJmsxuserid(boolean defValue) throws MgmtException
    {
        try
        {
            return getBooleanAttribute("PROPAGATE_JMSXUSERID");
        }
        catch(AttributeNotFoundException ex)
        {
            return defValue;
        }
    }
    public void setPropagateJmsxuserid(boolean value) throws MgmtException
    {
        setBooleanAttribute("PROPAGATE_JMSXUSERID", value);
    }

    public IMgmtAttributeMetaData getPropagateJmsxuseridMetaData() throws MgmtException
    {
        return getAttributeMetaData("PROPAGATE_JMSXUSERID");
    }

    public boolean getAdvertise() throws MgmtException
    {
        return getBooleanAttribute("ADVERTISE");
    }

    public void setAdvertise(boolean value) throws MgmtException
    {
        setBooleanAttribute("ADVERTISE", value);
    }

    public IMgmtAttributeMetaData getAdvertiseMetaData() throws MgmtException
    {
        return getAttributeMetaData("ADVERTISE");
    }

    public String getProxyUrl() throws MgmtException
    {
        return getStringAttribute("PROXY_URL");
    }
    /**
     * The fallback covers only a missing attribute, so a stored value is returned even when it
     * differs from defValue.
     */
    public String getProxyUrl(String defValue) throws MgmtException
    {
        try
        {
            return getStringAttribute("PROXY_URL");
        }
        catch(AttributeNotFoundException ex)
        {
            return defValue;
        }
    }
    public void setProxyUrl(String value) throws MgmtException
    {
        setStringAttribute("PROXY_URL", value);
    }

    public IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("PROXY_URL");
    }

    public String getBroker() throws MgmtException
    {
        return getStringAttribute("BROKER");
    }
    /**
     * Example: getBroker("") returns "" only when getStringAttribute throws
     * AttributeNotFoundException for BROKER.
     */
    public String getBroker(String defValue) throws MgmtException
    {
        try
        {
            return getStringAttribute("BROKER");
        }
        catch(AttributeNotFoundException ex)
        {
            return defValue;
        }
    }
    public void setBroker(String value) throws MgmtException
    {
        setStringAttribute("BROKER", value);
    }

    public IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException
    {
        return getAttributeMetaData("BROKER");
    }

    /**
     * NODE_NAME has no overload that takes a default, unlike BROKER and ROUTING_ACCEPTOR.
     */
    public String getNodeName() throws MgmtException
    {
        return getStringAttribute("NODE_NAME");
    }

    public void setNodeName(String value) throws MgmtException
    {
        setStringAttribute("NODE_NAME", value);
    }

    public IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("NODE_NAME");
    }

    public String getRoutingAcceptor() throws MgmtException
    {
        return getStringAttribute("ROUTING_ACCEPTOR");
    }
    /**
     * This has the same fallback rule as the other default-taking getters: only
     * AttributeNotFoundException yields defValue.
     */
    public String getRoutingAcceptor(String defValue) throws MgmtException
    {
        try
        {
            return getStringAttribute("ROUTING_ACCEPTOR");
        }
        catch(AttributeNotFoundException ex)
        {
            return defValue;
        }
    }
    public void setRoutingAcceptor(String value) throws MgmtException
    {
        setStringAttribute("ROUTING_ACCEPTOR", value);
    }

    public IMgmtAttributeMetaData getRoutingAcceptorMetaData() throws MgmtException
    {
        return getAttributeMetaData("ROUTING_ACCEPTOR");
    }

    /**
     * The value is read through getIntegerAttribute, and the setter takes an int, so a value
     * beyond the int range cannot be passed in through this class.
     */
    public int getIdleTimeout() throws MgmtException
    {
        return getIntegerAttribute("IDLE_TIMEOUT");
    }

    public void setIdleTimeout(int value) throws MgmtException
    {
        setIntegerAttribute("IDLE_TIMEOUT", value);
    }

    public IMgmtAttributeMetaData getIdleTimeoutMetaData() throws MgmtException
    {
        return getAttributeMetaData("IDLE_TIMEOUT");
    }

    public String getUserName() throws MgmtException
    {
        return getStringAttribute("USER_NAME");
    }
    /**
     * A null defValue is returned unchanged, so callers who pass null must handle a null result.
     */
    public String getUserName(String defValue) throws MgmtException
    {
        try
        {
            return getStringAttribute("USER_NAME");
        }
        catch(AttributeNotFoundException ex)
        {
            return defValue;
        }
    }
    public void setUserName(String value) throws MgmtException
    {
        setStringAttribute("USER_NAME", value);
    }

    public IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER_NAME");
    }

    public String getUserPassword() throws MgmtException
    {
        return getStringAttribute("USER_PASSWORD");
    }
    /**
     * This has the same fallback as getUserName(String): other MgmtExceptions propagate rather
     * than returning defValue.
     */
    public String getUserPassword(String defValue) throws MgmtException
    {
        try
        {
            return getStringAttribute("USER_PASSWORD");
        }
        catch(AttributeNotFoundException ex)
        {
            return defValue;
        }
    }
    public void setUserPassword(String value) throws MgmtException
    {
        setStringAttribute("USER_PASSWORD", value);
    }

    public IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER_PASSWORD");
    }

 }

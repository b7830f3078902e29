/*
 * Wraps a configuration record in typed accessors: every getter, setter and *MetaData method
 * passes one fixed key, such as "TIMEOUT" or "DELIVERY_MODE", to the inherited keyed attribute
 * methods for strings, booleans, ints or longs, and the class keeps no values of its own. Getters
 * and setters pair on identical keys, so a write is seen by the next read of the same key.
 * NOTIFY_UNDELIVERED, UNDELIVERED_DESTINATION_NAME and PRESERVE_UNDELIVERED also offer an overload
 * that swaps a missing attribute for a caller's default. Authentication settings live in a nested
 * sub-bean that is created on each request and attached to this bean as its parent.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorUrlSendReplyConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlSendReplyBean;

/**
 * No fields are declared, so each method's behaviour is fixed entirely by the key literal it
 * passes; a mistyped key reads or writes a different attribute.
 */
public abstract class AbstractAcceptorUrlSendReplyBean
  extends MgmtBeanBase
  implements IAcceptorUrlSendReplyConstants, IAcceptorUrlSendReplyBean
{
  /**
   * Only forwards the factory to the base constructor; nothing here stores it.
   */
  public AbstractAcceptorUrlSendReplyBean(MgmtBeanFactory factory)
  {
    super(factory);
  }

  /**
   * TYPE is exposed for reading and for metadata only; this class offers no setter for it.
   */
  public String getType()
    throws MgmtException
  {
    return getStringAttribute("TYPE");
  }

  public IMgmtAttributeMetaData getTypeMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("TYPE");
  }

  public String getDestinationType()
    throws MgmtException
  {
    return getStringAttribute("DESTINATION_TYPE");
  }

  public void setDestinationType(String value)
    throws MgmtException
  {
    setStringAttribute("DESTINATION_TYPE", value);
  }

  public IMgmtAttributeMetaData getDestinationTypeMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("DESTINATION_TYPE");
  }

  public String getDestinationName()
    throws MgmtException
  {
    return getStringAttribute("DESTINATION_NAME");
  }

  public void setDestinationName(String value)
    throws MgmtException
  {
    setStringAttribute("DESTINATION_NAME", value);
  }

  public IMgmtAttributeMetaData getDestinationNameMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("DESTINATION_NAME");
  }

  public boolean getNotifyUndelivered()
    throws MgmtException
  {
    return getBooleanAttribute("NOTIFY_UNDELIVERED");
  }

  /**
   * If NOTIFY_UNDELIVERED is missing, the lookup's AttributeNotFoundException is swallowed and
   * defValue is returned, so getNotifyUndelivered(false) yields false for an unset record; other
   * MgmtException subtypes are not caught and still propagate.
   */
  public boolean getNotifyUndelivered(boolean defValue)
    throws MgmtException
  {
    try
    {
      return getBooleanAttribute("NOTIFY_UNDELIVERED");
    }
    catch (AttributeNotFoundException e)
    {
    }
    // Only reachable through the empty catch, since a successful lookup returns from inside the
    // try.
    return defValue;
  }

  public void setNotifyUndelivered(boolean value)
    throws MgmtException
  {
    setBooleanAttribute("NOTIFY_UNDELIVERED", value);
  }

  public IMgmtAttributeMetaData getNotifyUndeliveredMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("NOTIFY_UNDELIVERED");
  }

  public String getUndeliveredDestinationName()
    throws MgmtException
  {
    return getStringAttribute("UNDELIVERED_DESTINATION_NAME");
  }

  /**
   * String defaulting works the same way: for an unset UNDELIVERED_DESTINATION_NAME,
   * getUndeliveredDestinationName("dlq") returns "dlq", and a stored value is returned regardless
   * of the argument.
   */
  public String getUndeliveredDestinationName(String defValue)
    throws MgmtException
  {
    try
    {
      return getStringAttribute("UNDELIVERED_DESTINATION_NAME");
    }
    catch (AttributeNotFoundException e)
    {
    }
    return defValue;
  }

  public void setUndeliveredDestinationName(String value)
    throws MgmtException
  {
    setStringAttribute("UNDELIVERED_DESTINATION_NAME", value);
  }

  public IMgmtAttributeMetaData getUndeliveredDestinationNameMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("UNDELIVERED_DESTINATION_NAME");
  }

  public int getPriority()
    throws MgmtException
  {
    return getIntegerAttribute("PRIORITY");
  }

  public void setPriority(int value)
    throws MgmtException
  {
    setIntegerAttribute("PRIORITY", value);
  }

  public IMgmtAttributeMetaData getPriorityMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("PRIORITY");
  }

  /**
   * TIMEOUT, like TIME_TO_LIVE, is stored through the long attribute methods, whereas PRIORITY
   * uses the integer ones; a changed getter type must be matched in its setter.
   */
  public long getTimeout()
    throws MgmtException
  {
    return getLongAttribute("TIMEOUT");
  }

  public void setTimeout(long value)
    throws MgmtException
  {
    setLongAttribute("TIMEOUT", value);
  }

  public IMgmtAttributeMetaData getTimeoutMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("TIMEOUT");
  }

  public String getUser()
    throws MgmtException
  {
    return getStringAttribute("USER");
  }

  public void setUser(String value)
    throws MgmtException
  {
    setStringAttribute("USER", value);
  }

  public IMgmtAttributeMetaData getUserMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("USER");
  }

  /**
   * Each call constructs a fresh sub-bean over the existing "AUTHENTICATION" group, with isNew
   * false, rather than reusing one, so callers should not rely on object identity between calls.
   */
  public IAcceptorUrlSendReplyBean.IAcceptorDirectAuthenticationType getAuthentication()
    throws MgmtException
  {
    return new AcceptorUrlSendReplyBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);
  }

  public IMgmtAttributeMetaData getAuthenticationMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("AUTHENTICATION");
  }

  public long getTimeToLive()
    throws MgmtException
  {
    return getLongAttribute("TIME_TO_LIVE");
  }

  public void setTimeToLive(long value)
    throws MgmtException
  {
    setLongAttribute("TIME_TO_LIVE", value);
  }

  public IMgmtAttributeMetaData getTimeToLiveMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("TIME_TO_LIVE");
  }

  public String getUrl()
    throws MgmtException
  {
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

  public String getDeliveryMode()
    throws MgmtException
  {
    return getStringAttribute("DELIVERY_MODE");
  }

  public void setDeliveryMode(String value)
    throws MgmtException
  {
    setStringAttribute("DELIVERY_MODE", value);
  }

  public IMgmtAttributeMetaData getDeliveryModeMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("DELIVERY_MODE");
  }

  public String getUndeliveredDestinationType()
    throws MgmtException
  {
    return getStringAttribute("UNDELIVERED_DESTINATION_TYPE");
  }

  public void setUndeliveredDestinationType(String value)
    throws MgmtException
  {
    setStringAttribute("UNDELIVERED_DESTINATION_TYPE", value);
  }

  public IMgmtAttributeMetaData getUndeliveredDestinationTypeMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("UNDELIVERED_DESTINATION_TYPE");
  }

  public boolean getPreserveUndelivered()
    throws MgmtException
  {
    return getBooleanAttribute("PRESERVE_UNDELIVERED");
  }

  /**
   * Same pattern as the other defaulting getters: only absence of PRESERVE_UNDELIVERED maps to
   * defValue, and any other failure surfaces to the caller.
   */
  public boolean getPreserveUndelivered(boolean defValue)
    throws MgmtException
  {
    try
    {
      return getBooleanAttribute("PRESERVE_UNDELIVERED");
    }
    catch (AttributeNotFoundException e)
    {
    }
    return defValue;
  }

  public void setPreserveUndelivered(boolean value)
    throws MgmtException
  {
    setBooleanAttribute("PRESERVE_UNDELIVERED", value);
  }

  public IMgmtAttributeMetaData getPreserveUndeliveredMetaData()
    throws MgmtException
  {
    return getAttributeMetaData("PRESERVE_UNDELIVERED");
  }

  /**
   * Nested sub-bean holding the AUTHENTICATION flags HTTP_HEADER, CONFIG_USER, HTTP_BASIC and
   * SSL_CERTIFICATE, each a boolean with a getter, a setter and a metadata accessor; there are no
   * defaulting overloads here, so an unset flag is reported however the base class reports it.
   */
  public static class AbstractAcceptorDirectAuthenticationType extends MgmtSubBeanBase
    implements IAbstractAcceptorUrlSendReplyBean.IAbstractAcceptorDirectAuthenticationType
  {
    /**
     * Passes parent, name and isNew unchanged to the base constructor; getAuthentication supplies
     * this bean, "AUTHENTICATION" and false.
     */
    public AbstractAcceptorDirectAuthenticationType(IMgmtBase parent, String name, boolean isNew)
      throws MgmtException
    {
      super(parent, name, isNew);
    }

    /**
     * Each flag is stored under its own key, so setting one leaves the others untouched, and any
     * combination can be true together.
     */
    public boolean getHttpHeader()
      throws MgmtException
    {
      return getBooleanAttribute("HTTP_HEADER");
    }

    public void setHttpHeader(boolean value)
      throws MgmtException
    {
      setBooleanAttribute("HTTP_HEADER", value);
    }

    public IMgmtAttributeMetaData getHttpHeaderMetaData()
      throws MgmtException
    {
      return getAttributeMetaData("HTTP_HEADER");
    }

    public boolean getConfigUser()
      throws MgmtException
    {
      return getBooleanAttribute("CONFIG_USER");
    }

    public void setConfigUser(boolean value)
      throws MgmtException
    {
      setBooleanAttribute("CONFIG_USER", value);
    }

    public IMgmtAttributeMetaData getConfigUserMetaData()
      throws MgmtException
    {
      return getAttributeMetaData("CONFIG_USER");
    }

    public boolean getHttpBasic()
      throws MgmtException
    {
      return getBooleanAttribute("HTTP_BASIC");
    }

    public void setHttpBasic(boolean value)
      throws MgmtException
    {
      setBooleanAttribute("HTTP_BASIC", value);
    }

    public IMgmtAttributeMetaData getHttpBasicMetaData()
      throws MgmtException
    {
      return getAttributeMetaData("HTTP_BASIC");
    }

    public boolean getSslCertificate()
      throws MgmtException
    {
      return getBooleanAttribute("SSL_CERTIFICATE");
    }

    public void setSslCertificate(boolean value)
      throws MgmtException
    {
      setBooleanAttribute("SSL_CERTIFICATE", value);
    }

    public IMgmtAttributeMetaData getSslCertificateMetaData()
      throws MgmtException
    {
      return getAttributeMetaData("SSL_CERTIFICATE");
    }
  }
}

/*
 * Exposes a JMS URL receive acceptor's attributes USER, TYPE and URL, plus the AUTHENTICATION
 * sub-bean, as typed accessors. Each accessor forwards a fixed key to the inherited string and
 * metadata methods of MgmtBeanBase. AUTHENTICATION is read through a wrapper built fresh on each
 * call with this bean as parent, and its four flags go through boolean accessors.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorJmsUrlReceiveConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorJmsUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlReceiveBean;

/**
 * Left abstract, and the constructor only passes the factory to MgmtBeanBase, so a concrete
 * subclass supplies instances.
 */
public abstract class AbstractAcceptorJmsUrlReceiveBean extends MgmtBeanBase implements IAcceptorJmsUrlReceiveConstants, IAcceptorJmsUrlReceiveBean
{
	public AbstractAcceptorJmsUrlReceiveBean(MgmtBeanFactory factory)
	{
		super(factory);
	}
	


	public String getUser() throws MgmtException	{	return getStringAttribute( "USER" );	}
	/**
	 * USER is the only attribute here with a defValue overload. If the lookup throws
	 * AttributeNotFoundException, defValue is returned and any other MgmtException propagates.
	 */
	public String getUser(String defValue) throws MgmtException	{	try{ return getStringAttribute( "USER" ); } catch(AttributeNotFoundException e ) { return defValue; } }
	public void setUser(String value) throws MgmtException	{	setStringAttribute( "USER", value );	}
	/**
	 * TYPE has no setter, so this bean only reads it.
	 */
	public String getType() throws MgmtException	{	return getStringAttribute( "TYPE" );	}
	/**
	 * Returns a new wrapper on each call with bAdd false. No setter or create method exists for
	 * AUTHENTICATION on this bean.
	 */
	public IAcceptorJmsUrlReceiveBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException {    return new AcceptorJmsUrlReceiveBean.AcceptorDirectAuthenticationType(this, "AUTHENTICATION", false);	}
	public String getUrl() throws MgmtException	{	return getStringAttribute( "URL" );	}
	public void setUrl(String value) throws MgmtException	{	setStringAttribute( "URL", value );	}

	public IMgmtAttributeMetaData getUserMetaData()  throws MgmtException{  return getAttributeMetaData("USER"); }
	public IMgmtAttributeMetaData getTypeMetaData()  throws MgmtException{  return getAttributeMetaData("TYPE"); }
	public IMgmtAttributeMetaData getAuthenticationMetaData()  throws MgmtException{  return getAttributeMetaData("AUTHENTICATION"); }
	public IMgmtAttributeMetaData getUrlMetaData()  throws MgmtException{  return getAttributeMetaData("URL"); }	
	


	public static class AbstractAcceptorDirectAuthenticationType extends MgmtSubBeanBase implements  IAbstractAcceptorJmsUrlReceiveBean.IAbstractAcceptorDirectAuthenticationType
	{
		public AbstractAcceptorDirectAuthenticationType(IMgmtBase parent, String sAttributeName, boolean bAdd) throws MgmtException
		{
			super(parent, sAttributeName, bAdd);
		}
	
		/**
		 * All four flags are primitive booleans without defValue overloads. A missing flag
		 * surfaces only as a thrown exception, never as a default.
		 */
		public boolean getHttpHeader() throws MgmtException	{	return getBooleanAttribute( "HTTP_HEADER" );	}
		public void setHttpHeader(boolean value) throws MgmtException	{	setBooleanAttribute( "HTTP_HEADER", value );	}
		public boolean getConfigUser() throws MgmtException	{	return getBooleanAttribute( "CONFIG_USER" );	}
		public void setConfigUser(boolean value) throws MgmtException	{	setBooleanAttribute( "CONFIG_USER", value );	}
		public boolean getHttpBasic() throws MgmtException	{	return getBooleanAttribute( "HTTP_BASIC" );	}
		public void setHttpBasic(boolean value) throws MgmtException	{	setBooleanAttribute( "HTTP_BASIC", value );	}
		public boolean getSslCertificate() throws MgmtException	{	return getBooleanAttribute( "SSL_CERTIFICATE" );	}
		public void setSslCertificate(boolean value) throws MgmtException	{	setBooleanAttribute( "SSL_CERTIFICATE", value );	}

		/**
		 * These metadata lookups must keep the same keys as the flag accessors above, or the
		 * metadata describes a different attribute.
		 */
		public IMgmtAttributeMetaData getHttpHeaderMetaData()  throws MgmtException{  return getAttributeMetaData("HTTP_HEADER"); }		
		public IMgmtAttributeMetaData getConfigUserMetaData()  throws MgmtException{  return getAttributeMetaData("CONFIG_USER"); }		
		public IMgmtAttributeMetaData getHttpBasicMetaData()  throws MgmtException{  return getAttributeMetaData("HTTP_BASIC"); }		
		public IMgmtAttributeMetaData getSslCertificateMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_CERTIFICATE"); }
	}		
	
	
	
}

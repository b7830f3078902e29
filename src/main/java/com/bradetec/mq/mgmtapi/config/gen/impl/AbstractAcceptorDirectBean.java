/*
 * Exposes an acceptor's management attributes as typed getters and setters, each forwarding a
 * fixed upper-case key to the inherited accessors such as getStringAttribute, setStringAttribute
 * and getAttributeMetaData. Nested values are reached through wrapper objects. The PROTOCOLS map
 * and the SSL_PARAMETERS sub-bean hang off this bean, and SSL_PARAMETERS in turn holds
 * JSSE_PARAMETERS. Each wrapper is newly built on every call from its parent and an attribute
 * name. Getters with a defValue overload turn AttributeNotFoundException into that default, while
 * plain getters let it propagate, and every attribute has a matching MetaData method keyed by the
 * same string.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorDirectConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorDirectBean;

/**
 * Left abstract, and the constructor only hands the factory to MgmtBeanBase, so instances come
 * from a concrete subclass. Implementing IAcceptorDirectConstants makes its constants visible
 * unqualified, though the accessors below pass string literals instead.
 */
public abstract class AbstractAcceptorDirectBean extends MgmtBeanBase implements IAcceptorDirectConstants, IAcceptorDirectBean
{
	public AbstractAcceptorDirectBean(MgmtBeanFactory factory)
	{
		super(factory);
	}
	


	/**
	 * ACCEPTOR_TYPE has a getter but no setter and no defValue overload here. A missing value
	 * therefore reaches the caller as whatever MgmtException getStringAttribute throws.
	 */
	public String getAcceptorType() throws MgmtException	{	return getStringAttribute( "ACCEPTOR_TYPE" );	}
	/**
	 * Every call returns a new map wrapper built from this bean and the key PROTOCOLS with bAdd
	 * false. There is no setter or create method for this map on the bean, so entries change only
	 * through addItem and deleteItem on the returned wrapper.
	 */
	public IAcceptorDirectBean.IAcceptorProtocolMapType getProtocols() throws MgmtException {    return new AcceptorDirectBean.AcceptorProtocolMapType(this, "PROTOCOLS", false);	}
	/**
	 * ACCEPTOR_URL and ACCEPTOR_NAME can be read and written but have no defValue overload, unlike
	 * ACCEPTOR_EXTERNAL_URL below.
	 */
	public String getAcceptorUrl() throws MgmtException	{	return getStringAttribute( "ACCEPTOR_URL" );	}
	public void setAcceptorUrl(String value) throws MgmtException	{	setStringAttribute( "ACCEPTOR_URL", value );	}
	public String getAcceptorName() throws MgmtException	{	return getStringAttribute( "ACCEPTOR_NAME" );	}
	public void setAcceptorName(String value) throws MgmtException	{	setStringAttribute( "ACCEPTOR_NAME", value );	}
	public String getAcceptorExternalUrl() throws MgmtException	{	return getStringAttribute( "ACCEPTOR_EXTERNAL_URL" );	}
	/**
	 * If the lookup throws AttributeNotFoundException, defValue is returned as given, which may be
	 * null. Any other MgmtException still propagates. Every defValue overload below follows this
	 * same pattern.
	 */
	public String getAcceptorExternalUrl(String defValue) throws MgmtException	{	try{ return getStringAttribute( "ACCEPTOR_EXTERNAL_URL" ); } catch(AttributeNotFoundException e ) { return defValue; } }
	public void setAcceptorExternalUrl(String value) throws MgmtException	{	setStringAttribute( "ACCEPTOR_EXTERNAL_URL", value );	}
	/**
	 * Each call yields a fresh SslParametersType with bAdd false. Unlike JSSE_PARAMETERS inside
	 * it, the outer bean offers neither a setter nor a create method for SSL_PARAMETERS.
	 */
	public IAcceptorDirectBean.ISslParametersType getSslParameters() throws MgmtException {    return new AcceptorDirectBean.SslParametersType(this, "SSL_PARAMETERS", false);	}

	/**
	 * The metadata lookups use the same literal keys as the accessors above. Renaming a key in one
	 * place but not the other makes the getter and its metadata refer to different attributes.
	 */
	public IMgmtAttributeMetaData getAcceptorTypeMetaData()  throws MgmtException{  return getAttributeMetaData("ACCEPTOR_TYPE"); }
	public IMgmtAttributeMetaData getProtocolsMetaData()  throws MgmtException{  return getAttributeMetaData("PROTOCOLS"); }
	public IMgmtAttributeMetaData getAcceptorUrlMetaData()  throws MgmtException{  return getAttributeMetaData("ACCEPTOR_URL"); }
	public IMgmtAttributeMetaData getAcceptorNameMetaData()  throws MgmtException{  return getAttributeMetaData("ACCEPTOR_NAME"); }
	public IMgmtAttributeMetaData getAcceptorExternalUrlMetaData()  throws MgmtException{  return getAttributeMetaData("ACCEPTOR_EXTERNAL_URL"); }
	public IMgmtAttributeMetaData getSslParametersMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_PARAMETERS"); }	
	


	/**
	 * Wraps a map-valued attribute whose entries are keyed by string, with values handled as
	 * IMgmtBeanBase. The parent and attribute name are passed straight to MgmtMapBase.
	 */
	public static class AbstractAcceptorProtocolMapType extends MgmtMapBase implements IAbstractAcceptorDirectBean.IAbstractAcceptorProtocolMapType
	{
		public AbstractAcceptorProtocolMapType(IMgmtBase parent, String sAttributeName, boolean bAdd) throws MgmtException
		{
			super(parent, sAttributeName, bAdd);
		}
		
		/**
		 * The cast assumes each stored entry implements IMgmtBeanBase. A value of any other type
		 * fails here with ClassCastException rather than inside the map base.
		 */
		public IMgmtBeanBase getItem(String sName) throws MgmtException { return (IMgmtBeanBase)super.getAttribute(sName); }       
		public void addItem(String key, IMgmtBeanBase value) throws MgmtException {  super.add(key, value);	}
		public void	deleteItem (String key) throws MgmtException  {  super.delete(key); }
        /**
         * Asks for metadata under the fixed name "item" rather than any entry key, so the result
         * does not vary with the key a caller uses in getItem, addItem or deleteItem.
         */
        public IMgmtAttributeMetaData getItemMetaData()  throws MgmtException{  return getAttributeMetaData( "item" ); }
	}
	
	/**
	 * Holds the SSL attributes of the acceptor and serves as the parent object passed to the JSSE
	 * wrapper in getJsseParameters and createJsseParameters.
	 */
	public static class AbstractSslParametersType extends MgmtSubBeanBase implements IAbstractAcceptorDirectBean.IAbstractSslParametersType
	{
		public AbstractSslParametersType(IMgmtBase parent, String sAttributeName, boolean bAdd) throws MgmtException
		{
			super(parent, sAttributeName, bAdd);
		}
	
		/**
		 * The primitive boolean return cannot express absence as null. The plain getter therefore
		 * reports a missing value only by throwing, while the overload on the next line
		 * substitutes defValue.
		 */
		public boolean getSslClientAuthentication() throws MgmtException	{	return getBooleanAttribute( "SSL_CLIENT_AUTHENTICATION" );	}
		public boolean getSslClientAuthentication(boolean defValue) throws MgmtException	{	try{ return getBooleanAttribute( "SSL_CLIENT_AUTHENTICATION" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setSslClientAuthentication(boolean value) throws MgmtException	{	setBooleanAttribute( "SSL_CLIENT_AUTHENTICATION", value );	}
		public String getSslCertificateChainForm() throws MgmtException	{	return getStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM" );	}
		public String getSslCertificateChainForm(String defValue) throws MgmtException	{	try{ return getStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setSslCertificateChainForm(String value) throws MgmtException	{	setStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM", value );	}
		public String getSslPrivateKey() throws MgmtException	{	return getStringAttribute( "SSL_PRIVATE_KEY" );	}
		public String getSslPrivateKey(String defValue) throws MgmtException	{	try{ return getStringAttribute( "SSL_PRIVATE_KEY" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setSslPrivateKey(String value) throws MgmtException	{	setStringAttribute( "SSL_PRIVATE_KEY", value );	}
		public String getSslCaCertificatesDir() throws MgmtException	{	return getStringAttribute( "SSL_CA_CERTIFICATES_DIR" );	}
		public String getSslCaCertificatesDir(String defValue) throws MgmtException	{	try{ return getStringAttribute( "SSL_CA_CERTIFICATES_DIR" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setSslCaCertificatesDir(String value) throws MgmtException	{	setStringAttribute( "SSL_CA_CERTIFICATES_DIR", value );	}
		public String getSslCipherSuites() throws MgmtException	{	return getStringAttribute( "SSL_CIPHER_SUITES" );	}
		public String getSslCipherSuites(String defValue) throws MgmtException	{	try{ return getStringAttribute( "SSL_CIPHER_SUITES" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setSslCipherSuites(String value) throws MgmtException	{	setStringAttribute( "SSL_CIPHER_SUITES", value );	}
		public String getSslCertificateChain() throws MgmtException	{	return getStringAttribute( "SSL_CERTIFICATE_CHAIN" );	}
		public String getSslCertificateChain(String defValue) throws MgmtException	{	try{ return getStringAttribute( "SSL_CERTIFICATE_CHAIN" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setSslCertificateChain(String value) throws MgmtException	{	setStringAttribute( "SSL_CERTIFICATE_CHAIN", value );	}
		/**
		 * getJsseParameters and createJsseParameters build the same wrapper type on the same key
		 * and differ only in bAdd, false here and true in the create variant. Each call returns a
		 * new wrapper object.
		 */
		public IAcceptorDirectBean.IJsseParametersType getJsseParameters() throws MgmtException {    return new AcceptorDirectBean.JsseParametersType(this, "JSSE_PARAMETERS", false);	}
		/**
		 * Stores the given wrapper through the generic setAttribute of the base class rather than
		 * a typed setter, under the same JSSE_PARAMETERS key the getter reads.
		 */
		public void setJsseParameters(IAcceptorDirectBean.IJsseParametersType  value)throws MgmtException { super.setAttribute( "JSSE_PARAMETERS", value ); }
		public IAcceptorDirectBean.IJsseParametersType createJsseParameters() throws MgmtException {  return new AcceptorDirectBean.JsseParametersType(this, "JSSE_PARAMETERS", true); 	}		        
		public String getSslPrivateKeyPassword() throws MgmtException	{	return getStringAttribute( "SSL_PRIVATE_KEY_PASSWORD" );	}
		public String getSslPrivateKeyPassword(String defValue) throws MgmtException	{	try{ return getStringAttribute( "SSL_PRIVATE_KEY_PASSWORD" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setSslPrivateKeyPassword(String value) throws MgmtException	{	setStringAttribute( "SSL_PRIVATE_KEY_PASSWORD", value );	}

		public IMgmtAttributeMetaData getSslClientAuthenticationMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_CLIENT_AUTHENTICATION"); }		
		public IMgmtAttributeMetaData getSslCertificateChainFormMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_CERTIFICATE_CHAIN_FORM"); }		
		public IMgmtAttributeMetaData getSslPrivateKeyMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_PRIVATE_KEY"); }		
		public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_CA_CERTIFICATES_DIR"); }		
		public IMgmtAttributeMetaData getSslCipherSuitesMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_CIPHER_SUITES"); }		
		public IMgmtAttributeMetaData getSslCertificateChainMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_CERTIFICATE_CHAIN"); }		
		public IMgmtAttributeMetaData getJsseParametersMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_PARAMETERS"); }		
		public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData()  throws MgmtException{  return getAttributeMetaData("SSL_PRIVATE_KEY_PASSWORD"); }
	}
	
	/**
	 * Instances are built by AbstractSslParametersType with that SSL sub-bean as parent, so JSSE
	 * values sit one level below SSL_PARAMETERS.
	 */
	public static class AbstractJsseParametersType extends MgmtSubBeanBase implements IAbstractAcceptorDirectBean.IAbstractJsseParametersType
	{
		public AbstractJsseParametersType(IMgmtBase parent, String sAttributeName, boolean bAdd) throws MgmtException
		{
			super(parent, sAttributeName, bAdd);
		}
	
		public String getJsseKeystorePassword() throws MgmtException	{	return getStringAttribute( "JSSE_KEYSTORE_PASSWORD" );	}
		public String getJsseKeystorePassword(String defValue) throws MgmtException	{	try{ return getStringAttribute( "JSSE_KEYSTORE_PASSWORD" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setJsseKeystorePassword(String value)  throws MgmtException {  setStringAttribute( "JSSE_KEYSTORE_PASSWORD", value );	}
		public String getJsseTrustmanager() throws MgmtException	{	return getStringAttribute( "JSSE_TRUSTMANAGER" );	}
		public String getJsseTrustmanager(String defValue) throws MgmtException	{	try{ return getStringAttribute( "JSSE_TRUSTMANAGER" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setJsseTrustmanager(String value)  throws MgmtException {  setStringAttribute( "JSSE_TRUSTMANAGER", value );	}
		public String getJsseKeystoreLocation() throws MgmtException	{	return getStringAttribute( "JSSE_KEYSTORE_LOCATION" );	}
		public String getJsseKeystoreLocation(String defValue) throws MgmtException	{	try{ return getStringAttribute( "JSSE_KEYSTORE_LOCATION" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setJsseKeystoreLocation(String value)  throws MgmtException {  setStringAttribute( "JSSE_KEYSTORE_LOCATION", value );	}
		public String getJsseTruststorePassword() throws MgmtException	{	return getStringAttribute( "JSSE_TRUSTSTORE_PASSWORD" );	}
		public String getJsseTruststorePassword(String defValue) throws MgmtException	{	try{ return getStringAttribute( "JSSE_TRUSTSTORE_PASSWORD" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setJsseTruststorePassword(String value)  throws MgmtException {  setStringAttribute( "JSSE_TRUSTSTORE_PASSWORD", value );	}
		/**
		 * JSSE_TRUSTSTORE_TYPE and JSSE_KEYSTORE_TYPE have no defValue overloads, unlike the other
		 * JSSE attributes. A caller treating them as optional must catch
		 * AttributeNotFoundException itself.
		 */
		public String getJsseTruststoreType() throws MgmtException	{	return getStringAttribute( "JSSE_TRUSTSTORE_TYPE" );	}
		public void setJsseTruststoreType(String value) throws MgmtException	{	setStringAttribute( "JSSE_TRUSTSTORE_TYPE", value );	}
		public String getJsseKeystoreType() throws MgmtException	{	return getStringAttribute( "JSSE_KEYSTORE_TYPE" );	}
		public void setJsseKeystoreType(String value) throws MgmtException	{	setStringAttribute( "JSSE_KEYSTORE_TYPE", value );	}
		public String getJsseKeystoreAlias() throws MgmtException	{	return getStringAttribute( "JSSE_KEYSTORE_ALIAS" );	}
		public String getJsseKeystoreAlias(String defValue) throws MgmtException	{	try{ return getStringAttribute( "JSSE_KEYSTORE_ALIAS" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setJsseKeystoreAlias(String value)  throws MgmtException {  setStringAttribute( "JSSE_KEYSTORE_ALIAS", value );	}
		public String getJsseTruststoreLocation() throws MgmtException	{	return getStringAttribute( "JSSE_TRUSTSTORE_LOCATION" );	}
		public String getJsseTruststoreLocation(String defValue) throws MgmtException	{	try{ return getStringAttribute( "JSSE_TRUSTSTORE_LOCATION" ); } catch(AttributeNotFoundException e ) { return defValue; } }
		public void setJsseTruststoreLocation(String value)  throws MgmtException {  setStringAttribute( "JSSE_TRUSTSTORE_LOCATION", value );	}

		/**
		 * Each metadata method uses the same key as its getter and setter above, one for each of
		 * the eight JSSE attributes.
		 */
		public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_KEYSTORE_PASSWORD"); }		
		public IMgmtAttributeMetaData getJsseTrustmanagerMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_TRUSTMANAGER"); }		
		public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_KEYSTORE_LOCATION"); }		
		public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_TRUSTSTORE_PASSWORD"); }		
		public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_TRUSTSTORE_TYPE"); }		
		public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_KEYSTORE_TYPE"); }		
		public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_KEYSTORE_ALIAS"); }		
		public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData()  throws MgmtException{  return getAttributeMetaData("JSSE_TRUSTSTORE_LOCATION"); }
	}	
	
	
	
}

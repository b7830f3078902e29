/*
 * Maps an authorization ACL bean onto typed accessors over named attributes kept by MgmtBeanBase.
 * Six values are plain strings handled by the string helpers, and AUTHENTICATION_DOMAIN is a
 * reference to another bean handled by the reference helpers. Each attribute has a getter, a
 * setter and a MetaData lookup sharing one literal key, so the three must be renamed together. No
 * checking or conversion happens in this class, and values reach the base class unchanged.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationAclBean;
import com.bradetec.mq.mgmtapi.config.constants.IAuthorizationAclConstants;

public abstract class AbstractAuthorizationAclBean extends com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase
	implements IAuthorizationAclConstants, IAuthorizationAclBean
{
    /**
     * Constructor.
     * @param factory A factory creator.
     */
	public AbstractAuthorizationAclBean ( MgmtBeanFactory factory )
	{
		super ( factory );
	}

	public String getPermission ()
		throws MgmtException
	{
		// Returned as stored; the permission text is neither parsed nor validated here.
		return getStringAttribute ( "PERMISSION" );
	}

	public void setPermission ( String value )
		throws MgmtException
	{
		setStringAttribute ( "PERMISSION", value );
	}

	public IMgmtAttributeMetaData getPermissionMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "PERMISSION" );
	}

	public String getAclType ()
		throws MgmtException
	{
		return getStringAttribute ( "ACL_TYPE" );
	}

	public void setAclType ( String value )
		throws MgmtException
	{
		setStringAttribute ( "ACL_TYPE", value );
	}

	public IMgmtAttributeMetaData getAclTypeMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "ACL_TYPE" );
	}

	public String getResourceType ()
		throws MgmtException
	{
		return getStringAttribute ( "RESOURCE_TYPE" );
	}

	public void setResourceType ( String value )
		throws MgmtException
	{
		setStringAttribute ( "RESOURCE_TYPE", value );
	}

	public IMgmtAttributeMetaData getResourceTypeMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "RESOURCE_TYPE" );
	}

	public String getPrincipalType ()
		throws MgmtException
	{
		// Principal type and principal name are separate attributes, so setting one leaves the
		// other unchanged.
		return getStringAttribute ( "PRINCIPAL_TYPE" );
	}

	public void setPrincipalType ( String value )
		throws MgmtException
	{
		setStringAttribute ( "PRINCIPAL_TYPE", value );
	}

	public IMgmtAttributeMetaData getPrincipalTypeMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "PRINCIPAL_TYPE" );
	}

	public String getResourceName ()
		throws MgmtException
	{
		return getStringAttribute ( "RESOURCE_NAME" );
	}

	public void setResourceName ( String value )
		throws MgmtException
	{
		setStringAttribute ( "RESOURCE_NAME", value );
	}

	public IMgmtAttributeMetaData getResourceNameMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "RESOURCE_NAME" );
	}

	public IMgmtBeanBase getAuthenticationDomain ()
		throws MgmtException
	{
		// As a reference attribute, the result is the referenced bean object, and
		// setAuthenticationDomain likewise takes a bean rather than a string.
		return getReferenceAttribute ( "AUTHENTICATION_DOMAIN" );
	}

	public void setAuthenticationDomain ( IMgmtBeanBase value )
		throws MgmtException
	{
		setReferenceAttribute ( "AUTHENTICATION_DOMAIN", value );
	}

	public IMgmtAttributeMetaData getAuthenticationDomainMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "AUTHENTICATION_DOMAIN" );
	}

	public String getPrincipalName ()
		throws MgmtException
	{
		return getStringAttribute ( "PRINCIPAL_NAME" );
	}

	public void setPrincipalName ( String value )
		throws MgmtException
	{
		setStringAttribute ( "PRINCIPAL_NAME", value );
	}

	public IMgmtAttributeMetaData getPrincipalNameMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "PRINCIPAL_NAME" );
	}

}

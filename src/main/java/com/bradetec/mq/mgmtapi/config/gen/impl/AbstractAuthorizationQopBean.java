/*
 * Exposes an authorization QOP bean as three string attributes over MgmtBeanBase: RESOURCE_TYPE,
 * QOP and RESOURCE_NAME. Each has a getter, a setter and a MetaData lookup on one shared literal
 * key, and values pass to the base class without checks.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationQopBean;
import com.bradetec.mq.mgmtapi.config.constants.IAuthorizationQopConstants;

public abstract class AbstractAuthorizationQopBean extends com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase
	implements IAuthorizationQopConstants, IAuthorizationQopBean
{
    /**
     * Constructor.
     * @param factory A factory creator.
     */
	public AbstractAuthorizationQopBean ( MgmtBeanFactory factory )
	{
		super ( factory );
	}

	public String getResourceType ()
		throws MgmtException
	{
		// Same key text as the ACL bean's resource type, but it is stored on each bean instance,
		// so the two beans never share a value.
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

	public String getQop ()
		throws MgmtException
	{
		// The QOP value is kept as free text, and this class enforces no set of allowed values.
		return getStringAttribute ( "QOP" );
	}

	public void setQop ( String value )
		throws MgmtException
	{
		setStringAttribute ( "QOP", value );
	}

	public IMgmtAttributeMetaData getQopMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "QOP" );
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

}

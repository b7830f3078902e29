/*
 * Exposes an authorization policy bean as two attributes over MgmtBeanBase: a string POLICY_NAME
 * and DEFAULT_DOMAIN, which refers to another bean. Each attribute pairs a getter and a setter
 * with a MetaData lookup on the same literal key.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.constants.IAuthorizationPolicyConstants;

public abstract class AbstractAuthorizationPolicyBean extends com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase
	implements IAuthorizationPolicyConstants, IAuthorizationPolicyBean
{
    /**
     * Constructor.
     * @param factory A factory creator.
     */
	public AbstractAuthorizationPolicyBean ( MgmtBeanFactory factory )
	{
		super ( factory );
	}

	public String getPolicyName ()
		throws MgmtException
	{
		return getStringAttribute ( "POLICY_NAME" );
	}

	public void setPolicyName ( String value )
		throws MgmtException
	{
		setStringAttribute ( "POLICY_NAME", value );
	}

	public IMgmtAttributeMetaData getPolicyNameMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "POLICY_NAME" );
	}

	public IMgmtBeanBase getDefaultDomain ()
		throws MgmtException
	{
		// Unlike the policy name, this goes through the reference helpers, so callers get and pass
		// bean objects rather than strings.
		return getReferenceAttribute ( "DEFAULT_DOMAIN" );
	}

	public void setDefaultDomain ( IMgmtBeanBase value )
		throws MgmtException
	{
		setReferenceAttribute ( "DEFAULT_DOMAIN", value );
	}

	public IMgmtAttributeMetaData getDefaultDomainMetaData ()
		throws MgmtException
	{
		return getAttributeMetaData ( "DEFAULT_DOMAIN" );
	}

}

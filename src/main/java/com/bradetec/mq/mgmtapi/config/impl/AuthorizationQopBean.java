package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationQopBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAuthorizationQopBean;
import com.bradetec.mx.config.util.ConfigHelper;

/**
 * AuthorizationQopBean - Configuration bean for a MQ Policy QoP
 */
public class AuthorizationQopBean extends AbstractAuthorizationQopBean implements IAuthorizationQopBean 
{
	/**
	 * Must be set before saveBean, which reads it without a null check.
	 */
	private AuthorizationPolicyBean	m_parentBean	= null;

	public AuthorizationQopBean(MgmtBeanFactory factory)
	{
		super(factory);
	}

	/**
	 * Assigns this bean to its parent policy bean
	 * @param parentBean the parent policy bean
	 */
	void setParent(AuthorizationPolicyBean parentBean)
	{
		m_parentBean = parentBean;
	}

	@Override
	protected void saveBean() throws Exception
	{
		String resType = getResourceType();
		String qop = getQop();
		String resName = getResourceName();

		String beanName = getConfigBeanName();

		String qopsDir = beanName.substring(0, beanName.lastIndexOf('/'));

		//if parent bean is a new bean return directly from here before doing any checks else checks will fail
		//since the new parent bean (qopsDir) being used by this child bean(qop) is not yet saved.
		if (m_parentBean.isNewBean() )
		{		
			//Allow system QoP creation with new parent
			if (isSystem(resName) )
				super.saveBean();
			else
				throw new MgmtException("AuthorizationPolicy bean should be saved first.");
			
			return;
		}
		
		// The resource type, QoP and name together must not appear on another bean in this folder.
		if (!ConfigHelper.isAttrsValuesUniqueWithinFolder(
				getMgmtBeanFactory().getConfigServer(), 
				qopsDir, 
				beanName, 
				new String[]	{
									"RESOURCE_TYPE",
									"QOP",
									"RESOURCE_NAME"
								},
				new String[]	{
									resType,
									qop,
									resName
								}
				))
		{
			throw new MgmtException("QoP already exists. Cannot save a duplicate QoP");
		}
		
		super.saveBean();
	}
    private boolean isSystem(String name) {
        // startsWith("#") also accepts names like "#.x", unlike the ACL version, which requires
        // exactly "#".
        return name.startsWith("$") || name.startsWith("SonicMQ.mf") || name.startsWith("#");
    }
    
}

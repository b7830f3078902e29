/*
 * Management bean for a receiving URL acceptor that keeps its destination type away from TOPIC and
 * turns on SSL certificate authentication when the user is set to AUTHENTICATED.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorUrlReceiveBean;

public class AcceptorUrlReceiveBean extends AbstractAcceptorUrlReceiveBean implements IAcceptorUrlReceiveBean
{
	public AcceptorUrlReceiveBean(MgmtBeanFactory mgmtBeanFactory)
	{
		super(mgmtBeanFactory);
	}
	
	public void createBean(String containerName, String aliasedType, String cVersion, String pVersion ) throws MgmtException
	{
		super.createBean(containerName, aliasedType, cVersion, pVersion);
		// This call goes through the override below, so a new bean starts with destination type
		// QUEUE.
		setDestinationType("QUEUE");
	}
	
	public void setUser(String value) throws MgmtException
	{
		super.setUser(value);
		// The flag is set only after the superclass accepts the value; any other user leaves the
		// flag as it was rather than clearing it.
		if(value != null && value.equals("AUTHENTICATED"))
		{
			getAuthentication().setSslCertificate(true);
		}
	}
	
	public void setDestinationType(String value) throws MgmtException
	{
		// Only null and TOPIC are refused; any other string, not just QUEUE or URL, reaches the
		// superclass.
		if(value == null || value.equals("TOPIC"))
			throw new MgmtException("Receive's destination type must be QUEUE or URL");
		
		super.setDestinationType(value);
	}
	
    public static class AcceptorDirectAuthenticationType extends AbstractAcceptorDirectAuthenticationType implements IAcceptorDirectAuthenticationType
    {
        public AcceptorDirectAuthenticationType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException 
        {
            super ( parent, name, isNew );
        }
    }
}

/*
 * Management bean for a one-way sending URL acceptor. It turns on SSL certificate authentication
 * for the AUTHENTICATED user and refuses URL as an undelivered destination type. Its no-argument
 * setters write fixed delivery-mode and destination-type strings.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorUrlSendOnewayBean;

public class AcceptorUrlSendOnewayBean extends AbstractAcceptorUrlSendOnewayBean implements IAcceptorUrlSendOnewayBean
{
	public AcceptorUrlSendOnewayBean(MgmtBeanFactory mgmtBeanFactory)
	{
		super(mgmtBeanFactory);
	}
	
	public void setUser(String value) throws MgmtException
	{
		super.setUser(value);
		// This runs only after super.setUser succeeds; any other user value leaves the SSL
		// certificate flag unchanged.
		if(value != null && value.equals("AUTHENTICATED"))
		{
			getAuthentication().setSslCertificate(true);
		}
	}
	
	public void setUndeliveredDestinationType(String value) throws MgmtException
	{
		// Null and URL are rejected; every other string is handed to the superclass.
		if(value == null || value.equals("URL"))
			throw new MgmtException("Undelivered destination type must be QUEUE or TOPIC");
		
		super.setUndeliveredDestinationType(value);
	}
	
	public void setPersistentDeliveryMode()
	{
		// Each no-argument setter here discards a MgmtException from the superclass, so the caller
		// cannot tell whether the mode or type was stored.
		try
		{
			super.setDeliveryMode("PERSISTENT");
		}
		catch (MgmtException e)
		{
		}
	}
	
	public void setNonPersistentDeliveryMode()
	{
		try
		{
			super.setDeliveryMode("NON_PERSISTENT");
		}
		catch (MgmtException e)
		{
		}
	}
	
	public void setNonPersistentReplicatedDeliveryMode()
	{
		try
		{
			super.setDeliveryMode("NON_PERSISTENT_REPLICATED");
		}
		catch (MgmtException e)
		{
		}
	}
	
	public void setDiscardableDeliveryMode()
	{
		try
		{
			super.setDeliveryMode("DISCARDABLE");
		}
		catch (MgmtException e)
		{
		}
	}
	
	/**
	 * This calls the superclass setter directly, and the class adds no check of its own on
	 * destination type.
	 */
	public void setQueueDestinationType()
	{
		try
		{
			super.setDestinationType("QUEUE");
		}
		catch (MgmtException e)
		{
		}
	}
	
	public void setTopicDestinationType()
	{
		try
		{
			super.setDestinationType("TOPIC");
		}
		catch (MgmtException e)
		{
		}
	}
	
    public static class AcceptorDirectAuthenticationType extends AbstractAcceptorDirectAuthenticationType implements IAcceptorDirectAuthenticationType
    {
        public AcceptorDirectAuthenticationType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException 
        {
            super ( parent, name, isNew );
        }
    }
}

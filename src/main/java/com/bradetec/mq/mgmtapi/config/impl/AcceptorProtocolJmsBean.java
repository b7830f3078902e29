/*
 * Makes the JMS URL beans of a direct acceptor protocol and supplies its nested map types. The
 * create methods build JMS receive, one-way send and send-with-reply beans, whose setUser methods
 * can switch on SSL certificate authentication. HttpDirectURLMapType checks each new key against
 * the paths that already exist and deletes the bean along with its entry. The content map and
 * content map item types just pass their constructor arguments up.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolJmsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorProtocolJmsBean;

public class AcceptorProtocolJmsBean extends AbstractAcceptorProtocolJmsBean implements IAcceptorProtocolJmsBean
{	
	public AcceptorProtocolJmsBean(MgmtBeanFactory factory) 
	{		
		super(factory);
	}

	/**
	 * Builds a JMS receive bean on this bean's factory under a name from createUniqueName(false)
	 * and returns it.
	 */
	public IAcceptorJmsUrlReceiveBean createAcceptorUrlReceiveBean() throws MgmtException {
		AcceptorJmsUrlReceiveBean bean = new AcceptorJmsUrlReceiveBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE", "105", "8.5");
				 
		return bean;
	}
	
	/**
	 * The one-way and reply methods follow the same pattern, each with its own JMS type name and
	 * the same two fixed strings.
	 */
	public IAcceptorJmsUrlSendOnewayBean createAcceptorJmsUrlSendOnewayBean() throws MgmtException
	{
		AcceptorJmsUrlSendOnewayBean bean = new AcceptorJmsUrlSendOnewayBean( getMgmtBeanFactory() );
		bean.createBean( createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY", "105", "8.5" );
		return( bean );
	}
	
	public IAcceptorJmsUrlSendReplyBean createAcceptorJmsUrlSendReplyBean() throws MgmtException
	{
		AcceptorJmsUrlSendReplyBean bean = new AcceptorJmsUrlSendReplyBean( getMgmtBeanFactory() );
		bean.createBean( createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY", "105", "8.5" );
		return( bean );
	}
  
    public static class AcceptorDirectContentMapType  extends AbstractAcceptorProtocolJmsBean.AbstractAcceptorDirectContentMapType 
    implements IAcceptorProtocolJmsBean.IAcceptorDirectContentMapType
    {
        public AcceptorDirectContentMapType(IMgmtBase parent, String name, boolean create) throws MgmtException       
        {
            super(parent, name, create);
        }
    }


    public static class HttpDirectURLMapType  extends AbstractAcceptorProtocolJmsBean.AbstractHttpDirectURLMapType 
    implements IAcceptorProtocolJmsBean.IHttpDirectURLMapType
    {
        public HttpDirectURLMapType(IMgmtBase parent, String name, boolean create) throws MgmtException       
        {
            super(parent, name, create);
        }

        
        public void addItem(String key, IMgmtBeanBase value) 
        throws MgmtException 
        {
        	// A true result from isNameUnique means a bean already sits at the sibling path for
        	// this key, so the item is refused with MgmtException and the map is left unchanged.
        	if (isNameUnique(key, value)) 
    		{
    			throw new MgmtException("Acceptor's name is not unique: " + key);
    		}
        	
        	super.addItem(key, value);
        }

        public void deleteItem(String key) throws MgmtException {
    		// Reading the item first keeps a reference to the bean after its map entry is gone, so
    		// the factory can delete the bean too.
    		IMgmtBeanBase itemValue = getItem(key);
    		super.delete(key);
    		getMgmtBeanFactory().deleteBean(itemValue);
    	}
        
        // Returns true when a bean with this name already exists next to the given value.
        protected boolean isNameUnique(String key, IMgmtBeanBase value) {
    		String valuePath = value.getConfigBeanName();
    		// The key replaces everything after the last '/' of the value's name. For example,
    		// "/j/urls/r1" with key "r9" gives "/j/urls/r9". A name with no '/' makes substring
    		// throw StringIndexOutOfBoundsException.
    		int lastSlash = valuePath.lastIndexOf('/');
    		valuePath = valuePath.substring(0, lastSlash) + "/" + key;
    		return getMgmtBeanFactory().pathExists(valuePath);
    	}
    }

    public static class AcceptorDirectContentMapItemType  extends AbstractAcceptorProtocolJmsBean.AbstractAcceptorDirectContentMapItemType 
    implements IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType
    {
        public AcceptorDirectContentMapItemType(IMgmtBase parent, String name, boolean create) throws MgmtException       
        {
            super(parent, name, create);
        }
    }
}

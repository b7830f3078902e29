/*
 * Makes the URL beans of a SOAP direct acceptor protocol and supplies its nested map types. The
 * create methods build the same URL receive, one-way send and send-with-reply bean classes, with
 * the same type names, as AcceptorProtocolBean. HttpDirectURLMapType refuses keys whose sibling
 * path already exists and deletes the bean along with its entry. The content map and content map
 * item types just forward their constructor arguments.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorProtocolSoapBean;

public class AcceptorProtocolSoapBean extends AbstractAcceptorProtocolSoapBean implements IAcceptorProtocolSoapBean
{	
	public AcceptorProtocolSoapBean(MgmtBeanFactory factory) 
	{			
		super(factory);
	}

	/**
	 * Builds a URL receive bean on this bean's factory with a name from createUniqueName(false)
	 * and returns it. The two sibling methods differ only in bean class and type name.
	 */
	public IAcceptorUrlReceiveBean createAcceptorUrlReceiveBean() throws MgmtException {
		AcceptorUrlReceiveBean bean = new AcceptorUrlReceiveBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE", "105", "8.5");
		return bean;
	}

	public IAcceptorUrlSendOnewayBean createAcceptorUrlSendOnewayBean() throws MgmtException {
		AcceptorUrlSendOnewayBean bean = new AcceptorUrlSendOnewayBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY", "105", "8.5");
		return bean;
	}

	public IAcceptorUrlSendReplyBean createAcceptorUrlSendReplyBean() throws MgmtException {
		AcceptorUrlSendReplyBean bean = new AcceptorUrlSendReplyBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY", "105", "8.5");
		return bean;
	}

    public static class AcceptorDirectContentMapType  extends AbstractAcceptorProtocolSoapBean.AbstractAcceptorDirectContentMapType 
    implements IAcceptorProtocolSoapBean.IAcceptorDirectContentMapType
    {
        public AcceptorDirectContentMapType(IMgmtBase parent, String name, boolean create) throws MgmtException       
        {
            super(parent, name, create);
        }
    }

    public static class HttpDirectURLMapType  extends AbstractAcceptorProtocolSoapBean.AbstractHttpDirectURLMapType 
    implements IAcceptorProtocolSoapBean.IHttpDirectURLMapType
    {
        public HttpDirectURLMapType(IMgmtBase parent, String name, boolean create) throws MgmtException       
        {
            super(parent, name, create);
        }
        
        public void addItem(String key, IMgmtBeanBase value) 
        throws MgmtException 
        {
        	// The item is refused with MgmtException when the path formed from the value's parent
        	// path and this key already exists. That exists case is the one in which isNameUnique
        	// returns true.
        	if (isNameUnique(key, value)) 
    		{
    			throw new MgmtException("Acceptor's name is not unique: " + key);
    		}
        	
        	super.addItem(key, value);
        }

        public void deleteItem(String key) throws MgmtException {
    		// The bean is taken from the map before its entry is deleted, so the factory can still
    		// be given the bean to delete.
    		IMgmtBeanBase itemValue = getItem(key);
    		super.delete(key);
    		getMgmtBeanFactory().deleteBean(itemValue);
    	}
        
        // Returns true when a bean with this name already exists next to the given value.
        protected boolean isNameUnique(String key, IMgmtBeanBase value) {
    		String valuePath = value.getConfigBeanName();
    		// For example, a value named "/s/urls/x" with key "y" is checked at "/s/urls/y". The
    		// name needs a '/', because lastIndexOf returns -1 otherwise and substring then
    		// throws.
    		int lastSlash = valuePath.lastIndexOf('/');
    		valuePath = valuePath.substring(0, lastSlash) + "/" + key;
    		return getMgmtBeanFactory().pathExists(valuePath);
    	}
    }

    public static class AcceptorDirectContentMapItemType  extends AbstractAcceptorProtocolSoapBean.AbstractAcceptorDirectContentMapItemType 
    implements IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType
    {
        public AcceptorDirectContentMapItemType(IMgmtBase parent, String name, boolean create) throws MgmtException       
        {
            super(parent, name, create);
        }
    }

}

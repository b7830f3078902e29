/*
 * Builds and edits the configuration of a direct acceptor. The create methods make plain, JMS and
 * SOAP protocol beans on the shared MgmtBeanFactory. The nested protocol map checks each addition
 * before storing it: WS protocol beans may not share a configuration bean name, and other beans
 * may not take a key whose sibling path already exists. deleteItem removes both the map entry and
 * the underlying bean. Saving first asks the owning acceptors bean, once setParent has supplied
 * it, to validate this acceptor.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolJmsBean;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractAcceptorDirectBean;
import com.bradetec.mx.config.ConfigFactory;

import java.util.Iterator;

public class AcceptorDirectBean extends AbstractAcceptorDirectBean implements IAcceptorDirectBean
{
    /**
     * Owning acceptors bean that saveBean asks for validation. It stays null until setParent runs,
     * and while it is null saveBean skips validation.
     */
    private AcceptorsBean m_parentBean = null;
    
    
	public AcceptorDirectBean(MgmtBeanFactory factory) 
	{
		super(factory);		
	}

	/**
	 * Each create method builds a new bean on this bean's factory. It names the bean with
	 * createUniqueName(false) and passes a type name and the same two fixed strings that its
	 * sibling methods pass.
	 */
	public IAcceptorProtocolBean createProtocolBean() throws MgmtException 
	{
		AcceptorProtocolBean bean = new AcceptorProtocolBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL", "105", "8.5");
		return bean;
	}
    
    public IAcceptorProtocolJmsBean createProtocolJmsBean() throws MgmtException
    {
        AcceptorProtocolJmsBean pBean = new AcceptorProtocolJmsBean( getMgmtBeanFactory() );
        pBean.createBean( createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS", "105", "8.5" );
        return pBean;
    }

    public IAcceptorProtocolSoapBean createProtocolSoapBean() throws MgmtException
    {
        AcceptorProtocolSoapBean pBean = new AcceptorProtocolSoapBean( getMgmtBeanFactory() );
        pBean.createBean( createUniqueName(false), "MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP", "105", "8.5" );
        return pBean;
    }

    public void addWSProtocolBean(IMgmtBeanBase wBean) throws MgmtException
    {
        IAcceptorProtocolMapType pMap = this.getProtocols();

        // A fresh GUID is the map key, so callers never pick one. Whatever duplicate checks apply
        // come from the addItem of the map that getProtocols returns.
        String guidName = ConfigFactory.createGUID();
        pMap.addItem(guidName, wBean);
    }
    
    /**
     * Throws MgmtException when any IWSProtocolBean already in the map has configID as its
     * configuration bean name. For example, adding a WS bean named "/ws/cfg1" fails if an entry is
     * already named "/ws/cfg1". An empty map always passes.
     */
    private static void isUniqueConfiguration(IAcceptorProtocolMapType map, String configID)
    throws MgmtException
    {
        for (Iterator itr = map.getKeyNames().iterator(); itr.hasNext();)
        {
            String proKey = (String)itr.next();
            
            IMgmtBeanBase value = map.getItem(proKey);

            // Entries that are not WS protocol beans take no part in the comparison, so they can
            // never cause this error.
            if (!(value instanceof IWSProtocolBean))
                continue;
            
            if (value.getConfigBeanName().equals(configID))
                throw new MgmtException("Duplicate, already in protocols list.");
        }
    }

    
    /**
     * Represents an Acceptor Direct Protocol Map
     * 
     */
    public static class AcceptorProtocolMapType extends AbstractAcceptorProtocolMapType implements
            IAcceptorDirectBean.IAcceptorProtocolMapType
    {
        
        public AcceptorProtocolMapType(IMgmtBase parent, String key, boolean isNew)
                throws MgmtException
        {
            super(parent, key, isNew);
        }

        public void addItem(String key, IMgmtBeanBase value) 
        throws MgmtException 
        {
            // WS protocol beans are checked by configuration name only and their key is not
            // tested. This suits the GUID keys that addWSProtocolBean supplies.
            if (value instanceof IWSProtocolBean)
            {
                //-- If value is a WSProtocol, then we need to check
                //   that the WS_CONFIG is not already in the list.
                AcceptorDirectBean.isUniqueConfiguration(this, value.getConfigBeanName());
                
                super.addItem(key, value);
            } 
            else
		    {
				// Any other bean is refused when a bean already exists at the path built from the
				// value's parent path and this key. isNameUnique returns true in exactly that
				// clash case.
				if (isNameUnique(key, value)) 
				{
					throw new MgmtException("Acceptor's name is not unique: " + key);
				}
				
				super.addItem(key, value);
		    }
		}

		public void deleteItem(String key) throws MgmtException {
			// The item is read before the entry is removed, so the bean can still be passed to the
			// factory for deletion afterwards.
			IMgmtBeanBase itemValue = getItem(key);
			super.delete(key);
			getMgmtBeanFactory().deleteBean(itemValue);
		}
		
		// Returns true when a bean with this name already exists next to the given value.
		protected boolean isNameUnique(String key, IMgmtBeanBase value) {
			String valuePath = value.getConfigBeanName();
			// For example, a value named "/acc/a1/p1" with key "p2" checks "/acc/a1/p2". The name
			// must contain a '/'. Without one, lastIndexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException.
			int lastSlash = valuePath.lastIndexOf('/');
			valuePath = valuePath.substring(0, lastSlash) + "/" + key;
			return getMgmtBeanFactory().pathExists(valuePath);
		}
 
    }
    
    public static class SslParametersType extends AbstractAcceptorDirectBean.AbstractSslParametersType implements
	    IAcceptorDirectBean.ISslParametersType {

	public SslParametersType(IMgmtBase parent, String name, boolean create)
		throws MgmtException {

		super(parent, name, create);
	}
    }
    
    /**
     * Package-private link to the owning acceptors bean, which saveBean uses for validation.
     */
    void setParent( AcceptorsBean parent ) {
        m_parentBean = parent;
    }
    
    protected void saveBean() throws Exception
    {
        // Validation runs before super.saveBean, so an exception from validateAcceptorBean stops
        // the save before anything is written.
        if( null != m_parentBean ) {
            m_parentBean.validateAcceptorBean( this );
        }
        
        super.saveBean();
    }
    
    public static class JsseParametersType extends AbstractAcceptorDirectBean.AbstractJsseParametersType implements
    IAcceptorDirectBean.IJsseParametersType {

	public JsseParametersType(IMgmtBase parent, String name, boolean create)
		throws MgmtException {

		super(parent, name, create);
	    }
    }
}

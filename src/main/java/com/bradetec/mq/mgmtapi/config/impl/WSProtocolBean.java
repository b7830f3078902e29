/*
 * Manages a WS protocol configuration bean, stored under a _Default child of the view name both
 * when created and when loaded. Creation fixes the protocol's DIRECT_NAME from the last path
 * segment and seeds a content map with three HTTP-to-JMS type pairs. The name can't be changed
 * afterward. Endpoint beans get a link back to this protocol, and the URL map re-links each
 * endpoint it returns, so endpoint URL checks can see the sibling URLs.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.IWSProtocolUrlEndpointBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractWSProtocolBean;
import com.bradetec.mx.config.ConfigFactory;

// ----------------------
/**
 * Implementation of IWSProtocolBean.
 */
// ----------------------
public class WSProtocolBean extends AbstractWSProtocolBean implements IWSProtocolBean
{
    /**
     * HTTP content-type patterns paired with the JMS type each maps to; each pair becomes one
     * content map item at creation.
     */
    private static final String[][] DEFAULT_CONTENT_MAP = {
    	{"text/xml", "XML"}, 
    	{"text/*", "TEXT"}, 
    	{"multipart/*", "MULTIPART"}
    }; 
	    
	public WSProtocolBean(MgmtBeanFactory factory) {
		super(factory);
	}
	public void createBean(String viewName, String type, 
			String cVersion, String pVersion) throws MgmtException 
	{
		// The stored element sits under viewName/_Default, while the protocol name comes from
		// viewName itself, e.g. /protocols/WS1 gives WS1.
		super.createBean(viewName + "/" + "_Default", type, cVersion, pVersion);
		// set the name 
		int index = viewName.lastIndexOf('/');
		String protocolName = viewName.substring(index + 1);
		// Runs while the bean is still new, which setDirectName requires.
		setDirectName(protocolName);

		// populate default content map
		IWSProtocolBean.IWsProtocolContentMapType directMap = 
				getDirectContentMap();
		for(int i = 0; i< DEFAULT_CONTENT_MAP.length; i++)
		{
			IWSProtocolBean.IWsContentMapItemType item = directMap.createItem();
			item.setHttpType(DEFAULT_CONTENT_MAP[i][0]);
			item.setJmsType(DEFAULT_CONTENT_MAP[i][1]);
			// Each item is keyed by a freshly generated GUID, so keys carry no meaning.
			directMap.addItem( ConfigFactory.createGUID(), item );
		}	
		createFolderElement();
	}
	public void loadBean(String viewName, String type) throws MgmtException {
		
		// Appends the same _Default suffix as createBean, so create and load address one element.
		super.loadBean(viewName + "/" + "_Default", type);
	
	}	
	protected void saveBean() throws Exception {
		super.saveBean();
	}
	/**
	 * Deletion is handed to the MQ bean factory; the cast fails if this bean was built with
	 * another factory type.
	 */
	protected void deleteBean() throws Exception {
		((MQMgmtBeanFactory)getMgmtBeanFactory()).deleteWSProtocolBean(this);
	}
	public IWSProtocolUrlEndpointBean createWSProtocolUrlEndpointBean() throws MgmtException
	{
		WSProtocolUrlEndpointBean bean = new WSProtocolUrlEndpointBean(getMgmtBeanFactory());
		// The parent link is set before createBean, so setUrl on the new endpoint checks against
		// this protocol's URL map.
		bean.setParent(this);
		bean.createBean(createUniqueName(false), 
				"MQ_WS_PROTOCOL_URL_ENDPOINT", 
				"105", 
				"8.5");
		return bean;
	}	
	public void setDirectName(String value) throws MgmtException {
		// disallow name change when updating
		if(!isNewBean()){
			throw new MgmtException("Changing DIRECT_NAME attribute isn't supported.");
		}
		super.setDirectName(value);
	}
    // ----------------------
	/**
	 * Implementation of IWsProtocolContentMapType.
	 */
	// ----------------------
	public static class WsProtocolContentMapType extends AbstractWSProtocolBean.AbstractWsProtocolContentMapType implements IWSProtocolBean.IWsProtocolContentMapType
	{
		public WsProtocolContentMapType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
			super(parent, name, isNew);
		}
	}
    // ----------------------
	/**
	 * Implementation of IWsProtocolURLMapType.
	 */
	// ----------------------
	public static class WsProtocolURLMapType extends AbstractWSProtocolBean.AbstractWsProtocolURLMapType implements IWSProtocolBean.IWsProtocolURLMapType
	{
		public WsProtocolURLMapType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
			super(parent, name, isNew);
		}
		
		/**
		 * Add the specified bean to the map.
		 * 
		 * @param name
		 * @param value
		 * @throws MgmtException
		 */
		public void addItem(String name, IMgmtBeanBase value) throws MgmtException
		{
			// Throws when a sibling of the bean's own path with this name already exists; see
			// isNameUnique.
			if (isNameUnique(name, value))
				  throw new MgmtException("Name is not unique: " + name);
			super.addItem( name, value );
		}
		
		public IMgmtBeanBase getItem(String name) throws MgmtException 
		{
			IMgmtBeanBase bean = super.getItem(name);
			// Each returned endpoint is linked to this map's protocol, because setUrl checks URL
			// uniqueness only when a parent is set. Every item must be a WSProtocolUrlEndpointBean
			// for the cast.
			if (bean == null)
				return null;

			((WSProtocolUrlEndpointBean) bean).setParent( (WSProtocolBean)this.getParent() );
			return bean;
		}
		
		public void deleteItem(String name) throws MgmtException 
		{						
			// get the bean from the name
			IMgmtBeanBase bean = getItem(name);

			// remove the item from the map using the mgmtapi	
			super.delete(name);
						
			// The map entry is removed first, then the bean is deleted from the persistent store.
			getMgmtBeanFactory().deleteBean(bean);		
		}
		
		protected boolean isNameUnique(String name, IMgmtBeanBase value) 
		{	
			// Same path test as the routing map: true when a sibling path with this name already
			// exists, e.g. /p/_Default/e1 with name e2 checks /p/_Default/e2.
			String beanPath = value.getConfigBeanName();
			int index = beanPath.lastIndexOf('/');
			beanPath = beanPath.substring(0, index) + "/" + name;		
			return getMgmtBeanFactory().pathExists(beanPath);
		}	
	}
    // ----------------------
	/**
	 * Implementation of IWsContentMapItemType.
	 */
	// ----------------------
	public static class WsContentMapItemType extends AbstractWSProtocolBean.AbstractWsContentMapItemType implements IWSProtocolBean.IWsContentMapItemType
	{
		public WsContentMapItemType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
			super(parent, name, isNew);
		}
	}	
}

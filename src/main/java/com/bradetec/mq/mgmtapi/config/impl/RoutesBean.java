/*
 * Manages the routes configuration bean. It creates route beans of several types, and it gives
 * each new routes bean a built-in HTTP direct route named sonic.http. It also validates the
 * credentials of WS direct routes. The nested routing map guards changes: an added route needs a
 * path not yet taken in its folder and a node name no other route in the folder uses, and the
 * sonic.http route can't be deleted. Both getAllRoutes methods query the config server for every
 * element in the folder and keep only the route types.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromFolder;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRoutesBean;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.impl.ConfigBeanImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// ----------------------
/**
 * Implementation of IRoutesBean.
 */
// ----------------------
public class RoutesBean extends AbstractRoutesBean implements IRoutesBean
{	
	/**
	 * Node name of the built-in direct route that createBean adds. deleteItem refuses to remove a
	 * direct route with this name, and checkNodeNameUniqueness skips routes with this name when
	 * comparing.
	 */
	private static String SONIC_HTTP = "sonic.http";
	/**
	 * URL stored on the built-in route when it is created; nothing in this class changes it
	 * afterward.
	 */
	private static String SONIC_HTTP_URL = "http://UndefinedRoutingURL:9999";

	public RoutesBean(MgmtBeanFactory factory) {
		super(factory);
	}
	
	/**
	 * Once the base bean and its folder element exist, builds the sonic.http direct route with
	 * content reply on, reply user Administrator and retry interval 0. It then registers that
	 * route in the routes map, keyed by the tail of its config bean name.
	 */
	public void createBean(String viewName, String type, 
			String cVersion, String pVersion) throws MgmtException {
		super.createBean(viewName, type, cVersion, pVersion);
		createFolderElement();
		
		// create a direct route HTTP SONIC
		IRouteDirectBean systemBean = createRouteDirectBean();
		systemBean.setNodeName(SONIC_HTTP);
		systemBean.setUrl(SONIC_HTTP_URL);
		// content reply user
		systemBean.setContentReplyUserName("Administrator");
		// content reply 
		systemBean.setContentReply(true);
		systemBean.setRetryInterval(0);
		
		//add bean to the routes
		getRoutes().addItem(systemBean.getConfigBeanNameTail(), systemBean);
	}
	
	protected void saveBean() throws Exception {
		super.saveBean();
	}
	/**
	 * Each factory method builds a bean of one route type under a name from
	 * createUniqueName(false), passing the same two version strings. The bean is returned without
	 * being added to the routes map, so callers follow with getRoutes().addItem, as createBean
	 * does.
	 */
	public IRouteSonicBean createRouteSonicBean() throws MgmtException {
		RouteSonicBean bean = new RouteSonicBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), 
				"MQ_ROUTE_SONIC", 
				"105", 
				"8.5");
		return bean;
	}
	public IRouteDirectBean createRouteDirectBean() throws MgmtException {
		RouteDirectBean bean = new RouteDirectBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), 
				"MQ_ROUTE_DIRECT", 
				"105", 
				"8.5");
		return bean;
	}
	public IRouteDirectJmsBean createRouteDirectJmsBean() throws MgmtException {
		RouteDirectJmsBean bean = new RouteDirectJmsBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), 
				"MQ_ROUTE_DIRECT_JMS", 
				"105", 
				"8.5");
		return bean;
	}
	public IRouteDirectSoapBean createRouteDirectSoapBean() throws MgmtException {
		RouteDirectSoapBean bean = new RouteDirectSoapBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), 
				"MQ_ROUTE_DIRECT_SOAP", 
				"105", 
				"8.5");
		return bean;
	}
	public IRouteDirectWSBean createRouteDirectWSBean() throws MgmtException {
		RouteDirectWSBean bean = new RouteDirectWSBean(getMgmtBeanFactory());
		bean.createBean(createUniqueName(false), 
				"MQ_ROUTE_DIRECT_WS", 
				"105", 
				"8.5");
		return bean;
	}
	
	/**
	 * Lists the route elements of the routes folder. When the config bean name ends in _Default,
	 * everything from the first _Default on is cut off to get the folder, e.g.
	 * /cfg/routes/_Default becomes /cfg/routes/. Every element found is loaded, and only those
	 * whose config type name is one of the seven route types are kept.
	 */
	private Set getAllRoutes() throws MgmtException 
	{
		List routeTypes = new ArrayList();
		routeTypes.add("MQ_ROUTE_BASE");
		routeTypes.add("MQ_ROUTE_SONIC");
		routeTypes.add("MQ_ROUTE_DIRECT_BASE");
		routeTypes.add("MQ_ROUTE_DIRECT");
		routeTypes.add("MQ_ROUTE_DIRECT_JMS"); 
		routeTypes.add("MQ_ROUTE_DIRECT_SOAP");
		routeTypes.add("MQ_ROUTE_DIRECT_WS");
		
		String configBeanName = getConfigBeanName();
		if(configBeanName.endsWith("_Default")){
			try{
				configBeanName = configBeanName.substring(0, configBeanName.indexOf("_Default"));
			}catch(Exception ee){}
		}
		
		From from = new FromFolder(configBeanName);
		Query query = new Query().setFrom(from);
		Set set = null;
		try {
        	set = getMgmtBeanFactory().getConfigServer().loadConfigElements(query);
        }
        catch (ConfigServiceException e) 
        {
            // The config service error becomes a MgmtException carrying only its message.
            throw new MgmtException(e.getMessage());
        }
		
		Set finalSet = new HashSet();
		Iterator routesFromQuery = set.iterator();
		while (routesFromQuery.hasNext())
		{
			ConfigBeanImpl route = (ConfigBeanImpl) routesFromQuery.next();
			if(routeTypes.contains((route.getConfigType().getName()))){
				finalSet.add(route);
			}
		}
		return finalSet;
	}

	/**
	 * Runs validateRouteBean on a bean built from each route element; the first invalid route
	 * stops the loop with its MgmtException.
	 */
	protected void validateRoutes() throws MgmtException
	{
		Set routes = getAllRoutes();
		Iterator iter = routes.iterator();
		while(iter.hasNext()){
			validateRouteBean( getMgmtBeanFactory().createBeanObject((IConfigBean)iter.next()) );	
		}	
	}
	
// 	For WS direct routes:
// 	 a) if an X509 alias is set, its password must be set
//	 b) if a user name token is set, its password must be set
	protected void validateRouteBean( IMgmtBeanBase route ) throws MgmtException
	{
		// A null bean from createBeanObject passes without checks.
		if(route == null){
			return;
		}
		// Validation errors pass through unchanged. Any other failure, such as a missing getter, a
		// failed invoke or null WSS parameters, becomes "Invalid route definition" with the cause
		// attached.
		try
		{
			Class beanClass = route.getClass();
			// Class.toString gives "class " plus the full name, so this matches any class whose
			// simple name ends in RouteDirectWSBean. The WSS getter is reached by reflection
			// because the parameter is typed only as IMgmtBeanBase.
			if(beanClass.toString().endsWith("RouteDirectWSBean") ){
				Method getWssParametersMethod = beanClass.getMethod("getWssParameters" );
				IRouteDirectWSBean.IWssType wssParameters = (IRouteDirectWSBean.IWssType)getWssParametersMethod.invoke( route );
				IRouteDirectWSBean.ICredentialsType credentials = wssParameters.getCredentials();
				
				// The user name token is checked before the X509 token, so a route failing both
				// reports the USERNAMETOKEN_PASSWORD error.
				if(!validateUserNameToken(credentials)){
					throw new MgmtException("Attribute 'USERNAMETOKEN_PASSWORD' must be set");
				}
				if( !validateX509Token( credentials )){
					throw new MgmtException("Attribute 'X509TOKEN_PASSWORD' must be set");
				}
			}
		}
		catch (MgmtException mgmte) { throw mgmte;}
		catch (Exception e) { throw new MgmtException("Invalid route definition", e);}
	}
	
	/**
	 * Returns false only when a non-empty user name is set and reading its password throws. A user
	 * name that can't be read counts as not set, and the check passes.
	 */
	protected boolean validateUserNameToken( IRouteDirectWSBean.ICredentialsType credentials)
	{
		try
		{
			// if user set then the password must be readable
			String user = null;
			try{ user = credentials.getUsernametokenUsername(); }catch(Exception ee){ return true;} // not set
			if(user != null && user.length() > 0)
			{
				// a failing lookup means the password is missing
				credentials.getUsernametokenPassword();
			}
			return true;
		}
		catch (Exception e){ return false;}
	}
	
	/**
	 * Same rule as validateUserNameToken, applied to the X509 alias and its password.
	 */
	protected boolean validateX509Token( IRouteDirectWSBean.ICredentialsType credentials)
	{
		try
		{
			// if alias set then the password must be readable
			String alias = null;
			try{ alias = credentials.getX509tokenAlias(); }catch(Exception ee){ return true;} // not set
			if(alias != null && alias.length() > 0)
			{
				// a failing lookup means the password is missing
				credentials.getX509tokenPassword();
			}
			return true;
		}
		catch (Exception e){ return false;}
	}
	
    // ----------------------
	/**
	 * Implementation of IRoutingMapType.
	 */
	// ----------------------
	public static class RoutingMapType extends AbstractRoutesBean.AbstractRoutingMapType implements IRoutesBean.IRoutingMapType
	{
		public RoutingMapType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
			super(parent, name, isNew);
		}
		/**
		 * Returns the stored attribute cast to IMgmtBeanBase.
		 */
		public IMgmtBeanBase getItem(String name) throws MgmtException {
			return (IMgmtBeanBase)super.getAttribute(name);
		}
		
		/**
		 * Rejects a name whose path is already taken in the bean's folder, since isNameUnique
		 * returns true when the path exists. It then rejects a node name another route already
		 * uses, and only then stores the bean.
		 */
		public void addItem(String name, IMgmtBeanBase value) throws MgmtException {
			if (isNameUnique(name, value))
			  throw new MgmtException("Name is not unique: " + name);
			checkNodeNameUniqueness(value);
			super.add(name, value);
		}
		/**
		 * Delete the bean from the map and persistent store.
		 * 
		 * @param name
		 * @throws MgmtException
		 */
		public void deleteItem(String name) throws MgmtException {
			// get the bean from the name
			IMgmtBeanBase bean = getItem(name);
			// Only direct routes are checked for the guarded node name. The map entry is removed
			// before the factory deletes the bean from the persistent store.
			if ( bean instanceof IRouteDirectBean )
			{
				String nodeName = ((IRouteDirectBean)bean).getNodeName();
				if (nodeName.equals(SONIC_HTTP))
					throw new MgmtException("HTTP Direct Basic bean: \"sonic.http\" can't not be deleted.");
			}
			super.delete(name);
			getMgmtBeanFactory().deleteBean(bean);
		}
		
		/**
		 * Same folder query and route-type filter as the outer getAllRoutes, run against this
		 * map's config bean name.
		 */
		public Set getAllRoutes() throws ConfigServiceException, MgmtException 
		{
			List routeTypes = new ArrayList();
			routeTypes.add("MQ_ROUTE_BASE");
			routeTypes.add("MQ_ROUTE_SONIC");
			routeTypes.add("MQ_ROUTE_DIRECT_BASE");
			routeTypes.add("MQ_ROUTE_DIRECT");
			routeTypes.add("MQ_ROUTE_DIRECT_JMS"); 
			routeTypes.add("MQ_ROUTE_DIRECT_SOAP");
			routeTypes.add("MQ_ROUTE_DIRECT_WS");
			
			String configBeanName = getConfigBeanName();
			if(configBeanName.endsWith("_Default")){
				try{
					configBeanName = configBeanName.substring(0, configBeanName.indexOf("_Default"));
				}catch(Exception ee){}
			}
			
			From from = new FromFolder(configBeanName);
			Query query = new Query().setFrom(from);
			Set set = null;
			try {
	        	set = getMgmtBeanFactory().getConfigServer().loadConfigElements(query);
	        }
	        catch (ConfigServiceException e) 
	        {
	            throw new MgmtException(e.getMessage());
	        }
			
			Set finalSet = new HashSet();
			Iterator routesFromQuery = set.iterator();
			while (routesFromQuery.hasNext())
			{
				ConfigBeanImpl route = (ConfigBeanImpl) routesFromQuery.next();
				if(routeTypes.contains((route.getConfigType().getName()))){
					finalSet.add(route);
				}
			}
			return finalSet;
		}
		/**
		 * Checks to see that the node name is unique
		 * 
		 * @throws MgmtException
		 */
		private void checkNodeNameUniqueness(IMgmtBeanBase value) throws MgmtException {
			// A null NODE_NAME never equals a stored name, so it passes this check.
			String node_name = (String)value.getConfigBean().getAttribute("NODE_NAME");
			Set set = null;
			
			// try the get all Routes
			try{
				set = getAllRoutes();
			}
			catch (ConfigServiceException e) {				
				throw new MgmtException(e.getMessage());
			}

			Iterator iterator = set.iterator();
			
			while (iterator.hasNext()) {
				IMgmtBeanBase bean = getMgmtBeanFactory().createBeanObject((IConfigBean)iterator.next());
				String name = null;

				// try to get NODE_NAME
				try{
					// A route whose NODE_NAME can't be read is treated like one without a node
					// name.
					name = bean.getStringAttribute("NODE_NAME");
				}
				catch (MgmtException e) {
					name = null;
				}

				// skip routes without a node name
				if(name == null){
					continue;
				}
				// do not check if bean is SONIC_HTTP
				if(name.equals(SONIC_HTTP)){
					continue;
				}
				
				else if (name.equals(node_name))
				{			
					throw new MgmtException("The specified node name already exist: " + node_name);
				}
			}
		}
		/**
		 * Tests whether a bean with the given name already exists
		 * in the same folder as the given bean.
		 * 
		 * @param name
		 * @param value
		 * @return true if the path is already taken
		 */
		protected boolean isNameUnique(String name, IMgmtBeanBase value) {
			
			// Swaps the last path segment for the new name, e.g. /cfg/routes/r1 with name r2
			// checks /cfg/routes/r2. A bean name without '/' makes substring throw.
			String beanPath = value.getConfigBeanName();
			int index = beanPath.lastIndexOf('/');
			beanPath = beanPath.substring(0, index) + "/" + name;		
			return getMgmtBeanFactory().pathExists(beanPath);
		}
	}
}

package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Helpers that read HTTP settings and routing definitions from configuration
 * elements and fill the property set used by the broker.
 */
public abstract class ConfigPropertiesPopulator {
    /**
     * Static utility method that reads HTTP attributes from a configuration
     * and places the values into a Properties object
     *
     * @param hpas IAttrbuteSet that represents HTTP attributes
     * @param props Properties object that will be populated
     * @param defProps Default property settings
     */
    private static void getHTTPAttributes(IAttributeSet hpas, Properties props, Properties defProps) {

        // With no HTTP attribute set, only keys present in the defaults are copied. HTTP_DEBUG is
        // the one key that is always written.
        if (hpas == null) {
            // The casts require defaults to hold Integer for thread counts, Long for timeouts and
            // String for HTTP_DEBUG. Any other type fails with ClassCastException.
            Integer httpMinThreads = (Integer)defProps.get("HTTP_MIN_THREADS");
            if (httpMinThreads != null)
                props.put("HTTP_MIN_THREADS", httpMinThreads);

            Integer httpMaxThreads = (Integer)defProps.get("HTTP_MAX_THREADS");
            if (httpMaxThreads != null)
                props.put("HTTP_MAX_THREADS", httpMaxThreads);

            Long httpThreadIdleTimeout = (Long)defProps.get("HTTP_THREAD_IDLE_TIMEOUT");
            if (httpThreadIdleTimeout != null)
                props.put("HTTP_THREAD_IDLE_TIMEOUT", httpThreadIdleTimeout);

            Long httpConnectionCleanupInterval = (Long)defProps.get("HTTP_CONNECTION_CLEANUP_INTERVAL");
            if (httpConnectionCleanupInterval != null)
                props.put("HTTP_CONNECTION_CLEANUP_INTERVAL", httpConnectionCleanupInterval);

            Long httpClientIdleTimeout = (Long)defProps.get("HTTP_CLIENT_IDLE_TIMEOUT");
            if (httpClientIdleTimeout != null)
                props.put("HTTP_CLIENT_IDLE_TIMEOUT", httpClientIdleTimeout);

            Long httpClientReadTimeout = (Long)defProps.get("HTTP_CLIENT_READ_TIMEOUT");
            if (httpClientReadTimeout != null)
                props.put("HTTP_CLIENT_READ_TIMEOUT", httpClientReadTimeout);

            Long httpBrokerReadTimeout = (Long)defProps.get("HTTP_BROKER_READ_TIMEOUT");
            if (httpBrokerReadTimeout != null)
                props.put("HTTP_BROKER_READ_TIMEOUT", httpBrokerReadTimeout);
            
            String httpDebug = (String)defProps.get("HTTP_DEBUG");
            if (httpDebug == null)
                httpDebug = "false";
            props.setProperty("HTTP_DEBUG", httpDebug);

            return;
        }

        // For each key, the configured value wins, then the default. If neither exists the key is
        // left unset, so readers must allow for a missing key.
        Integer httpMinThreads = (Integer)hpas.getAttribute("HTTP_MIN_THREADS");
        if (httpMinThreads == null) {
            httpMinThreads = (Integer)defProps.get("HTTP_MIN_THREADS");
        }
        if (httpMinThreads != null) {
            // put is used instead of setProperty because the value is an Integer or Long.
            // Properties.getProperty returns null for values that are not Strings, so readers must
            // use get.
            props.put("HTTP_MIN_THREADS", httpMinThreads);
        }
        Integer httpMaxThreads = (Integer)hpas.getAttribute("HTTP_MAX_THREADS");
        if (httpMaxThreads == null) {
            httpMaxThreads = (Integer)defProps.get("HTTP_MAX_THREADS");
        }
        if (httpMaxThreads != null) {
            props.put("HTTP_MAX_THREADS", httpMaxThreads);
        }
        Long httpThreadIdleTimeout = (Long)hpas.getAttribute("HTTP_THREAD_IDLE_TIMEOUT");
        if (httpThreadIdleTimeout == null) {
            httpThreadIdleTimeout = (Long)defProps.get("HTTP_THREAD_IDLE_TIMEOUT");
        }
        if (httpThreadIdleTimeout != null) {
            props.put("HTTP_THREAD_IDLE_TIMEOUT", httpThreadIdleTimeout);
        }
        Long httpConnectionCleanupInterval = (Long)hpas.getAttribute("HTTP_CONNECTION_CLEANUP_INTERVAL");
        if (httpConnectionCleanupInterval == null) {
            httpConnectionCleanupInterval = (Long)defProps.get("HTTP_CONNECTION_CLEANUP_INTERVAL");
        }
        if (httpConnectionCleanupInterval != null) {
            props.put("HTTP_CONNECTION_CLEANUP_INTERVAL", httpConnectionCleanupInterval);
        }
        Long httpClientIdleTimeout = (Long)hpas.getAttribute("HTTP_CLIENT_IDLE_TIMEOUT");
        if (httpClientIdleTimeout == null) {
            httpClientIdleTimeout = (Long)defProps.get("HTTP_CLIENT_IDLE_TIMEOUT");
        }
        if (httpClientIdleTimeout != null) {
            props.put("HTTP_CLIENT_IDLE_TIMEOUT", httpClientIdleTimeout);
        }
        Long httpClientReadTimeout = (Long)hpas.getAttribute("HTTP_CLIENT_READ_TIMEOUT");
        if (httpClientReadTimeout == null) {
            httpClientReadTimeout = (Long)defProps.get("HTTP_CLIENT_READ_TIMEOUT");
        }
        if (httpClientReadTimeout != null) {
            props.put("HTTP_CLIENT_READ_TIMEOUT", httpClientReadTimeout);
        }
        Long httpBrokerReadTimeout = (Long)hpas.getAttribute("HTTP_BROKER_READ_TIMEOUT");
        if (httpBrokerReadTimeout == null) {
            httpBrokerReadTimeout = (Long)defProps.get("HTTP_BROKER_READ_TIMEOUT");
        }
        if (httpBrokerReadTimeout != null) {
            props.put("HTTP_BROKER_READ_TIMEOUT", httpBrokerReadTimeout);
        }
        String httpDebug = null;
        // HTTP_DEBUG is a Boolean in the configuration but a String in the defaults. Both end up
        // as "true" or "false", which is what setProperty stores.
        Boolean bHttpDebug = (Boolean)hpas.getAttribute("HTTP_DEBUG");
        if (bHttpDebug != null)
            httpDebug = bHttpDebug.toString();
        else {
            httpDebug = (String)defProps.get("HTTP_DEBUG");
            if (httpDebug == null)
                httpDebug = "false";
        }
        // HTTP_DEBUG is always set as a String, "false" when neither source gives it.
        props.setProperty("HTTP_DEBUG", httpDebug);

    }

    /**
     * Static method that builds the route list and the HTTP outbound holder
     * from the routing configuration and places them into a properties object
     *
     * @param context IComponentContext for the Broker
     * @param rce IElement that represents the routing configuration
     * @param props Properties object that will be populated
     * @param securityEnabled boolean true if security is enabled for the broker
     */
    private static void getRoutingConfig(IComponentContext context, IElement rce, Properties props, boolean securityEnabled, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper) {
        final Vector routes = new Vector();

        // With no attributes or no ROUTES set, nothing is bound and neither ROUTES_VECTOR nor
        // HTTP_OUTBOUND_HOLDER is stored.
        final IAttributeSet das = rce.getAttributes();
        if (das == null)
            return;

        final IAttributeSet routesAS = (IAttributeSet)das.getAttribute("ROUTES");
        if (routesAS == null) {
            return;
        }
        // The route set is recorded and the add-route handler bound before the license check, so
        // both happen even when routing is refused below or no routes exist yet.
        attributesHolder.setTopLevelRouteAttributeSet(routesAS);

        //Bind to the configuration service the AddNewRoute handler 
        bindHelper.bindAddNewRouteChangeHandler(routesAS, securityEnabled);
        
        // A missing LICENSE_MANAGER entry skips the license check entirely.
        BrokerLicenseMgr lm = (BrokerLicenseMgr)props.get("LICENSE_MANAGER");
    	boolean routesDefined = !routesAS.getAttributes().isEmpty();    	
        // Refusal needs all three: at least one route defined, a license manager present and
        // routing not allowed. It logs a warning at level 2 and returns before ROUTES_VECTOR is
        // stored. An empty ROUTES set passes and still gets an empty vector.
        if (routesDefined && lm != null && !lm.isRoutingAllowed()) {
            // The array is cast to Object[] so it is passed as the format argument list rather
            // than as a single argument.
            String warning = MessageFormat.format(progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED1"), (Object[])new String[] { lm.getProductName() });
            context.logMessage(warning, 2);
            return;
        }
        
        // Each direct-family route type gets one protocol holder, created on the first route of
        // that type. DIRECT_TYPE and DIRECT_FACTORY come only from that first route, so later
        // routes of the same type cannot change them.
        HTTPDirectOutboundHolder oh = null;
        HTTPDirectOutboundProtocolHolder odph = null;
        HTTPDirectOutboundProtocolHolder osph = null;
        HTTPDirectOutboundProtocolHolder ojph = null;
        HTTPDirectOutboundProtocolHolder owph = null;
        Iterator it = routesAS.getAttributes().values().iterator();
        // Element types other than the four matched below are skipped with no message and add
        // nothing to the vector.
        while (it.hasNext()) {
            Reference ref = (Reference)it.next();
            String routeCID = ref.getElementName();

            IElement routeCE = context.getConfiguration(routeCID, true);
            IAttributeSet rdas = routeCE.getAttributes();
            String elementType = routeCE.getIdentity().getType();
            // Type names are compared exactly and are case-sensitive.
            if (elementType.equals("MQ_ROUTE_SONIC")) {
                String nodeName = (String)rdas.getAttribute("NODE_NAME");
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = "";
                String userPwd = "";
                // User name and password are read only when security is enabled; otherwise the
                // route gets empty strings for both.
                if (securityEnabled) {
                    userName = (String)rdas.getAttribute("USER_NAME");
                    if (userName == null)
                        userName = "";
                    // Every dot in the user name becomes '$', for example "ops.team.a" becomes
                    // "ops$team$a".
                    if (userName.indexOf(".") != -1) {
                        userName = userName.replace('.', '$');
                    }

                    userPwd = (String)rdas.getAttribute("USER_PASSWORD");
                    if (userPwd == null)
                        userPwd = "";
                }

                String urls = (String)rdas.getAttribute("URLS");
                Integer timeout = (Integer)rdas.getAttribute("IDLE_TIMEOUT");
                Long subExpiration = (Long) rdas.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
                String routingAcceptor = (String) rdas.getAttribute("ROUTING_ACCEPTOR");
                Boolean loadBalancing = (Boolean) rdas.getAttribute("LOAD_BALANCING");
                // Missing boolean attributes default to false here, so the null checks before the
                // setters below always pass.
                if (loadBalancing == null) 
                    loadBalancing = new Boolean(false);
                Boolean sequentialAccess = (Boolean) rdas.getAttribute("SEQUENTIAL");
                if (sequentialAccess == null) 
                    sequentialAccess = new Boolean(false);
                Boolean advertiseRoutes = (Boolean) rdas.getAttribute("ADVERTISE");
                if (advertiseRoutes == null) 
                    advertiseRoutes = new Boolean(false);
                Boolean staticRouting = (Boolean) rdas.getAttribute("STATIC_ROUTING");
                if (staticRouting == null) 
                    staticRouting = new Boolean(false);

                Boolean propagateJMSXUserID = (Boolean)rdas.getAttribute("PROPAGATE_JMSXUSERID");
                if(propagateJMSXUserID == null)
                {
                    // When unset, JMSXUserID propagation defaults to on, unlike the other flags,
                    // which default to false.
                    propagateJMSXUserID = Boolean.TRUE;	//always propagate JMSXUserID to remote broker by default
                }
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName);
                r.setOutboundBrokerName(brokerName);
                r.setConnectionURLs(urls);
                r.setUserName(userName);
                r.setPassword(userPwd);

                if (subExpiration != null)
                    r.setGlobalSubscriptionExpiration(subExpiration.longValue());
                if (timeout != null)
                    r.setTimeout(timeout.intValue());
                if (loadBalancing != null)
                    r.setLoadBalance(loadBalancing.booleanValue());
                if (sequentialAccess != null)
                    r.setSequentialLoadBalancing(sequentialAccess.booleanValue());
                if (advertiseRoutes != null)
                    r.setForwardRoutings(advertiseRoutes.booleanValue());
                if (staticRouting != null) {
                    r.setStaticRouting(staticRouting.booleanValue());
                }
                if (routingAcceptor != null)
                    r.setRoutingAcceptor(routingAcceptor);
                
                r.setPropagateJMSXUserID(propagateJMSXUserID.booleanValue());
                
                IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
                // The proxy is applied only when its host is non-blank; a host made only of
                // whitespace counts as no proxy.
                if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
                    r.setProxyConfig(pConfig);

                // The route is added to the vector before its change handler is bound, and this is
                // repeated for every route type.
                routes.addElement(r);

                //Bind this route to the configuration service as a change handler
                
                bindHelper.bindRouteConfigChangeHandler(r, rdas);
             }
             else if (elementType.equals("MQ_ROUTE_DIRECT")) {
                //outbound DRA direct connections
                if (oh == null)
                    oh = new HTTPDirectOutboundHolder();
                
                //get the direct socket factory and connection handler classes for DIRECT
                if (odph == null) {
                    odph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String directFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    odph.setOutboundProps(directType, directFactory);
                }
                
                String nodeName = (String)rdas.getAttribute("NODE_NAME");
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = (String)rdas.getAttribute("USER_NAME");
                if (userName == null) userName = "";
                String userPwd = (String)rdas.getAttribute("USER_PASSWORD");
                if (userPwd == null) userPwd = "";
                String url = (String)rdas.getAttribute("URL");
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
                
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_DIRECT);
                r.setOutboundBrokerName(brokerName);
                r.setConnectionURLs(url);
                r.setUserName(userName);
                r.setPassword(userPwd);
                // Direct-family routes group by URL unless GROUP_BY_URL is explicitly false; a
                // route of type MQ_ROUTE_SONIC never sets it.
                if (groupByUrl != null)
                    r.setGroupByUrl(groupByUrl.booleanValue());
                else
                    r.setGroupByUrl(true);

                IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
                if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
                    r.setProxyConfig(pConfig);

                routes.addElement(r);

                //create the HTTP outbound entry
                
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "DIRECT");
                // Each entry goes into the holder for its own protocol; its third argument must
                // match that holder's type.
                odph.addHTTPDirectOutboundEntry(entry);
                
                //Bind this route to the configuration service as a ChangeHandler 
                bindHelper.bindRouteConfigChangeHandler(r, rdas);
             }
             else if (elementType.equals("MQ_ROUTE_DIRECT_SOAP")) {
                //outbound DRA SOAP connections       	
                if (oh == null)
                    oh = new HTTPDirectOutboundHolder();
                
                //get the soap socket factory and connection handler classes for SOAP
                if (osph == null) {
                    osph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String soapFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    osph.setOutboundProps(directType, soapFactory);
                }
                
                String nodeName = (String)rdas.getAttribute("NODE_NAME");
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = (String)rdas.getAttribute("USER_NAME");
                if (userName == null) userName = "";
                String userPwd = (String)rdas.getAttribute("USER_PASSWORD");
                if (userPwd == null) userPwd = "";
                String url = (String)rdas.getAttribute("URL");
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
                
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_SOAP);
                r.setOutboundBrokerName(brokerName);
                r.setConnectionURLs(url);
                r.setUserName(userName);
                r.setPassword(userPwd);
                if (groupByUrl != null)
                    r.setGroupByUrl(groupByUrl.booleanValue());
                else
                    r.setGroupByUrl(true);

                IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
                if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
                    r.setProxyConfig(pConfig);

                routes.addElement(r);

                //create the HTTP outbound entry
                
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "SOAP");
                osph.addHTTPDirectOutboundEntry(entry);
                
                //Bind the changeable attributes to the configuration service as routes/outbounds change handler
                bindHelper.bindRouteConfigChangeHandler(r, rdas);
             }
             else if (elementType.equals("MQ_ROUTE_DIRECT_WS")) {
                //outbound WS-DRA connections
                if (oh == null)
                    oh = new HTTPDirectOutboundHolder();
                
                //get the WS socket factory and connection handler classes for WS
                if (owph == null) {
                    owph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String wsFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    owph.setOutboundProps(directType, wsFactory);
                }

                String nodeName = (String)rdas.getAttribute("NODE_NAME");
                String brokerName = (String)rdas.getAttribute("BROKER");
                // Only WS routes among the direct family read ROUTING_ACCEPTOR.
                String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
                String userName = (String)rdas.getAttribute("USER_NAME");
                if (userName == null) userName = "";
                String userPwd = (String)rdas.getAttribute("USER_PASSWORD");
                if (userPwd == null) userPwd = "";
                String url = (String)rdas.getAttribute("URL");
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
                
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_WS);
                r.setOutboundBrokerName(brokerName);
                r.setConnectionURLs(url);
                r.setUserName(userName);
                r.setPassword(userPwd);
                if (routingAcceptor != null)
                	r.setRoutingAcceptor(routingAcceptor);
                if (groupByUrl != null)
                    r.setGroupByUrl(groupByUrl.booleanValue());
                else
                    r.setGroupByUrl(true);

                IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
                if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
                    r.setProxyConfig(pConfig);

                IAttributeSet wss = (IAttributeSet)rdas.getAttribute("WSS_PARAMETERS");
                IAttributeSet credentials = null;
                // WSS_PARAMETERS is optional; without it there are no credentials and no
                // destination certificate checks for this route.
                if(wss != null){
                	credentials = (IAttributeSet)wss.getAttribute("CREDENTIALS");                
                	
                	// expected issuer name and serial number of the destination certificate
                	String issuerName = (String) wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");
                	if(issuerName != null) {
                		r.setDestinationX509IssuerName(issuerName);
                	}
                	
                	String serialNumber = (String) wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
                	if(serialNumber != null) {
                		r.setDestinationX509SerialNumber(serialNumber);
                	}                		
                }

                if(credentials != null){
	                String utName = (String)credentials.getAttribute("USERNAMETOKEN_USERNAME");
	                // The username token is set only when both name and password are non-empty. A
	                // name with an empty password logs a level 2 warning and leaves the token
	                // unset. An empty name is ignored without a message.
	                if(utName != null && utName.length() > 0){
	                	String utPwd = (String)credentials.getAttribute("USERNAMETOKEN_PASSWORD");
	                	if(utPwd != null && utPwd.length() != 0){
		                	r.setUsernameTokenName(utName);
		                	r.setUsernameTokenPassword(utPwd.toCharArray());
	                	}else{
				    		// This warning goes through the static broker context, not the context
				    		// passed in.
				    		BrokerComponent.getComponentContext().
			                logMessage("Password of Username token for the routing node " + r.getRoutingNodeName()+ " cannot be null or empty string.",2);
	                	}
	                }
	                
	                //X.509 token 
	                
	                String x509Alias = (String)credentials.getAttribute("X509TOKEN_ALIAS");
	                // Same rule for the X.509 token: the alias and its key password must both be
	                // non-empty, otherwise nothing is set.
	                if(x509Alias != null && x509Alias.length() > 0){
	                	String x509Pwd = (String)credentials.getAttribute("X509TOKEN_PASSWORD");
	                	if(x509Pwd != null && x509Pwd.length() != 0){
	                		r.setX509Alias(x509Alias);
	                		r.setX509Password(x509Pwd.toCharArray());
	                	}else{
				    		BrokerComponent.getComponentContext().
			                logMessage("Private key password of X.509 token for the routing node " + r.getRoutingNodeName()+ " cannot be null or empty string.",2);
	                	}
	                }
                }
                
                IAttributeSet rmas = (IAttributeSet)rdas.getAttribute("WSRM_PARAMETERS");
                // Reliable-messaging timeouts are applied only when present; absent values leave
                // the route's own defaults.
                if (rmas != null) {
                	Integer idleTimeout = (Integer)rmas.getAttribute("IDLE_TIMEOUT");
                	Integer sequenceExpiration = (Integer)rmas.getAttribute("SEQUENCE_EXPIRATION");
                	if (idleTimeout != null)
                    	r.setRmIdleTimeout(idleTimeout.intValue());
                	if (sequenceExpiration != null)
                    	r.setRmSequenceExpiration(sequenceExpiration.intValue());
                }
                
                routes.addElement(r);

                //create the HTTP outbound entry
                
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "WS");
                owph.addHTTPDirectOutboundEntry(entry);
                
                //Bind to the configuration service as a config change handler
                bindHelper.bindRouteConfigChangeHandler(r, rdas);
             }
             else if (elementType.equals("MQ_ROUTE_DIRECT_JMS")) {
            	// outbound DRA JMS connections
            	if (oh == null)
            		oh = new HTTPDirectOutboundHolder();

            	// get the jms socket factory and connection handler classes
            	// for JMS
            	if (ojph == null) {
            		ojph = new HTTPDirectOutboundProtocolHolder();
            		String directType = (String) rdas.getAttribute("DIRECT_TYPE");
            		String jmsFactory = (String) rdas.getAttribute("DIRECT_FACTORY");
            		ojph.setOutboundProps(directType, jmsFactory);
            	}

            	String nodeName = (String) rdas.getAttribute("NODE_NAME");
            	String brokerName = (String) rdas.getAttribute("BROKER");
            	String userName = (String) rdas.getAttribute("USER_NAME");
            	if (userName == null)
            		userName = "";
            	String userPwd = (String) rdas.getAttribute("USER_PASSWORD");
            	if (userPwd == null)
            		userPwd = "";
            	String url = (String) rdas.getAttribute("URL");
            	Boolean groupByUrl = (Boolean) rdas.getAttribute("GROUP_BY_URL");

            	RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName,
            			RoutingConnectionInfo.ROUTE_TYPE_JMS);
            	r.setOutboundBrokerName(brokerName);
            	r.setConnectionURLs(url);
            	r.setUserName(userName);
            	r.setPassword(userPwd);
            	if (groupByUrl != null)
            		r.setGroupByUrl(groupByUrl.booleanValue());
            	else
            		r.setGroupByUrl(true);

            	IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
            	if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
            		r.setProxyConfig(pConfig);

            	routes.addElement(r);

            	// create the HTTP outbound entry

            	HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "JMS");
            	ojph.addHTTPDirectOutboundEntry(entry);
            	// Bind to the configuration service as a config change handler
            	bindHelper.bindRouteConfigChangeHandler(r, rdas);
            }
        }
                                
        // ROUTES_VECTOR is stored whenever the ROUTES set exists and the license check passed,
        // even with no routes. Its order follows the iteration order of the ROUTES values.
        props.put("ROUTES_VECTOR", routes);
                
        // HTTP_OUTBOUND_HOLDER is stored only when at least one direct, SOAP, WS or JMS route was
        // seen. Holders are always added in the order DIRECT, SOAP, WS, JMS, whatever order the
        // routes came in.
        if (oh != null) {
        	if (odph != null)
        		oh.addHTTPDirectOutboundProtocolHolder(odph);
            if (osph != null)
                oh.addHTTPDirectOutboundProtocolHolder(osph);
            if (owph != null)
            	oh.addHTTPDirectOutboundProtocolHolder(owph);
            if (ojph != null)
            	oh.addHTTPDirectOutboundProtocolHolder(ojph);
            props.put("HTTP_OUTBOUND_HOLDER", oh);
        }
    }

}

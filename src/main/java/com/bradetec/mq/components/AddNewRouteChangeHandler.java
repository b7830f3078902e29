package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Handles routes added to the broker's routing configuration while the broker runs: each new
 * route (a reference to a route element) becomes a routing connection of the broker, read the way
 * the broker reads its routes at start, and gets a change handler of its own. Routes are taken
 * only when routing is licensed (and, for HTTP direct routes, HTTP direct too).
 * This class is intended to be a support class for the ConfigurationChangeBindHelper.
 */
public class AddNewRouteChangeHandler implements IAttributeChangeHandler
{
    /**
     * Bound to every route added, so later changes to that route reach its own handler.
     */
    private final ConfigurationChangeBindHelper m_bindHelper;
    /**
     * Fixed at construction. Only Sonic routes read their credentials by it.
     */
    private final boolean m_securityEnabled;

    public AddNewRouteChangeHandler(ConfigurationChangeBindHelper bindHelper, boolean securityEnabled)
    {
        m_bindHelper = bindHelper;
        m_securityEnabled = securityEnabled;
    }

    public void itemDeleted()
    {
    }

    public void itemModified(Object newValue)
    {
        // No delta, or no new routes, means nothing to add.
        if (newValue == null)
            return;
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
        String[] newRoutes = delta.getNewAttributesNames();
        if (newRoutes.length == 0)
            return;

        IComponentContext context = BrokerComponent.getComponentContext();
        // The licence is checked once for the whole delta. When routing is off, none of the new
        // routes is read or added, and one message is logged.
        if (!Config.ENABLE_ROUTING) {
            context.logMessage("Routing is not licensed; the new route is not used", 2);
            return;
        }

        for (int i = 0; i < newRoutes.length; i++) {
            // Each route is added on its own. A route reporting no change is skipped, and any
            // other runtime failure is logged at level 2 so the remaining routes are still added.
            try {
                Reference ref = (Reference) delta.getNewValue(newRoutes[i]);
                // The delta holds references only. The route's type and attributes come from the
                // referenced element.
                IElement routeCE = context.getConfiguration(ref.getElementName(), true);
                addRoute(context, routeCE.getIdentity().getType(), routeCE.getAttributes());
            } catch (NotModifiedAttException e) {
            } catch (RuntimeException e) {
                context.logMessage(e, 2);
            }
        }
    }

    private void addRoute(IComponentContext context, String elementType, IAttributeSet rdas)
    {
        RoutingConnectionInfo r;
        HTTPDirectOutboundEntry entry = null;
        String nodeName = (String) rdas.getAttribute("NODE_NAME");
        String brokerName = (String) rdas.getAttribute("BROKER");

        // Sonic routes take their credentials only when security is enabled. Otherwise user and
        // password stay empty strings.
        if (elementType.equals("MQ_ROUTE_SONIC")) {
            String userName = "";
            String userPwd = "";
            if (m_securityEnabled) {
                userName = (String) rdas.getAttribute("USER_NAME");
                if (userName == null)
                    userName = "";
                // Dots in the user name are replaced, e.g. "a.b" is set as "a$b".
                userName = userName.replace('.', '$');
                userPwd = (String) rdas.getAttribute("USER_PASSWORD");
                if (userPwd == null)
                    userPwd = "";
            }
            r = new RoutingConnectionInfo(nodeName);
            r.setOutboundBrokerName(brokerName);
            r.setConnectionURLs((String) rdas.getAttribute("URLS"));
            r.setUserName(userName);
            r.setPassword(userPwd);

            // An absent expiration or idle timeout leaves the RoutingConnectionInfo default in
            // place.
            Long subExpiration = (Long) rdas.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
            Integer timeout = (Integer) rdas.getAttribute("IDLE_TIMEOUT");
            String routingAcceptor = (String) rdas.getAttribute("ROUTING_ACCEPTOR");
            Boolean propagateJMSXUserID = (Boolean) rdas.getAttribute("PROPAGATE_JMSXUSERID");
            if (subExpiration != null)
                r.setGlobalSubscriptionExpiration(subExpiration.longValue());
            if (timeout != null)
                r.setTimeout(timeout.intValue());
            // These flags are false when absent.
            r.setLoadBalance(isTrue(rdas, "LOAD_BALANCING"));
            r.setSequentialLoadBalancing(isTrue(rdas, "SEQUENTIAL"));
            r.setForwardRoutings(isTrue(rdas, "ADVERTISE"));
            r.setStaticRouting(isTrue(rdas, "STATIC_ROUTING"));
            if (routingAcceptor != null)
                r.setRoutingAcceptor(routingAcceptor);
            // Unlike the flags above, JMSXUserID propagation is true when the attribute is absent.
            r.setPropagateJMSXUserID(propagateJMSXUserID == null || propagateJMSXUserID.booleanValue());
        } else {
            int routeType;
            String protocol;
            // The element type sets both the route type and the protocol name for the HTTP direct
            // outbound entry. Any other type returns without a log message.
            if (elementType.equals("MQ_ROUTE_DIRECT")) {
                routeType = RoutingConnectionInfo.ROUTE_TYPE_DIRECT;
                protocol = "DIRECT";
            } else if (elementType.equals("MQ_ROUTE_DIRECT_SOAP")) {
                routeType = RoutingConnectionInfo.ROUTE_TYPE_SOAP;
                protocol = "SOAP";
            } else if (elementType.equals("MQ_ROUTE_DIRECT_WS")) {
                routeType = RoutingConnectionInfo.ROUTE_TYPE_WS;
                protocol = "WS";
            } else if (elementType.equals("MQ_ROUTE_DIRECT_JMS")) {
                routeType = RoutingConnectionInfo.ROUTE_TYPE_JMS;
                protocol = "JMS";
            } else {
                return;
            }
            // This runs after the type check, so only known HTTP direct types are refused and
            // logged when HTTP direct is not licensed.
            if (!Config.ENABLE_HTTP_DIRECT) {
                context.logMessage("HTTP direct is not licensed; the new route " + nodeName + " is not used", 2);
                return;
            }
            // HTTP direct routes take their credentials whether or not security is enabled, and
            // read URL rather than URLS.
            String userName = (String) rdas.getAttribute("USER_NAME");
            String userPwd = (String) rdas.getAttribute("USER_PASSWORD");
            Boolean groupByUrl = (Boolean) rdas.getAttribute("GROUP_BY_URL");
            r = new RoutingConnectionInfo(nodeName, routeType);
            r.setOutboundBrokerName(brokerName);
            r.setConnectionURLs((String) rdas.getAttribute("URL"));
            r.setUserName(userName == null ? "" : userName);
            r.setPassword(userPwd == null ? "" : userPwd);
            // Group by URL is true when absent.
            r.setGroupByUrl(groupByUrl == null || groupByUrl.booleanValue());
            // Only HTTP direct routes get an outbound entry. For Sonic routes it stays null.
            entry = ConfigPropertiesPopulator.createHttpDirectOutbouondEntry(rdas, nodeName, protocol);
        }

        // A proxy is set only when a host is configured that is not blank. A host of only spaces
        // counts as none.
        IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
        if (pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
            r.setProxyConfig(pConfig);

        // The route is registered first. If binding its handler then throws, the route stays
        // registered and itemModified logs the failure.
        AgentRegistrar.getAgentRegistrar().getRoutingConfig().setRoutingConnection(r, entry);
        m_bindHelper.bindRouteConfigChangeHandler(r, rdas);
    }

    private static boolean isTrue(IAttributeSet as, String name)
    {
        // Null reads as false. A non-Boolean value throws ClassCastException, which itemModified
        // logs.
        Boolean b = (Boolean) as.getAttribute(name);
        return b != null && b.booleanValue();
    }
}

package progress.message.broker;

import progress.message.interbroker.NeighborClientContext;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/** 
 * Creates an appropriate IClientContext for the use of the ClientManager.
 * <P>
 * The base is a BaseClientContext. A fault tolerant client gets an
 * XOnceClientContextWrapper around it, and durable, group subscription and
 * neighbor broker clients get their own wrapper on top.
 */
public class ClientContextCreator extends DebugObject  {
    
    
    private static boolean DEBUG_FT = true;
    private static AgentRegistrar s_reg;
    
    private ClientContextCreator() {
        this.debugName("ClientContextCreator");
    }
    
    /**
     * Will return an instance of an IClientContext appropriate for the
     * behavior expected.
     * @param clientId the id of the client
     * @param csc the security context 
     * @param connection the client connection, may be null
     * @param replicated not used
     * @return an instance of an IClientContext 
     */
    
    public static IClientContext createCC(long clientId, 
            									ClientSecurityContext csc,
            									AgentConnection connection, 
            									boolean replicated) 
    {
        // The base is wrapped in XOnce first, then in at most one of durable, group subscription
        // or neighbor.
        IClientContext result = null;
        // The connection's fault tolerance, reconnect timeout and client IP are copied into the
        // security context, so csc.isFaultTolerant() reports true from then on.
        if (connection != null && connection.getFaultTolerant())
        {
            csc.setFaultTolerant(true);
            csc.setFaultTolerantReconnectTimeout(connection.getClientConnectParms().getFaultTolerantReconnectTimeout());
            csc.setClientIPAddress(connection.getHostIpAddrStr());
            IClientContext bcc = new BaseClientContext(clientId, csc, connection, null);
            IClientContextWrapper wrapper = new XOnceClientContextWrapper(bcc, null);
            result = wrapper;
        } else if (csc.isFaultTolerant()) {
            IClientContext bcc = new BaseClientContext(clientId, csc, connection, null);
            IClientContextWrapper wrapper = new XOnceClientContextWrapper(bcc, null);
            result = wrapper;
        }
        
        // Durable appids take precedence over the group subscription and neighbor checks.
        if (csc.getAppid().startsWith("$DURABLE$"))
        {
            if (result == null) {
                result = new BaseClientContext(clientId, csc, connection, null);
            }
            
            IClientContextWrapper wrapper = new DurableClientContext(result, null);
            result = wrapper;
        }
        else if (SessionConfig.isGroupSubscriptionAppid(csc.getAppid()))
        {
            if (result == null) {
                result = new BaseClientContext(clientId, csc, connection, null);
            }
            
            IClientContextWrapper wrapper = new GroupSubscriptionClientContext(result, null);
            result = wrapper;
        }
        else if (clientId != SessionConfig.stringToClientId(Config.BROKER_UID, "Broker") 
                     && InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(clientId))
        {
            if (result == null) {
                result = new BaseClientContext(clientId, csc, connection, null);
            }
            IClientContextWrapper wrapper = new NeighborClientContext(result, null);
            
            result = wrapper;
        }
        
        if (result != null) {
            return result;
        }
        else {
            // Plain base context when no wrapper applies.
            return new BaseClientContext(clientId, csc, connection, null);
        }
    }
    
    /**
     * Rebuilds the wrappers of a client context for the given security context.
     * An existing XOnceClientContextWrapper is removed; if the security context
     * is fault tolerant, a new XOnceClientContextWrapper is installed around the
     * BaseClientContext.
     * @param cc the client context, possibly wrapped
     * @param csc the security context
     * @return the top level client context
     */
    public static IClientContext refreshWrappers(IClientContext cc, ClientSecurityContext csc) {
        // Any XOnce wrapper is removed first, then rebuilt only if csc is fault tolerant. A non
        // fault tolerant csc therefore leaves the context without one.
        boolean isXOnce = csc.isFaultTolerant();
        IClientContext newTopLevelCC = cc;
        if (cc.getXOnceHandle() != null)
        {
            newTopLevelCC = ClientContextCreator.removeXOnceWrapper(cc);
        }
        if (isXOnce) {
            IClientContextWrapper root = null;
            if (newTopLevelCC instanceof IClientContextWrapper)
                root = (IClientContextWrapper) cc;
            // find the base cc
            IClientContext baseCC;
            // Walks the delegates down to the BaseClientContext. Throws EAssertFailure on reaching
            // a context that is neither a wrapper nor a base.
            for (baseCC = cc; ! (baseCC instanceof BaseClientContext); ) {
                if (baseCC instanceof IClientContextWrapper) {
                    baseCC = ((IClientContextWrapper) baseCC).getDelegate();
		} 
		else {
		    throw new EAssertFailure("Error in cc delegation tree: no BaseClientContext: " + cc);
                }
            }
            // With no wrapper on top, the new XOnce becomes the top level and the base's
            // delegator. Otherwise it is inserted directly above the base, under the base's
            // current parent.
            if (root == null) {
                IClientContextWrapper wrapper = new XOnceClientContextWrapper(baseCC, null);
                newTopLevelCC = wrapper;
                baseCC.setDelegator(wrapper);
                root = wrapper;
            } else {
                IClientContextWrapper parent = root.getParentDelegator(baseCC);
                parent.setDelegate(new XOnceClientContextWrapper(baseCC, root));
            }
        }
        return newTopLevelCC;
    }
    
    /**
     * Walks down the wrappers to the XOnceClientContextWrapper and removes it.
     * @param clientContext instance of IClientContext that potentially contains an
     *        XOnceClientContextWrapper.
     * @return the result of the removal, or the innermost client context if
     *         there was no XOnceClientContextWrapper.
     */
    static IClientContext removeXOnceWrapper(IClientContext clientContext) {
        XOnceClientContextWrapper xonce = null;
        // Stops at the first XOnce wrapper from the top. If there is none, the loop ends at the
        // innermost non-wrapper, which is returned unchanged.
        for (; clientContext instanceof IClientContextWrapper;) {
            if (clientContext instanceof XOnceClientContextWrapper) {
                xonce = (XOnceClientContextWrapper) clientContext;
                break;
            } else {
                clientContext = ((IClientContextWrapper) clientContext).getDelegate();
            }
        }
        if (xonce != null)
        {
            // clientContext is the XOnce wrapper here, so its own delegator is passed.
            clientContext = xonce.removeFromDelegationTree(clientContext.getDelegator());
        }
        return clientContext;
    }

}

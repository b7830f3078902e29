package com.bradetec.net.http;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.ConnectEvt;
import progress.message.broker.IClientContext;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SessionConfig;

/**
 * Keeps the broker client contexts through which HTTP-direct requests send and receive: one per
 * user and application id, registered with the broker on first use and kept until shutdown. The
 * contexts are made by HttpClientContextFactory, which enables the manager.
 */
public final class HttpClientContextManager
{
    /**
     * Made eagerly when the class loads, so getInstance needs no lock.
     */
    private static final HttpClientContextManager s_instance = new HttpClientContextManager();

    /** (user name + "/" + app id) -> HttpClientContext */
    private final Hashtable m_contexts = new Hashtable();
    /** HttpClientContext -> Integer count of requests using it */
    private final Hashtable m_useCounts = new Hashtable();
    private boolean m_enabled = false;

    private HttpClientContextManager()
    {
    }

    public static HttpClientContextManager getInstance()
    {
        return s_instance;
    }

    /** Called once the broker can make HTTP client contexts. */
    public synchronized void enable()
    {
        m_enabled = true;
    }

    /** A context of the user under a new application id. */
    public HttpClientContext connect(ProgressPasswordUser user)
        throws ConfigurationException, HttpServiceException
    {
        return connect(user, HttpBaseHandler.getNextAppId());
    }

    /**
     * The context of the user and application id, registered with the broker when it is new;
     * null when the manager is not enabled. Each call must be matched by release.
     *
     * @throws ConfigurationException without a user
     * @throws HttpServiceException when the broker does not register the context
     */
    public synchronized HttpClientContext connect(ProgressPasswordUser user, String appId)
        throws ConfigurationException, HttpServiceException
    {
        if (user == null)
            throw new ConfigurationException("No user for the HTTP client context");
        // The user is checked first, so a missing user is an error even while disabled. Callers
        // must handle the null.
        if (!m_enabled)
            return null;

        String uid = user.getName();
        // One context per user and app id: user "u1" with app id "a1" always gets the one context
        // under "u1/a1".
        String key = uid + "/" + appId;
        HttpClientContext httpCC = (HttpClientContext) m_contexts.get(key);
        if (httpCC == null)
        {
            httpCC = register(user, uid, appId);
            // Nothing is stored on failure, so the next call tries to register again.
            if (httpCC == null)
                throw new HttpServiceException("The broker did not register the HTTP client context of " + uid);
            m_contexts.put(key, httpCC);
        }
        Integer count = (Integer) m_useCounts.get(httpCC);
        // The count tracks only current uses. The context stays in m_contexts whatever the count.
        m_useCounts.put(httpCC, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        return httpCC;
    }

    private HttpClientContext register(ProgressPasswordUser user, String uid, String appId)
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        long clientId = AddrUtil.stringToClientId(uid, appId);
        ClientSecurityContext csc = new ClientSecurityContext(user, uid, appId, clientId,
            Config.ENABLE_SECURITY, false, null, null, -1L);
        csc.setDirectedAddrString(SessionConfig.getDirectedSubject(uid, appId,
            reg.getCollective(), Config.BROKER_UID, "reply"));

        // The locked context is unlocked in finally on every path, including when it is refused
        // for not being an HttpClientContext.
        IClientContext cc = reg.lockContext(clientId, true, csc, null);
        if (cc == null)
            return null;
        try
        {
            if (!(cc instanceof HttpClientContext))
                return null;
            HttpClientContext httpCC = (HttpClientContext) cc;
            httpCC.connect(null, false);
            // The connect is logged only after it has succeeded.
            reg.getLogManager().addEvent(new ConnectEvt(clientId, csc, false), false);
            return httpCC;
        }
        catch (Exception e)
        {
            // Any failure returns null, which connect turns into an HttpServiceException.
            HttpConstants.DEBUG(e, 0);
            return null;
        }
        finally
        {
            cc.unlock();
        }
    }

    /** Ends one use of the context; the context itself stays registered. */
    public synchronized void release(HttpClientContext httpCC)
    {
        if (httpCC == null)
            return;
        Integer count = (Integer) m_useCounts.get(httpCC);
        if (count == null)
            return;
        // A count of 1 removes the entry rather than storing 0. Releasing an unknown or
        // already-released context does nothing.
        if (count.intValue() <= 1)
            m_useCounts.remove(httpCC);
        else
            m_useCounts.put(httpCC, Integer.valueOf(count.intValue() - 1));
    }

    /** Disconnects every context; the manager makes no more. */
    public synchronized void shutdown()
    {
        // Disabled first, so connect calls that follow the shutdown return null.
        m_enabled = false;
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        // a broker that is exiting has stopped its log, and a disconnect waits for the deletion of the
        // context's temporary queues to be logged: the contexts go with the broker
        for (Enumeration e = m_contexts.elements(); !progress.message.broker.Broker.exiting && e.hasMoreElements(); )
        {
            HttpClientContext httpCC = (HttpClientContext) e.nextElement();
            try
            {
                reg.disconnect(httpCC.getId(), false);
            }
            catch (Exception ex)
            {
                HttpConstants.DEBUG(ex, 1);
            }
        }
        // Cleared even when the loop stopped early because the broker is exiting, so no
        // disconnected context is handed out later.
        m_contexts.clear();
        m_useCounts.clear();
    }
}

package com.bradetec.jndi.mfcontext;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.MFSecurityException;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 * The MFConnectionManager class handles the management of the
 * MFConnection. There will be at most one MFConnectionManager for
 * a given server connection and one MFConnection for a given
 * user identity. Many JNDI threads can "get a connection", but only
 * one connection is ever actually connected. An MFConnectionManager
 * is obtained with a call to the getManager method. It increments a
 * reference count so that the manager can keep track of how many
 * users it has. A JNDI Context that has cached MFConnectionManager
 * should call close on the manager when the JNDI Context is closed.
 * 
 * 
 */
public final class MFConnectionManager implements IExceptionListener
{
    
    //
    // static nested class
    //
    static class LockManager
    {
        /**
         * Maps a manager ID to its lock object. Entries are never removed, so a given ID always
         * gets the same lock.
         */
        private HashMap m_lockTable = new HashMap();
        
        synchronized Object getLock(String ID)
        {
            Object lock = m_lockTable.get(ID);
            if(lock == null){
                // A new String instance so the lock object is distinct and never shared with an
                // interned literal.
                lock = new String("L");
                m_lockTable.put(ID,lock);
            }
            return lock;
        }
    }
    //
    // static attributes
    //
    private static Hashtable s_managers = new Hashtable();
    /**
     * Manager operations synchronize on the per-ID lock it gives out, not on the manager instance.
     */
    private static LockManager s_lockManager = new LockManager();

    //
    // attributes
    //
    private ConnectorClient m_connector = null;
    private Hashtable m_env;

    // configuration watcher timeout
    private long m_connectTimeout;
    // socket timeout
    private long m_socketConnectTimeout;
    // initial connection timeout
    private long m_initialConnectTimeout;
    // message response timeout
    private long m_requestTimeout;
    // domain name of the DRA
    private String m_draNode;

    MFConnection m_connection = null;
    
    private int m_referenceCount;
    private String m_id;

    //
    // construction
    //

    /**
     * getManager is the factory for this class. We can not have two or more
     * active MFConnectionManager instances in the process that point to the
     * same Connection Url and user identity. This method finds (or creates)
     * the singular instance of an MFConnectionManager that exists in the process. 
     * 
     * @param urls
     * @param user
     * @param password
     * @param draNode
     * @param domainName
     * @param idleTimeout
     * @param connectTimeout
     * @param socketConnectTimeout
     * @param requestTimeout
     * @return
     * @throws NamingException
     */
    static MFConnectionManager getManager(String urls, String user,String password, String draNode,
            String domainName, long idleTimeout,String connectTimeout, String socketConnectTimeout, 
            String requestTimeout) throws NamingException
    {
        // The key joins every setting, password included, so connections that differ in any
        // setting get separate managers.
        String ID = urls + user + password + draNode + domainName 
            + idleTimeout + connectTimeout + socketConnectTimeout + requestTimeout;
        
        MFConnectionManager manager;
        // Lookup and insert happen under the same per-ID lock, so two threads asking for one ID
        // cannot each create a manager.
        synchronized (s_lockManager.getLock(ID))
        {
            manager = (MFConnectionManager) s_managers.get(ID);
            if (manager == null)
            {
                // make a new one and put it in the map
                manager = new MFConnectionManager(urls,user,password,
                        draNode,domainName,idleTimeout,new Long(connectTimeout),
                        new Long(socketConnectTimeout),new Long(requestTimeout),ID);
                // Published only after the constructor succeeds; a failed connect throws before
                // this and leaves no entry.
                s_managers.put(ID,manager);
            }
            else
            {
                // update the reference count
                manager.incRefCount();
            }
        }

        return manager;
    }

    // prevent instances from being created outside of this package
    MFConnectionManager(String urls, String user,String password, 
            String draNode,String domainName,long idleTimeout,
            long connectTimeout,long socketConnectTimeout,
            long requestTimeout,String ID) throws NamingException
    {
        // Set first, because connect() and later calls lock on this ID.
        m_id = ID;
        // save configuration info
        m_connectTimeout = connectTimeout;
        m_socketConnectTimeout = socketConnectTimeout;
        // get intial connect notification once during
        // intial connection
        m_initialConnectTimeout = connectTimeout;
        m_requestTimeout = requestTimeout;
        m_draNode = draNode;
        // The creating caller holds the first reference.
        m_referenceCount = 1;

        // create env table that is used to connect the Connector
        m_env = new Hashtable();
        m_env.put("ConnectionURLs", urls);
        // A null user or password is stored as an empty string.
        m_env.put("DefaultUser", (user == null) ? "" : user);
        m_env.put("DefaultPassword", (password == null) ? "" : password);
        
        // connect the ConnectorClient
        connect();
        
        // create connection instance
        m_connection = new MFConnection(this,domainName,idleTimeout);
    }

    /**
     * connect the ConnectorClient
     * 
     * @throws NamingException
     */
    void connect() throws NamingException
    {
        // This lock is re-entrant, so a nested call on one thread still works.
        synchronized (s_lockManager.getLock(m_id))
        {
            try
            {
                // create connector, set any connector parameters and then 
                // connect to the foreign location
                
                m_connector = new ConnectorClient("JNDICLIENT");
                m_connector.setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
                m_connector.setExceptionListener(this);
                m_connector.setConnectTimeout(m_connectTimeout);
                m_connector.setSocketConnectTimeout(m_socketConnectTimeout);
                m_connector.setRequestTimeout(m_requestTimeout);
                m_connector.setDurable(false);
                if (m_draNode != null && m_draNode.length() > 0)
                {
                    m_connector.setManagementNode(m_draNode);
                }
                // A non-positive initial timeout is passed as 0.
                m_connector.connect(m_env,(m_initialConnectTimeout > 0) ? m_initialConnectTimeout : 0);
            }
            catch (MFSecurityException ex)
            {
                // handle the security exception and throw authentication exception for JNDI
                throw new AuthenticationException(ex.getMessage());
            }
            catch (Exception ex)
            {
                NamingException ne = new NamingException();
                ne.setRootCause(ex);
                
                // Make sure to NULL out the connector client if we ever get an exception from connect 
                m_connector = null;
                throw ne;
            }
        }
    }

    /**
     * disconnect the ConnectorClient
     * 
     * should only be called if no-one is using this connection
     */
    void disconnect()
    {
        // close connector
        synchronized (s_lockManager.getLock(m_id))
        {
            // Guards against disconnecting twice, for example idle timeout followed by cleanup.
            if (m_connector != null)
            {
                // disconnect
                m_connector.close();
                m_connector = null;
            }
        }
    }

    /**
     * get the ConnectorClient
     * 
     * @return the connector client - may be null
     */
    ConnectorClient getConnector()
    {
        // Read without the lock; callers treat null as "must reconnect".
        return m_connector;
    }

    /**
     * get an MFConnection
     * 
     * @return an MFConnection
     */
    MFConnection getConnection()
    {
        return m_connection;
    }

    /**
     * Increments the reference count on this instance
     */
    void incRefCount()
    {
        synchronized (s_lockManager.getLock(m_id))
        {
            m_referenceCount++;
        }
    }
    
    /**
     * Call to close this connection manager instance - the
     * manager will be closed when there are no more references
     * to it.
     */
    void close()    {
        // Drops one reference; tears down only when the count reaches zero.
        cleanup(false);
    }

    // 
    // implementation of IExceptionListener
    //
    
    /**
     * handle exceptions in the ConnectorClient - the ConnectorClient is
     * closed and this manager and its MFConnection are cleaned up
     * regardless of the reference count.
     * 
     * @param ex - the exception being handled
     */
    public void onException(Exception ex)
    {
        // Forced teardown: an error on the connector discards the manager for every holder,
        // whatever the count.
        cleanup(true);
    }
    
// overrides
    protected void finalize()
    {
        cleanup(true);
    }

    
//private Methods
    /**
     * Called to RELEASE a client of a MFConnection. If the last release of this client occurs
     * then we must do some cleanup. If an exception has occurred we need to actually destroy this
     * instance.
     */
    private void cleanup(boolean forceCleanup)
    {
        MFConnection closeConnection = null;
        synchronized(s_lockManager.getLock(m_id))
        {
            // Decremented even on forced cleanup; the count is then reset to 0.
            m_referenceCount--;
            // if reference count is 0 it's now time to disconnect
            // and close MFConnectionManager
            if(m_referenceCount <= 0 || forceCleanup)
            {
                m_referenceCount = 0;
                // Once removed, a later getManager with the same ID builds a fresh manager.
                if (s_managers.get(m_id) == this)
                {
                    s_managers.remove(m_id);
                }
                disconnect();                   
                closeConnection = m_connection;
                m_connection = null;    
            }     
        }
        
        // close the connection outside the scope of the sync
        // to avoid holding the LockManager lock while it synchronizes
        // on the connection
        if(closeConnection != null)
        {
            // Done outside the ID lock: close() takes the connection's monitor, and the verifier
            // holds that monitor while calling disconnect(), which takes the ID lock. Taking them
            // in the opposite order could deadlock.
            closeConnection.close();
        }
    }

}

package progress.message.zclient.xonce;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.util.AutoVec;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IDirectSender;

/**
 * The SocketDoubtResolver, coordinates resynchronizing a socket.
 */
public class SocketDoubtResolver extends DebugObject implements IDoubtResolver,
    IDoubtResolverCompletionListener
{
    /**
     * Resolvers we're running. When they're done, we remove them from this list.
     */
    Vector                         m_dependents                = new Vector();

    /**
     * The listener waiting for us to complete.
     */
    IDoubtResolverCompletionListener m_listener                 = null;

    /**
     * The connection resolver for connection 0.
     */
    ConnectionSyncResolver m_connectionSyncResolver      = null;

    /**
     * The connection whose sender and brethren are used for the resolution.
     */
    Connection                     m_connectionZero            = null;
    
    /*
     * A list of all the connections we're resolving.
     */
    AutoVec                          m_channelsToResolve         = null;
     

    /**
     * Construct from a connection only (the connection has a pointer to the
     * socket, from which we can find and reconnect).
     * 
     * @param connectionZero
     */
    public SocketDoubtResolver(Connection connectionZero)
    {
        super("SocketDoubtResolver");
        m_connectionZero = connectionZero;
        // This is a copy of the brethren list taken at construction and may contain null entries.
        // Connections found dead later are set to null rather than removed, so indexes stay
        // stable.
        m_channelsToResolve = m_connectionZero.cloneBrethren();
    }

    public void onDisconnectDuringResolution()
    {              
        // Only connections on a channel other than 0 have their sync operations failed with code
        // -5 and are told about the disconnect.
        for (int i = 0; i < m_channelsToResolve.size(); i++)
        {
            Connection c = (Connection)m_channelsToResolve.elementAt(i);
            if (c != null)
            {
                if (c.getChannel() != 0)
                {
                    /*
                     * Fail all callers waiting on the connection. The exception should let the caller know the
                     * disconnect in the middle did happen and the entire republish - subscribe etc should be done.
                     */
                    c.terminateSyncOps(-5, false);
                
                    // let the connection info handle the disconnect during resolution
                    c.getConnectionInfo().onDisconnectDuringResolution();
                }              
            }            
        }                
    }

    /**
     * Creates one SecondaryStateResolver per connected channel and starts them all. If there are
     * none, this resolver completes at once with status 0.
     */
    public void initiateSecondaryStateResolution() throws EGeneralException,
            IOException
    {

        /*
         * create a SecondaryStateResolver for each connection
         */
        m_dependents.clear();
        Enumeration e = m_channelsToResolve.elements();
        while (e.hasMoreElements())
        {
            Connection con = (Connection) e.nextElement();
            if (con != null && con.isConnected())
            {
            	SecondaryStateResolver ssr = new SecondaryStateResolver(con);
            	ssr.setCompletionListener(this);
            	m_dependents.add(ssr);
            }
        }
        /*
         * Clone the dependents so that we can iterate thru in future
         * since dependents can be removed as they get completed.
         */
        Vector v = (Vector)m_dependents.clone();
        /*
         * If empty vector, complete the resolution immediately
         */
        if (v.size() == 0)
        {
            if (m_listener != null)	m_listener.completed(this, 0);
            return;
        }    	
        
        /* 
         * Since we are iterating over the clone, we can remove 
         * the dependents on completion.
         */
        e = v.elements();
        // Iterating the copy matters because a SecondaryStateResolver without an application
        // resolver calls completed() synchronously. That call removes it from m_dependents while
        // this loop is still running.
        while (e.hasMoreElements())
        {
        	SecondaryStateResolver ssr = (SecondaryStateResolver)e.nextElement();
        	ssr.initiateResolution();
        }
    }

    /**
     * Post-connect operations on connection zero run first. The sync handler is then installed on
     * the connection before the ConnectionSyncResolver is started.
     */
    public void initiateResolution() throws EGeneralException, IOException    
    {
    	m_connectionZero.performPostConnectOperations(true);        
        
        /* Create a connection resolver passing the connection and sender.
         * When it completes we come thru completed().
         */        
        
        m_connectionSyncResolver = new ConnectionSyncResolver((IDirectSender) m_connectionZero.getSender(),
                                                              m_channelsToResolve);
        
        m_connectionZero.setConnectionSyncHandler(m_connectionSyncResolver);
        
        m_connectionSyncResolver.setCompletionListener(this);
        m_connectionSyncResolver.initiateResolution();        
        // when it completes, we get the completed() callback with the 
        // connection resolvers
    }    
    
    /**
     * Dependents are appended here without clearing m_dependents. The copy is iterated because
     * completions may remove entries during the loop.
     */
    private void startChannelIDR() throws EGeneralException, IOException
    {
        /* 
         * Create a ChannelDoubtResolver (CDR) passing the connection and sender.
         * When it completes we come thru completed().
         */                
        Enumeration e = m_channelsToResolve.elements();
        while (e.hasMoreElements())
        {
            Connection con = (Connection) e.nextElement();
            if (con != null && con.isConnected())
            {
            	ChannelDoubtResolver cdr = new ChannelDoubtResolver(con);
            	cdr.setCompletionListener(this);
            	m_dependents.add(cdr);
            }
        }
        /*
         * Clone the dependents so that we can iterate thru in future
         * since dependents can be removed as they get completed.
         */
        Vector v = (Vector)m_dependents.clone();
        
        /* 
         * Since we are iterating over the clone, we can remove 
         * the dependents on completion.
         */
        e = v.elements();
        while (e.hasMoreElements())
        {
        	ChannelDoubtResolver cdr = (ChannelDoubtResolver)e.nextElement();
        	cdr.initiateResolution();
        }
    }    

    public void setCompletionListener(IDoubtResolverCompletionListener listener)
    {
    	/*
    	 * This is the listener that is waiting for socket resolution
    	 * to complete.
    	 */
        m_listener = listener;
    }
    
    /**
     * A failure from any dependent discards all remaining dependents and reports failure to our
     * listener.
     */
    public void failed(IDoubtResolver resolver, IOException ioe) 
    {
        /* Clear up and tell the connection that we have failed. */
    	m_dependents.clear();
        if (m_listener != null) m_listener.failed(this, ioe);
    }

    public void completed(IDoubtResolver resolver, int status)
    {
    	try
	    	{
	    		// Completion of the connection sync resolver only moves on to the per-channel
	    		// phase. Completion of any other resolver just removes that resolver from the
	    		// pending list.
	    		if (resolver == m_connectionSyncResolver)
	        	{
	    			
	     			// This must run before startChannelIDR so that channels dropped as
	     			// disconnecting get no ChannelDoubtResolver.
	     			completeDisconnectingChannels();
	     			
	    			startChannelIDR();
	        	}
	    		else
	    		{
	    			m_dependents.remove(resolver);
	    		}
	    	}
		catch (IOException e)
			{
				// On IOException, failure is reported and the completion check below is skipped.
				if (m_listener != null) m_listener.failed(this, e);
				return;
			}
    	
    	/* 
    	 * When all connections are done, we complete.
    	 */
    	if (m_dependents.size() == 0)
    	{
    	   // If no channel resolver was started, this fires straight after the sync phase, with
    	   // that resolver's status.
    	   if (m_listener != null)	m_listener.completed(this, status );
    	}
    }

    
   
    /**
     * Drops from the list the channels whose tunnel was removed because
     * they were disconnecting.
     */
    private void completeDisconnectingChannels()
    {
        for (int i = 0; i < m_channelsToResolve.size(); i++)
        {
            Connection  c = (Connection)m_channelsToResolve.elementAt(i);
            if (c != null && c.removeTunnelIfDisconnecting())
            {
                // we need to remove the connection from our list since it is dead
                m_channelsToResolve.setElementAt(null, i);                 
            }            
        }        
    }
  }

/*
 * Restores one connection's subscription state after a reconnect. If the connection has an
 * application-level resolver, initiateResolution hands off to it and registers itself as that
 * resolver's listener, so completed and failed are passed on to its own listener. Otherwise it
 * resends subscribe requests itself and reports completion at once. Completion is reported only if
 * setCompletionListener was called before initiateResolution.
 */
package progress.message.zclient.xonce;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.zclient.Connection;
import progress.message.zclient.Label;
import progress.message.zclient.Subscription;

/**
 * Resolves secondary state of a connection: hands off to the application
 * level resolver if there is one, otherwise resubscribes the subscriptions.
 */
public class SecondaryStateResolver implements IDoubtResolver,
    IDoubtResolverCompletionListener
{
    private IDoubtResolverCompletionListener m_listener = null;
    private Connection m_con                            = null;
    
    public SecondaryStateResolver(Connection c)
    {
    	m_con = c;
    }
    
    public void initiateResolution() throws IOException
    {
        // A non-null application-level resolver takes over the whole resolution, and the
        // subscriptions are not resent here.
        IDoubtResolver appResolver = m_con.getApplicationLevelResolver();
        
        if (appResolver != null)
        {
        	// The listener is set before resolution starts, so a resolver that completes during
        	// initiateResolution still reaches completed.
        	appResolver.setCompletionListener(this);
            appResolver.initiateResolution();
        }
        else
        {
        	// An IOException from resending propagates to the caller, and the listener is then not
        	// notified.
        	resubscribeSubscriptions();
    		if (m_listener != null) m_listener.completed(this, 0);
        }
    }
    
    public void onDisconnectDuringResolution()
    {
    }
    
    public void setCompletionListener(IDoubtResolverCompletionListener listener)
    {
        m_listener = listener;
    }
    
    public void completed(IDoubtResolver res, int status)
    {
    	// The application resolver's status is dropped, and status 0 is always passed on.
    	if (m_listener != null) m_listener.completed(this, 0);
    }
    
    public void failed(IDoubtResolver res, IOException ioe)
    {
    	if (m_listener != null) m_listener.failed(this, ioe);    	
    }
    
    private void resubscribeSubscriptions() throws IOException
    {
        /*
         * Iterate through the collection of local subscriptions.
         */
        Vector durable = new Vector();
        
        for (Enumeration e = m_con.getLocalSubscriptionTable().elements();
             e.hasMoreElements();)
        {
            Subscription s = (Subscription) e.nextElement();
            Label l = s.getDeliveryLabelNoLock();
            // Subscriptions with non-persistent labels are always resent; persistent ones are
            // resent only when getFlowToDisk is non-zero.
            if (!l.isPersistent())
            {
                /*
                 * Send each non-persistent subscription
                 */
                s.sendSubscribeRequestNoLock();
            }
            else
            {
                
                /*
                 * For persistent subscriptions, send only those which
                 * flow to disk.
                 */
                if (s.getFlowToDisk() != 0)
                {
                    s.sendSubscribeRequestNoLock();
                }
            }
            
        }
        
    }

}

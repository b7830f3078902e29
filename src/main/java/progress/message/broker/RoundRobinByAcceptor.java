package progress.message.broker;

import java.util.HashMap;
import java.util.StringTokenizer;

import progress.message.broker.loadbalancing.IBrokerContext;
import progress.message.broker.loadbalancing.IConnectionContext;

/**
 * Here's how this works. There are basically two 
 * types of round robins: by weight and by acceptor.
 * First, we have to determine if we have a broker list
 * that are weighted, for example:
 * broker1=(url1,url2,url3)
 * broker2=(url4)
 * broker3=(url5,url6)
 * In this case, we don't just send out requests
 * to the acceptors as each broker is going to contribute
 * different weight. Therefore, we associate with each
 * named acceptor an AcceptorRRInfo object. This 
 * object holds the acceptor name and the broker, weight
 * and URL counters used for that acceptor.
 */

public class RoundRobinByAcceptor extends LoadBalancer
{
    private final HashMap m_acceptorTable = 
	new HashMap(); /* key = acceptor name */

    public RoundRobinByAcceptor()
    {
    }

    public synchronized void onConnect(IConnectionContext cctx)
    {
	AcceptorRRInfo arri = (AcceptorRRInfo)m_acceptorTable.get(cctx.getAcceptorName());
	if (arri == null)
	{
	    arri = new AcceptorRRInfo(cctx.getAcceptorName());
	    m_acceptorTable.put(cctx.getAcceptorName(), arri);
	}
	arri.onConnect(cctx);
    }
    
    /**
     * Returns the 1-based numbered comma-separated token, or null past the end; a null string or a
     * number below 1 returns the string as given.
     */
    private static String getToken(String s, int number)
    {
	if (s != null && number> 0)
	{
	    if (s.indexOf(",") < 0)
		if (number > 1)
		    return null;
		else return s;

	    String ret = null;
	    int count = 1;
	    StringTokenizer st = new StringTokenizer(s,",");
	    while (st.hasMoreTokens())
	    {
		ret = st.nextToken();
		if (number == count++)
		    return ret;
	    } // while
	    return null;
	}
	return s;
    }  // getToken

    private static int numTokens(String s)
    {
	if (s == null)
	    return 0;
	if (s.indexOf(",") < 0)
	    return 1;

	StringTokenizer st = new StringTokenizer(s,",");
	return st.countTokens();
    }
    /**
     * Counters are kept per acceptor so each acceptor cycles through brokers independently;
     * callers hold the outer lock.
     */
    private class AcceptorRRInfo
    {
	int bcounter  = -1;
	int wcounter = -1;
	int acounter  = 1;
	final String m_acceptorName;

	AcceptorRRInfo(String acceptorName)
	{
	    m_acceptorName = acceptorName;
	}

	final boolean onConnect(IConnectionContext cctx)
	{
	    String newBrokerURL = null;
	    boolean excludeWeightless = true;
	    IBrokerContext[] m_blist =  
		m_brokerContext.getBrokerContexts(excludeWeightless);
	    String acceptorName = cctx.getAcceptorName();

	    if (m_blist == null || m_blist.length <= 0)
		;     // do nothing - the newBrokerURL will just be null
	    else
	    {
		boolean endOfListReached = false;
		// The loop ends on a found URL, on a local turn, or after the list has been wrapped once
		// with nothing found, so a list with no URLs for this acceptor leaves the URL null.
		while (newBrokerURL == null)
		{
		    if (bcounter >= m_blist.length)
		    {
			if (endOfListReached == true)  // no infinite loop!
			    break;
			endOfListReached = true;
			bcounter = -1;
			wcounter = -1;
			acounter = 1;
		    }

		    // A negative broker counter means this broker's own turn: it keeps the connection for
		    // local weight times its URL count before the first listed broker is tried.
		    if (bcounter < 0)
		    {
			if (wcounter < 0)
			{
			    wcounter = (m_brokerContext.getLoadBalancingWeight() *
					numTokens(m_brokerContext.getRedirectURLs(acceptorName))
					) - 1;
			    // A weight or URL count of zero gives -1 here, so the local broker is skipped and
			    // redirection starts at the first broker.
			    if (wcounter < 0)
			    {
				bcounter = 0;
				continue;
			    }
			}

			if (wcounter-- == 0)
			    bcounter = 0;   // local weight used up, move on to the first broker
			if (DEBUG) 
			 {
			     debug(
				 "Counters for " + m_acceptorName + 
				 ": b: " + bcounter + 
				 " w:"  + wcounter + " a:" + acounter +
				 ": No redirection");
			 }
			break;                        // don't redirect
		    }
		    else
		    {
			// Each listed broker gets weight turns; on each turn the URL counter walks its URL
			// list, so a broker with weight 2 and URLs (u1,u2) gives u1, u2, then u1, u2 again.
			if (wcounter < 0)
			    wcounter =
				m_blist[bcounter].getLoadBalancingWeight() - 1;

			    String URLList =m_blist[bcounter].getRedirectURLs(acceptorName);
			    newBrokerURL = getToken(URLList,acounter++);

			if (DEBUG && newBrokerURL != null)
			{
			    String printAcceptor = acceptorName;
			    if (printAcceptor==null) printAcceptor = "NONE";
			    debug(
				 "Counters for " + m_acceptorName + ": s:" + bcounter +
				 " w:"  + wcounter + " a:" + acounter +
				 ": Re-directing to broker: " + 
				 m_blist[bcounter].getBrokerName() +
				 " URL = " + newBrokerURL);
			}

			if (newBrokerURL == null)
			{
			    // The URL list is used up: reset to its first URL and take one turn off this
			    // broker's weight, moving to the next broker once the weight is spent.
			    if (wcounter-- == 0)
				bcounter++;
			    acounter = 1;
			}
			else
			    break;
		    }
		} // while do re-direction loop
	    }

	    cctx.setNewBrokerURL(newBrokerURL);
	    return true;
	}
    } // class AcceptorRRInfo
}

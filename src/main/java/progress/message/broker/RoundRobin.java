/*
 * Picks a redirect URL for each new connection by cycling through the local broker and the
 * weighted neighbor brokers. The three counters persist across calls and change only inside the
 * synchronized onConnect. Each broker receives its weight times its URL count in connections
 * before the next broker is chosen. A connection kept on the local broker is signalled by leaving
 * the new URL null.
 */
package progress.message.broker;

import java.util.StringTokenizer;

import progress.message.broker.loadbalancing.IBrokerContext;
import progress.message.broker.loadbalancing.IConnectionContext;

class RoundRobin extends LoadBalancer {

    /**
     * Index into the neighbor list of the broker being served, with -1 meaning the local broker.
     */
    private int scounter = -1;
    /**
     * Remaining turns for the current broker, or -1 when they must be recomputed on arrival.
     */
    private int wcounter = -1;
    /**
     * One-based position of the next URL to hand out from the current neighbor's list.
     */
    private int acounter = 1;

    public synchronized void onConnect(IConnectionContext cctx) {
	
	String    newBrokerURL = null;
	IBrokerContext m_blist[] = null;
	boolean   excludeWeightless = true;
    
	// Fetched on every call, so a list that shrinks between calls is caught by the end-of-list
	// check, which resets to the local broker.
	m_blist = m_brokerContext.getBrokerContexts(excludeWeightless);

	String acceptorName = cctx.getAcceptorName();
    
	if (DEBUG) {
	    String printAcceptor = acceptorName;
	    if (printAcceptor == null)
		printAcceptor = "NONE";
    
	    String d = "RoundRobin: onConnect: counters = s:" + 
		scounter + 
		" w:" +
		wcounter +
		" a:" +
		acounter + 
		" from acceptor = " +
		printAcceptor +
		" Neighbors:";
            
	    if ((m_blist == null) || (m_blist.length == 0)) {
		d = d + " NONE";
	    } else {                      
		String printURLs = m_brokerContext.getRedirectURLs(acceptorName);
		if (printURLs == null)
		    printURLs = "NONE";

		d = d + "\n Local = " +
		    m_brokerContext.getBrokerName()  +
		    " weight = " +
		    m_brokerContext.getLoadBalancingWeight() +
		    " URLs = " +
		    printURLs +
		    " Cluster = " +
		    m_brokerContext.getClusterName();

		for (int i = 0; i < m_blist.length; i++) {
		    
		    printURLs = m_blist[i].getRedirectURLs(acceptorName);
		    if (printURLs == null)
			printURLs = "NONE";
		    
		    d = d + "\n Member " +
			i +
			" = " +
			m_blist[i].getBrokerName() +
			" weight = " +
			m_blist[i].getLoadBalancingWeight() +
			" URLs = " +
			printURLs + 
			" Cluster = " +
			m_blist[i].getClusterName();
		}	    
	    }
	    debug(d);
	}
    
	// With no neighbors the URL stays null and the connection is not redirected.
	if ((m_blist != null) && (m_blist.length > 0)) {
	    
	    boolean endOfListReached = false;
	    
	    while (newBrokerURL == null) {
                
		// First, check for end of list condition and continue.
		
		if (scounter > m_blist.length - 1) {
		    if (!endOfListReached) {
			endOfListReached = true;
			scounter = -1;
			acounter =  1;
			wcounter = -1;
		    } else
			break;
		}
		
		// Then, check for local broker.
		if (scounter < 0) {
		    if (wcounter < 0) {
			// For example, a local weight of 2 with one URL gives 1. The first call leaves it at
			// 0, and the second sees 0 and moves on to neighbor 0; both calls keep the connection
			// local. A weight of 0 or no URLs gives -1 and skips straight to the neighbors.
			wcounter = m_brokerContext.getLoadBalancingWeight() *
			    numTokens(m_brokerContext.getRedirectURLs(acceptorName)) - 1;
			if (wcounter < 0) {
			    scounter = 0;
			    continue;
			}
		    }

		    if (wcounter-- == 0)
			scounter = 0;
		    
		    if (DEBUG)
			debug("Counters = s:" + scounter + " w:" + wcounter + " a:" + acounter +
			      ": No redirection");
		    break;
		} else if (wcounter < 0) {
		    // Continuing the example, neighbor 0 with weight 1 and URLs "u1,u2" gets 0 here and
		    // hands out u1, then u2 on the next call.
		    wcounter = m_blist[scounter].getLoadBalancingWeight() - 1;
		}
                
                String URLList = m_blist[scounter].getRedirectURLs(acceptorName);
                newBrokerURL = getToken(URLList, acounter++);
                
		if (DEBUG && (newBrokerURL != null)) {
		    String printAcceptor = acceptorName;
		    if (printAcceptor == null)
			printAcceptor = "NONE";
		    
		    debug("Counters = s:" + scounter + " w:" + wcounter + " a:" + acounter +
			  ": Re-directing to broker: " + m_blist[scounter].getBrokerName() + " URL = " + newBrokerURL);
		}
		
		// A null URL means the current list is used up: one turn is spent, the next neighbor is
		// chosen when turns run out, and the list restarts at its first URL. In the example, the
		// third lookup returns null, scounter becomes 1, and the end check wraps to the local
		// broker.
		if (newBrokerURL == null) {
		    if (wcounter-- == 0)
			scounter++;
		    acounter = 1;
		}
	    }
	}

	cctx.setNewBrokerURL(newBrokerURL);
    }
    
    /**
     * Returns the requested one-based comma-separated element; a null string or non-positive index
     * returns the input as is. "a,b" gives "b" for 2 and null for 3, and empty elements are
     * skipped, so "a,,b" also gives "b" for 2.
     */
    private static String getToken(String s, int number) {
	if ((s == null) ||(number <= 0))
	    return s;
    
	if (s.indexOf(",") < 0) {
	    if (number > 1)
		return null;
	    return s;
	}
    
	String ret = null;
	int count = 1;
    
	StringTokenizer st = new StringTokenizer(s,",");
	while (st.hasMoreTokens()) {
	    ret = st.nextToken();
            if (number == count++)
                return ret;
	}
        
	return null;
    }
    
    /**
     * Counts comma-separated URLs, or 0 for null; the local broker's turns are derived from this
     * count.
     */
    private static int numTokens(String s) {
	if (s == null) {
            return 0;
	} else if (s.indexOf(",") < 0) {
	    return 1;
        } else {
            StringTokenizer st = new StringTokenizer(s,",");
            return st.countTokens();
        }
    }
}

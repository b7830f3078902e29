package progress.message.broker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds all the configured acceptors in the Broker.
 * 
 */
public class AcceptorHolder {

	/**
	 * The first instance created becomes the process-wide one; later instances are not reachable
	 * through getAcceptorHolder.
	 */
	private static AcceptorHolder m_acceptorHolder;

	/**
	 * Two levels: acceptor name to a table of config id to Acceptor, so one name can hold several
	 * acceptors.
	 */
	private Hashtable m_acceptors;

	private Acceptor m_primaryAcceptor;

	private Acceptor m_interbrokerAcceptor;

	private String m_defaultRoutingURL;

	public AcceptorHolder() {
		m_acceptors = new Hashtable(8);
		m_primaryAcceptor = null;
		m_interbrokerAcceptor = null;
		m_defaultRoutingURL = null;

		if (m_acceptorHolder == null)
			m_acceptorHolder = this;
	}

	/**
	 * Returns an instance of the AcceptorHolder object.
	 */
	public static AcceptorHolder getAcceptorHolder() {
		return m_acceptorHolder;
	}

	/**
	 * Add an acceptor to the current list of acceptors. If its a primary
	 * acceptor, set the primary acceptor field to point to it.
	 */
	public void addAcceptor(String acceptName, String acceptId,
			Acceptor acceptor, boolean paPrimaryAcceptor,
			boolean paInterbrokerAcceptor) {

		synchronized (this) {
			Hashtable acceptors = (Hashtable) m_acceptors.get(acceptName);
			if (acceptors == null) {
				acceptors = new Hashtable(4);
				m_acceptors.put(acceptName, acceptors);
			}
			acceptors.put(acceptId, acceptor);
		}

		// The primary and interbroker fields are set outside the lock, so they are not atomic with
		// the table update.
		if (paPrimaryAcceptor)
			m_primaryAcceptor = acceptor;
		if (paInterbrokerAcceptor)
			m_interbrokerAcceptor = acceptor;
	}

	/**
	 * Remove an acceptor from the list of acceptors.
	 */
	public void removeAcceptor(String paAcceptId) {
		synchronized (this) {
			Iterator iter = m_acceptors.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry e = (Map.Entry) iter.next();
				Hashtable h = (Hashtable) e.getValue();
				if (h.containsKey(paAcceptId)) {
					h.remove(paAcceptId);
					// An empty inner table is dropped so that count and getAcceptorNames only
					// report names that still have acceptors.
					if (h.size() < 1) {
						m_acceptors.remove(e.getKey());
					}
					// Only the first match is removed; ids are assumed unique across all names.
					break;
				}
			}
		}
	}

	/**
	 * Get a list of acceptors defined in the Broker.
	 */
	public Enumeration getAcceptors() {
		// Elements are the inner Hashtables, not Acceptors; callers must iterate a second level.
		return m_acceptors.elements();
	}

	public Enumeration getAcceptorNames() {
		return m_acceptors.keys();
	}

	/**
	 * Get the acceptors for a given acceptName.
	 */
	public Enumeration getAcceptors(String acceptName) {
		Hashtable m = (Hashtable) m_acceptors.get(acceptName);
		if (m == null)
			return null;
		return m.elements();
	}

	/**
	 * Get an acceptor based on its configuration Id.
	 */
	public Acceptor getAcceptor(String paAcceptId) {
		Enumeration iter = m_acceptors.elements();
		while (iter.hasMoreElements()) {
			Hashtable ahash = (Hashtable) iter.nextElement();
			Iterator aiter = ahash.entrySet().iterator();

			while (aiter.hasNext()) {
				Map.Entry en = (Map.Entry) aiter.next();
				if (en.getKey().equals(paAcceptId)) {
					return (Acceptor) en.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the primary acceptor.
	 */
	public Acceptor getPrimaryAcceptor() {
		return m_primaryAcceptor;
	}

	/**
	 * Returns the default routing URL.
	 */
	public String getDefaultRoutingURL() {
		return m_defaultRoutingURL;
	}

	/**
	 * Set the default routing URL.
	 */
	public void setDefaultRoutingURL(String paDefaultRoutingURL) {
		m_defaultRoutingURL = paDefaultRoutingURL;
	}

	/**
	 * Returns the interbroker acceptor.
	 */
	public Acceptor getInterbrokerAcceptor() {
		return m_interbrokerAcceptor;
	}

	public void setPrimaryAcceptor(Acceptor paAcceptor) {
		if (m_primaryAcceptor != paAcceptor)
			m_primaryAcceptor = paAcceptor;
	}

	public void setInterbrokerAcceptor(Acceptor iaAcceptor) {
	    if (m_interbrokerAcceptor != iaAcceptor)
            m_interbrokerAcceptor = iaAcceptor;
	}
	
	public int count() {
		return m_acceptors.size();
	}

	/**
	 * Destroy the AcceptorHolder and clear its data.
	 */
	public void destroy() {
		synchronized (this) {
			Enumeration iter = m_acceptors.elements();
			while (iter.hasMoreElements()) {
				Hashtable ahash = (Hashtable) iter.nextElement();
				Enumeration e = ahash.elements();
				while (e.hasMoreElements()) {
					Acceptor a = (Acceptor) e.nextElement();
					a.shutdown();
				}
			}
			m_acceptors.clear();
		}
		m_primaryAcceptor = null;
		m_interbrokerAcceptor = null;
		m_defaultRoutingURL = null;
	}

	/**
	 * Returns the first HTTPAcceptor on the given port, searching across all names; null if none
	 * is found.
	 */
	public HTTPAcceptor findHttpAcceptor(int port) {
		Enumeration iter = m_acceptors.elements();
		while (iter.hasMoreElements()) {
			Hashtable ahash = (Hashtable) iter.nextElement();
			Iterator aiter = ahash.entrySet().iterator();

			while (aiter.hasNext()) {
				Map.Entry en = (Map.Entry) aiter.next();
				if (en.getValue() instanceof HTTPAcceptor) {
					HTTPAcceptor ha = (HTTPAcceptor) en.getValue();
					if (ha.getPort() == port)
						return ha;
				}
			}
		}
		return null;
	}
}

/*
 * Keeps an in-memory list of parsed X509 CRLs, at most one per issuer, refreshed from a CRLStore
 * on a per-distribution-point schedule, and offers that list to Cert-J as a database provider.
 * getInstance builds the single cache, and its policies go through addPolicy, which fetches each
 * CRL once and feeds scheduleNextUpdate. That starts a daemon thread whose run loop waits on
 * m_nextUpdateSync until the chosen policy is due, calls refresh, then picks the next one.
 * Implementation objects read the same vector under its monitor and reject every write and every
 * certificate or key operation.
 */
package progress.message.net.ssl.jsafe.providers;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.NotSupportedException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.CRL;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.net.ssl.CRLCache;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.net.ssl.CRLCacheUpdateException;
import progress.message.net.ssl.CRLStore;
import progress.message.net.ssl.InvalidCRLStoreParametersException;
import progress.message.net.ssl.prAccessor;
import progress.message.zclient.SessionConfig;

/**
 * An in-memory CRL database cache.
 */
//
// This class is re-entrant and thread-safe.
//
public final class MemoryDB extends Provider implements CRLCache, Runnable
{

	/**
	 * Lazily creates the one shared instance. The unsynchronized check returns quickly once it is
	 * built. The second check inside s_dbInitSync stops two threads that both saw null from
	 * building two caches. If the constructor throws, s_db stays null and the next call tries
	 * again with a fresh store.
	 */
	public static MemoryDB getInstance() throws InvalidParameterException, InvalidCRLStoreParametersException, CRLCacheUpdateException
	{
		if (s_db != null)
		{
			return s_db;
		}
		
		synchronized (s_dbInitSync)
		{
			if (s_db == null)
			{
				// The store is initialised before the constructor binds to it, because the
				// constructor's first policy fetches read CRL bytes from it.
				CRLStore crlStore = CRLStore.getStore();
				crlStore.init();
				s_db = new MemoryDB(crlStore);
			}
		}

		return s_db;
	}


	///////////////////////////////////////////
	// Provider function
	///////////////////////////////////////////

	private CRLStore m_crlStore = null;
	
	//
	// A list of CRLs to be cached.
	//
	private Vector m_crls = new Vector();

	private MemoryDB(CRLStore crlStore) throws InvalidParameterException, CRLCacheUpdateException
	{
		super(1, "CRLCache");
		m_crlStore = crlStore;
		crlStore.bind(this);

		//
		// Register this to CRLCachePolicy. CRLCachePolicy will
		// return the policy for this CRL cache.
		//
		try
		{
			// CRLCachePolicy.register supplies the policy array handed to init. A failing
			// addPolicy may already have started the update thread through scheduleNextUpdate, so
			// the catch stops that thread before rethrowing from a constructor whose instance is
			// never published.
			init(CRLCachePolicy.register(this));
		} catch (CRLCacheUpdateException ex)
		{
			stopUpdateThread();
			throw ex;
		}
	}

	// //////////////////////////////////////////
	// Provider functions
	// //////////////////////////////////////////

	public ProviderImplementation instantiate (CertJ env) throws ProviderManagementException
	{
		try
		{
			// Each call builds a new Implementation, but all of them read the same m_crls vector,
			// so cache changes are seen by every Cert-J environment using this provider.
			return new Implementation(env, getName());
		} catch (InvalidParameterException ex)
		{
			throw new ProviderManagementException("MemeoryDB.instantiate: " + ex.getMessage());
		}
	}

	///////////////////////////////////////////
	// CRLCache functions
	///////////////////////////////////////////

	private Hashtable	m_policies			= null;
	/**
	 * Array copy of the m_policies values, rebuilt by newPolicyList whenever a policy is added or
	 * removed; the scheduler reads this snapshot instead of the Hashtable.
	 */
	private CRLCachePolicy[] m_policyList = null;
	/**
	 * The policy the update thread is currently waiting on; null means nothing is scheduled, and
	 * scheduleNextUpdate starts the thread when it sees null.
	 */
	private CRLCachePolicy	m_nextUpdate		= null;
	/**
	 * Monitor for the wait and notify between scheduleNextUpdate and run.
	 */
	private Object				m_nextUpdateSync	= new Object();
	/**
	 * Only gates console tracing; set through setDebug.
	 */
	private boolean       DEBUG =  false; 


	public void setDebug(boolean flag){
		this.DEBUG = flag; 
	}

	public synchronized void init (CRLCachePolicy[] policies) throws CRLCacheUpdateException
	{
		// A fresh table replaces any earlier policies. After this m_policies is no longer null,
		// which turns on the issuer filter in populate even when the array is empty.
		m_policies = new Hashtable();
		if (policies == null || policies.length == 0)
		{
			return;
		}

		for (int i = 0; i < policies.length; i++)
		{
			// Policies are added in array order, and the first one whose initial fetch fails
			// throws out of the loop, so later entries are not registered.
			addPolicy(policies[i]);
		}
	}
	
	public String populate (byte[] crlData)
	{
		String issuerName = null;
		try {
			// A parse failure lands in the catch below and the method returns null.
			X509CRL crl = new X509CRL(crlData, 0, 0);
			boolean okToCache = true;
			if (m_policies != null) 
			{
				// Hashtable.contains tests values, so this asks whether the issuer belongs to some
				// registered distribution point; CRLs from any other issuer are dropped once init
				// has run.
				if(!m_issuerByDP.contains(crl.getIssuerName())) 
				{
					okToCache = false;
				}
			}
			
			if(okToCache) 
			{
				// insert replaces any cached CRL of the same issuer without comparing dates.
				insert(crl);
				issuerName = crl.getIssuerName().toString();
				if (DEBUG) System.out.println("CRL by " + issuerName + " is cached.");
			}
		} catch (Exception ex) {
			if (DEBUG) ex.printStackTrace(); 
		}
		
		// The issuer string comes back only when the CRL was cached; null means it was unparsable,
		// filtered out or failed.
		return issuerName;
	}
	
	public String getIssuerName(byte[] crlData)
	{
	  String issuerName =  null; 
	  try {
	    // Parses only to read the issuer; nothing is cached and any failure yields null.
	    X509CRL crl = new X509CRL(crlData, 0, 0);
	    issuerName = crl.getIssuerName().toString();
	  } catch (Exception ex) {} 
	  return issuerName;
	}

	//
	// Holds the mapping between D.P. and issuer name.
	//
	private Hashtable	m_issuerByDP	    = new Hashtable();

	public synchronized void addPolicy (CRLCachePolicy policy) throws CRLCacheUpdateException
	{
		String uri = null;
		// A policy without a distribution point is skipped without error, since that URI is the
		// key for both m_policies and m_issuerByDP.
		if ((uri = policy.getDistributionPoint()) == null)
		{
      if (DEBUG)  System.out.println("Invalid cache policy - no URI specified.");
			return;
		}
		if (m_policies == null)
		{
			m_policies = new Hashtable();
		}
		// A second policy with the same URI replaces the first.
		m_policies.put(uri, policy);
		
		m_policyList = newPolicyList();

		//
		// Refresh this CRL to set the next update properly.
		//
		X509CRL crl = null;
		// refresh fetches, caches the CRL and sets the policy's next update time. The issuer is
		// recorded only on success, which is what lets populate and deletePolicy find it.
		if((crl = refresh(policy)) != null)
		{
			//
			// Set issuer name as well.
			//
			policy.setIssuerName(crl.getIssuerName().toString());
			m_issuerByDP.put(uri, crl.getIssuerName());
		}

		// Scheduling happens even after a failed fetch, because refresh then set the next update
		// to now plus the refresh interval. The URI is therefore retried later even though this
		// call throws.
		scheduleNextUpdate(policy);
		
		//
		// Fail if the initial fetch did not succeed.
		//
		if (crl == null)
		{
			String err = prAccessor.getString("CRL_UPDATE_ERROR") + policy.getDistributionPoint();
			throw new CRLCacheUpdateException(err);
		}
	}

	public synchronized void deletePolicy (CRLCachePolicy policy)
	{
		if (m_policies == null)
		{
			return;
		}
		String uri = null;
		if ((uri = policy.getDistributionPoint()) == null)
		{
			return;
		}
		// Removes the cached CRL of this URI's issuer. If no fetch ever succeeded the mapping is
		// absent, delete gets null and returns false.
		delete((X500Name)m_issuerByDP.remove(uri));
		CRLCachePolicy deleted = (CRLCachePolicy)m_policies.remove(uri);
		m_policyList = newPolicyList();
		
		//
		// Check if the deleted policy scheduled.
		//
		if (deleted == m_nextUpdate)
		{
			// The run loop was waiting on the removed policy, so m_nextUpdate is recomputed from
			// the rebuilt list.
			scheduleNextUpdate(null);
		}
	}

	public void forceUpdate (String distributionPoint)
	{
		// Looked up by the exact URI used as the key; unknown URIs are ignored.
		CRLCachePolicy crl = (CRLCachePolicy)m_policies.get(distributionPoint);
		if (crl == null)
		{
			return;
		}

		refresh(crl);
		// refresh moved this policy's next update time, so if the thread was waiting on it the
		// schedule is recomputed from the whole list.
		if (crl == m_nextUpdate)
		{
			scheduleNextUpdate(null);
		}
	}

	private void scheduleNextUpdate (CRLCachePolicy next)
	{
		// The thread is started lazily; startUpdateThread returns at once if a live thread already
		// exists.
		if (m_nextUpdate == null)
		{
			startUpdateThread();
		}

		synchronized (m_nextUpdateSync)
		{
			if (next == null)
			{
				// With no candidate, the choice is left to CRLCachePolicy.nextUpdate over the
				// current snapshot. No notify is sent here; the run loop itself makes this call
				// after each refresh.
				m_nextUpdate = CRLCachePolicy.nextUpdate(m_policyList);
			} else if (m_nextUpdate == null
			        || m_nextUpdate.getNextUpdate() > next.getNextUpdate())
			{
				// A given policy takes over only when it is due earlier than the current one.
				// Example: current due in 60 s, new one due in 10 s, so the new one wins and
				// notify cuts short the thread's 60 s wait so it re-reads the schedule. A policy
				// due in 90 s leaves the schedule unchanged.
				m_nextUpdate = next;
				m_nextUpdateSync.notify();
			}
		}
	}

	public void reset ()
	{
		// Clears the cached CRLs but keeps the policies and schedule fields; stopping the thread
		// ends periodic refresh.
		m_crls.removeAllElements();

		//
		// Stop update thread.
		//
		stopUpdateThread();
	}

	public boolean insert (X509CRL newCRL)
	{
		// Unconditional replacement of the same issuer's CRL, used by populate.
		return update(newCRL, false);
	}

	public boolean update (X509CRL newCRL)
	{
	  if (DEBUG) System.out.println("Updating cache with CRL issued by " + newCRL.getIssuerName());
		// Keeps the cached CRL when it is at least as recent; used by refresh.
		return update(newCRL, true);
	}
	
	//
	// if checkLatest is false, replace the matched.
	// if checkLatest is true, check if the new one is latest.
	//
	private boolean update (X509CRL newCRL, boolean checkLatest)
	{
		if (newCRL == null)
		{
			return false;
		}

		//
		// Always deal with a clone CRL.
		//
		try
		{
			// The cache stores the clone rather than the caller's object; if cloning fails,
			// nothing is changed and false is returned.
			newCRL = (X509CRL)newCRL.clone();
		} catch (CloneNotSupportedException ex)
		{
			if (DEBUG) ex.printStackTrace();
			return false;
		}

		X500Name issuerName = newCRL.getIssuerName();
		Date thisUpdate = newCRL.getThisUpdate();
		boolean update = true;
		synchronized (m_crls)
		{
			// Only the first entry for the issuer is examined. Every write path removes that entry
			// before adding another, so the list holds at most one CRL per issuer.
			for (int i = 0; i < m_crls.size(); i++)
			{
				try
				{
					X509CRL crl = (X509CRL)m_crls.elementAt(i);
					if (crl.getIssuerName().equals(issuerName))
					{
						// Placeholders from expire are always replaced, whatever their date, so a
						// successful fetch clears the expired state.
						if (!checkLatest || crl instanceof ExpiredCachedCRL)
						{
							m_crls.removeElementAt(i);
							break;
						}
						
						// A strictly newer thisUpdate wins. Example: cached 10:00 and new 11:00
						// replaces it; a new 10:00 or 09:00 keeps the cached one and the method
						// returns false.
						if (crl.getThisUpdate().before(thisUpdate))
						{
							m_crls.removeElementAt(i);
							break;
						} else
						{
							update = false;
							break;
						}
					}
				} catch (ClassCastException ex)
				{
					if (DEBUG) ex.printStackTrace();
				}
			}
			if (update)
			{
				// New entries are appended, so a replacement moves that issuer to the end of the
				// list.
				m_crls.addElement(newCRL);
		    if(DEBUG) System.out.println("Updated CRL by " + newCRL.getIssuerName() +
		                                 " at " + new Date(System.currentTimeMillis()));
			}
		}
		return update;
	}
	
	/**
	 * Marker entry carrying only the issuer name and, when made by expire, the old thisUpdate.
	 * Lookups return it in place of a real CRL once the cache lifetime has run out.
	 */
	public class ExpiredCachedCRL extends X509CRL
	{
		ExpiredCachedCRL(X500Name issuerName)
		{
			try {
				setIssuerName(issuerName);
			} catch (Exception ex) {ex.printStackTrace();}
		}
	}
	
	//
	// Put a expired cached CRL to the list.
	//
	private void expire (X500Name issuerName)
	{
		synchronized (m_crls)
		{
			for (int i = 0; i < m_crls.size(); i++)
			{
				try
				{
					X509CRL crl = (X509CRL)m_crls.elementAt(i);
					if (crl.getIssuerName().equals(issuerName))
					{
						// Only an issuer already in the list gets a placeholder; if none is
						// cached, nothing is added. The old thisUpdate is carried over.
						m_crls.removeElementAt(i);
						ExpiredCachedCRL expired = new ExpiredCachedCRL(crl.getIssuerName());
						expired.setThisUpdate(crl.getThisUpdate());
						m_crls.addElement(expired);
						break;
					}
				} catch (ClassCastException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	private boolean delete (X500Name issuerName)
	{
		if (issuerName == null)
		{
			if (DEBUG) System.out.println("issuerName should not be null.");
			return false;
		}
		synchronized (m_crls)
		{
			for (int i = 0; i < m_crls.size(); i++)
			{
				try
				{
					X509CRL crl = (X509CRL)m_crls.elementAt(i);
					// Removes the first entry for the issuer, real or placeholder, and reports
					// whether one was found.
					if (issuerName.equals(crl.getIssuerName()))
					{
						m_crls.removeElementAt(i);
						return true;
					}
				} catch (ClassCastException ex)
				{
					if (DEBUG) ex.printStackTrace();
				}
			}

			return false;
		}
	}

	///////////////////////////////////////////
	// private functions
	///////////////////////////////////////////

	private CRLCachePolicy[] newPolicyList ()
	{
		// Size and enumeration read the same table while the caller, addPolicy or deletePolicy,
		// holds this object's monitor. The array order is the Hashtable's enumeration order, not
		// insertion order.
		CRLCachePolicy[] policyList = new CRLCachePolicy[m_policies.size()];
		int i = 0;
		for (Enumeration elms = m_policies.elements(); elms.hasMoreElements();)
		{
			policyList[i] = (CRLCachePolicy)elms.nextElement();
			i++;
		}

		return policyList;
	}

	private X509CRL refresh (CRLCachePolicy theCRL)
	{
	  SessionConfig.logMessage(prAccessor.getString("CRL_UPDATING") + theCRL.getDistributionPoint(), SessionConfig.getLevelInfo());

		X509CRL crl = null;
		// The bytes come from the store keyed by distribution point; null bytes and a parse
		// failure both take the failure branch.
		byte[] crlData = m_crlStore.getCRLByDP(theCRL.getDistributionPoint());
		long currentTime = System.currentTimeMillis();
		if(crlData != null) 
		{
		  try {
			  crl = new X509CRL(crlData, 0, 0);
		  } catch (Exception ex) {if (DEBUG) ex.printStackTrace();}
		}

		if (crl != null)
		{
			// update keeps a newer cached CRL if there is one, but the policy still records this
			// as a successful refresh.
			update(crl);
			theCRL.setLastUpdated(currentTime);
			// The next fetch is the earlier of the CRL's own nextUpdate and now plus the refresh
			// interval in seconds. Example: an interval of 3600 and a CRL due in 30 minutes gives
			// a refresh in 30 minutes; a CRL valid for a week gives one in an hour.
			theCRL.setNextUpdate(Math.min(crl.getNextUpdate().getTime(), 
			                              currentTime + theCRL.getRefreshInterval() * 1000L));
			if (DEBUG) System.out.println("Next update for CRL by " + crl.getIssuerName() + " is " + 
			                       new Date(theCRL.getNextUpdate()));
		}
		else
		{
			//
			// Retry in refresh interval.
			//
			theCRL.setNextUpdate(currentTime + theCRL.getRefreshInterval() * 1000L);
	    if (DEBUG) System.out.println("Failed to fetch CRL by " + theCRL.getIssuerName() + 
	                           " from " + theCRL.getDistributionPoint());
		  SessionConfig.logMessage(prAccessor.getString("CRL_UPDATE_ERROR") + theCRL.getDistributionPoint(), SessionConfig.getLevelWarning());

			// if this is not an UNKNOWN CA
			if (!theCRL.getIssuerName().equals(CRLCachePolicy.UNKNOWN_CA))
			{
			  // Cache lifetime is in seconds and -1 turns expiry off; issuers named UNKNOWN_CA are
			  // skipped. Example: lifetime 86400 with the last success 25 hours ago swaps the
			  // cached CRL for an ExpiredCachedCRL.
			  if (theCRL.getCacheLifeTime() != -1L &&
			      (System.currentTimeMillis() - theCRL.getLastUpdated() > theCRL.getCacheLifeTime() * 1000L))
			  {
			    //
			    // The cached CRL has expired. Mark the crl as expired.
			    //
			    try {
			    	 SessionConfig.logMessage(prAccessor.getString("CRL_EXPIRED_ERROR") + theCRL.getIssuerName(), SessionConfig.getLevelSevere());
			       // Building the X500Name from the stored issuer string can throw; that failure
			       // is only traced.
			       expire(new X500Name(theCRL.getIssuerName()));
			    } catch (Exception ex) {
			      if(DEBUG) System.out.println("Failed to expire CRL by " + theCRL.getIssuerName());
			    }
			  }
			}
		}
		
		// A null return tells addPolicy that the fetch failed.
		return crl;
	}

	///////////////////////////////////////////
	// Runnable functions.
	///////////////////////////////////////////

	private Thread m_updateThread = null;

	private void startUpdateThread ()
	{
		// A live thread is reused, so repeated scheduling never runs two loops.
		if (m_updateThread != null && m_updateThread.isAlive())
		{
			return;
		}

		m_updateThread = new Thread(this, "CRL update thread.");
		// Daemon, so the refresh loop does not keep the JVM alive.
		m_updateThread.setDaemon(true);
		m_updateThread.start();
	}

	private void stopUpdateThread ()
	{
		Thread t = m_updateThread;
		// Clearing the field first makes the identity check in run fail, and interrupt wakes it
		// from any wait, so the loop ends.
		m_updateThread = null;

		if (t != null)
		{
			t.interrupt();
		}
	}

	public void run()
	{
		if (DEBUG) System.out.println(Thread.currentThread().getName() + " started.");

		CRLCachePolicy theCRL = null;
		long waitTime = -1;
		// The loop runs only while this thread is the one recorded in m_updateThread; a newer
		// thread or stopUpdateThread ends it.
		while (Thread.currentThread() == m_updateThread)
		{
			synchronized (m_nextUpdateSync)
			{
				try
				{
					while (m_nextUpdate == null)
					{
						// Blocks until scheduleNextUpdate names a policy.
						m_nextUpdateSync.wait();
					}

					theCRL = m_nextUpdate;
					waitTime = theCRL.getNextUpdate() - System.currentTimeMillis();
          if (DEBUG) System.out.println("About to update CRL by " + theCRL.getIssuerName() + " in " + waitTime + " ms.");
					if (waitTime > 0)
					{
						// The timed wait can end early when scheduleNextUpdate notifies about an
						// earlier policy.
						m_nextUpdateSync.wait(waitTime);
					}
				} catch (InterruptedException ex)
				{
					// An interrupt from stopUpdateThread finds the field already changed and
					// returns. Any other interrupt clears the field so the loop condition fails.
					if (m_updateThread != Thread.currentThread())
					{
						return;
					}

					m_updateThread = null;
					ex.printStackTrace();
				}
			}

			// Woken before the chosen policy was due, so the loop goes back and re-reads
			// m_nextUpdate instead of refreshing early.
			if (waitTime > 0 && theCRL.getNextUpdate() > System.currentTimeMillis())
			{
				continue;
			}

			// refresh runs outside m_nextUpdateSync, so callers of scheduleNextUpdate are not held
			// during a fetch. The follow-up call picks the next due policy.
			refresh(theCRL);
			scheduleNextUpdate(null);
		}
	}

	/**
	 * Database provider implementation serving the cached CRLs.
	 */
	private final class Implementation extends ProviderImplementation implements
	        DatabaseInterface
	{
		private Implementation (CertJ certJ, String name) throws InvalidParameterException
		{
			super(certJ, name);
			// Same Vector object as m_crls, so lookups see the cache's current contents and lock
			// the same monitor that update, expire and delete use.
			crlStore = m_crls;
			// Starts with no iterator set up.
			crlPointer = -1;
		}

		public void insertCRL (CRL crl) throws NotSupportedException
		{
			throw new NotSupportedException("Inserting CRL has to be done via the wrapper CRLCache object.");
		}

		// /////////////////////////////////////////
		// CRL methods
		// /////////////////////////////////////////

		public int selectCRLByIssuerAndTime (X500Name issuerName, Date time,
		        Vector crlList) throws DatabaseException
		{
      if (DEBUG) System.out.println("Selecting CRL(s) by " + issuerName.toString() + " and date " + time);
      
			if (issuerName == null || time == null)
			{
				throw new DatabaseException("MemeoryDBProvider.selectCRLByIssuerAndTime: " + "Neither issuerName nor time should be null.");
			}
      
			// Starting at the epoch lets any real issue date become the best match.
			Date bestTime = new Date(0);
			X509CRL bestCrl = null;
			synchronized (crlStore)
			{
				for (int i = 0; i < crlStore.size(); i++)
				{
					try
					{
						Object obj = crlStore.elementAt(i);
						// A placeholder for the issuer ends the search at once and is returned
						// itself, whatever the requested time.
						if (obj instanceof ExpiredCachedCRL)
						{
							ExpiredCachedCRL expired = (ExpiredCachedCRL)obj;
							if (!expired.getIssuerName().equals(issuerName))
							{
								continue;
							} else
							{
								if(DEBUG) System.out.println("MemeoryDB: returning expired cached CRL issued by " + issuerName);
							  crlList.addElement(expired);
								return 1;
							}
						}

						X509CRL crl = (X509CRL)obj;
						X500Name testName = crl.getIssuerName();
						if (!issuerName.equals(testName))
						{
							continue;
						}

						Date lastUpdate = crl.getThisUpdate();
						// CRLs issued after the requested time are skipped; among the rest the
						// latest thisUpdate wins. Example: a request for 12:00 with a cached CRL
						// from 10:00 selects it, while one from 13:00 gives 0.
						if (lastUpdate.after(time))
						{
							continue;
						} else if (lastUpdate.after(bestTime))
						{
							bestCrl = crl;
							bestTime = lastUpdate;
						}
					} catch (ClassCastException ex)
					{
						ex.printStackTrace();
					}
				}

				//
				// Nothing found.
				//
				if (bestCrl == null)
				{
					return 0;
				} else
				{
					// A clone is added unless crlList already contains an equal entry, and 1 is
					// returned either way.
					if (!crlList.contains(bestCrl))
					{
						try
						{
							crlList.addElement(((CRL)bestCrl.clone()));
						} catch (CloneNotSupportedException ex)
						{
							throw new DatabaseException("MemeoryDBProvider.selectCRLByIssuerAndTime: " + "Unable to clone a CRL(" + ex.getMessage() + ").");
						}
					}
					return 1;
				}
			}
		}

		//
		// Using m_crls as crl store in this in-memory provider.
		//	  
		private Vector	crlStore;
		//
		// >=0. Either points to the starting position of the iterator
		// or indicates the crl iterator has been set up.
		// -1. There is either no data to iterate or the setup for the
		// crl is not called or end of the data.
		//	  
		private int			crlPointer;
    /**
     * Guards crlPointer. Each iterator method takes it before crlStore's monitor, always in that
     * order.
     */
    private Object crlIteratorLock = new Object(); 

    public boolean isCRLIteratorSetup () 
    {
      synchronized (crlIteratorLock)
      { 
        return crlPointer >= 0;
      }
    }

    public void setupCRLIterator ()
    {
      synchronized (crlIteratorLock)
      { 
        crlPointer = 0;
      }
    }

    public CRL firstCRL () throws DatabaseException
    {
      synchronized (crlIteratorLock)
      { 
      	// firstCRL always restarts at index 0, so calling it mid-iteration rewinds. An empty store
      	// leaves the iterator not set up.
      	setupCRLIterator();
        synchronized (crlStore)
        {
        	if (crlStore.size() == 0)
        	{
        		crlPointer = -1;
        		return null;
        	}
          try
          {
            // The caller gets a clone, and the pointer moves to the next index.
            return (CRL)(((X509CRL)crlStore.elementAt(crlPointer++)).clone());
          } catch (CloneNotSupportedException ex)
          {
            throw new DatabaseException("MemeoryDBProvider.firstCRL: " + "Unable to clone a CRL(" + ex.getMessage() + ").");
          }
        }
      }
    }

    public CRL nextCRL () throws DatabaseException
    {
      synchronized (crlIteratorLock)
      { 
  			if (!isCRLIteratorSetup())
    		{
  				throw new DatabaseException("MemeoryDB.nextCRL: " +"crl iterator is not set up.");
    		}
        synchronized (crlStore)
        {
        	// Reaching the end resets the pointer to -1, so a further nextCRL without firstCRL or
        	// setupCRLIterator throws.
        	if (crlPointer >= crlStore.size())
        	{
        		crlPointer = -1;
        		return null;
        	}
          try
          {
        		return (CRL)(((X509CRL)crlStore.elementAt(crlPointer++)).clone());
          } catch (CloneNotSupportedException ex)
          {
            throw new DatabaseException("MemeoryDBProvider.nextCRL: " + "Unable to clone a CRL(" + ex.getMessage() + ").");
          }
        }
      }
    }

    public boolean hasMoreCRLs () throws DatabaseException
    {
      synchronized (crlIteratorLock)
      { 
  			if (!isCRLIteratorSetup())
    		{
  				throw new DatabaseException("MemeoryDB.hasMoreCRL: " + "crl iterator is not set up.");
    		}
        synchronized (crlStore)
        {
        	// The index is compared with the live size, so entries added or removed during
        	// iteration change what remains.
        	return crlPointer < crlStore.size();
        }
      }
    }

		public void deleteCRL (X500Name issuerName, Date lastUpdate)
		        throws NotSupportedException
		{
			throw new NotSupportedException("Deleting CRL has to be done via the wrapper CRLCache object.");
		}

		/**
		 * Return the string to identify this object.
		 */
		public String toString ()
		{
			return "In-memory database provider named: " + super.getName();
		}

		// /////////////////////////////////////////
		// Unsupported methods.
		// /////////////////////////////////////////

		public void insertCertificate (Certificate crt)
		        throws NotSupportedException, DatabaseException
		{
			// This and each later certificate and private-key method throws, since the provider
			// serves only CRLs.
			throw new NotSupportedException(" not supported.");
		}

		public void insertPrivateKeyByCertificate (Certificate crt,
		        JSAFE_PrivateKey key) throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void insertPrivateKeyByPublicKey (JSAFE_PublicKey publicKey,
		        JSAFE_PrivateKey privateKey) throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public int selectCertificateByIssuerAndSerialNumber (X500Name issuerName,
        byte[] serialNumber, Vector crtList) throws NotSupportedException,
        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public int selectCertificateBySubject (X500Name subject, Vector crtList)
		        throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public int selectCertificateByExtensions (X500Name subject, X509V3Extensions extensions,
		        Vector crtList) throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public boolean isCertificateIteratorSetup ()
		        throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void setupCertificateIterator () throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public Certificate firstCertificate () throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public Certificate nextCertificate () throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public boolean hasMoreCertificates () throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public JSAFE_PrivateKey selectPrivateKeyByCertificate (
		        Certificate crt) throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public JSAFE_PrivateKey selectPrivateKeyByPublicKey (
		        JSAFE_PublicKey key) throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public boolean isPrivateKeyIteratorSetup ()
		        throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void setupPrivateKeyIterator () throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public JSAFE_PrivateKey firstPrivateKey () throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public JSAFE_PrivateKey nextPrivateKey () throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public boolean hasMorePrivateKeys () throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void deleteCertificate (X500Name issuerName,
		        byte[] serialNumber) throws NotSupportedException,
		        DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void deletePrivateKeyByCertificate (Certificate crt)
		        throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}

		public void deletePrivateKeyByPublicKey (JSAFE_PublicKey publicKey)
		        throws NotSupportedException, DatabaseException
		{
			throw new NotSupportedException(" not supported.");
		}
	}

  /**
   * The single instance published by getInstance; null until a construction succeeds.
   */
  private static MemoryDB s_db = null;
  /**
   * Lock held while s_db is built.
   */
  private static Object s_dbInitSync = new Object();
}

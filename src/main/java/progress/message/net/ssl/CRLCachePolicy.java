package progress.message.net.ssl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Registry of CRL cache policies, one per distribution point, shared through static state with the
 * single CRLCache listener set by register.
 */
public class CRLCachePolicy
{
  private static boolean DEBUG = false;
  public static void setDebug(boolean on) { DEBUG = on; }

  // Policies are kept in a hashtable keyed by distribution point, so
  // the policy for a given distribution point is found immediately.
  // Instead of keeping them ordered by next update, the policies are
  // simply sorted every time the next updating CRL is needed.
  
  private static Hashtable s_policies = new Hashtable();

  /**
   * Replaces any policy already stored for the same distribution point, since the hashtable key is
   * the distribution point. The listener is told after the lock is released, and a
   * CRLCacheUpdateException from it is swallowed, so the policy stays registered even if the cache
   * refused it.
   */
  public static CRLCachePolicy addPolicy (String issuer, 
                                          String distributionPoint, 
                                          long refreshInterval, 
                                          long lifeTime)
  {
    // Add a new CRL cache policy; the issuer is not used.

    CRLCachePolicy policy = null;
    synchronized (s_policies) {
      
      policy = new CRLCachePolicy(distributionPoint);
      policy.setRefreshInterval(refreshInterval);
      policy.setCacheLifeTime(lifeTime);
      
      // Hashtable rejects a null key, so a null distribution point throws NullPointerException
      // here.
      s_policies.put(policy.getDistributionPoint(), policy);
      if (DEBUG) System.out.println("Adding " + policy);
    }
    if (m_listener != null) {
      try {
        m_listener.addPolicy (policy);
      } 
      catch (CRLCacheUpdateException ex) {
        // just can't add this CRL into CRL cache.
      }
    }
    return policy;
  }

  /**
   * Returns false when nothing is registered under the distribution point; the listener is told
   * only after a removal actually happened.
   */
  public static boolean deletePolicy (String distributionPoint)
  {
    CRLCachePolicy policy = null;
    synchronized (s_policies) {
      policy = (CRLCachePolicy) s_policies.remove (distributionPoint);

      if (policy == null) {
        // no distribution point like this present
        return false;
      }
    }
    
    if (m_listener != null) {
      m_listener.deletePolicy (policy);
    }
    return true;
  }

  /**
   * Unlike updateRefreshInterval, this does not ask the listener to refresh; the new lifetime only
   * applies when the cache next reads it.
   */
  public static boolean updateCacheLifetime (String distributionPoint, long lifetime)
  {
    CRLCachePolicy policy = null;
    synchronized (s_policies) {
      policy = (CRLCachePolicy) s_policies.get (distributionPoint);
      if (policy == null) {
        // no distribution point like this present, can't update a
        // non-existing policy
        return false;
      }
    }
    if (DEBUG) System.out.println ("Updating cache lifetime for CRL " + 
                                   distributionPoint + 
                                   ", new cache lifetime = " + lifetime);
    // Called outside the registry lock; the policy's own synchronized setter guards the field
    // instead.
    policy.setCacheLifeTime(lifetime);
    return true;
  }

  public static boolean updateRefreshInterval (String distributionPoint, long interval)
  {
    CRLCachePolicy policy = null;
    synchronized (s_policies) {
      policy = (CRLCachePolicy) s_policies.get (distributionPoint);
      if (policy == null) {
        // no distribution point like this present, can't update a
        // non-existing policy
        return false;
      }
    }
    if (DEBUG) System.out.println ("Updating refresh interval for CRL " + 
                                   distributionPoint + 
                                   ", new interval = " + interval);
    policy.setRefreshInterval (interval);
    // retrigger the CRL update with the new interval
    if (m_listener != null) {
      // Forces an immediate update so the new interval takes effect now rather than after the old
      // interval runs out.
      m_listener.forceUpdate (distributionPoint);
    }
    return true;
  }

  /**
   * Sets the listener and snapshots the policies under one lock, so no addPolicy can slip between
   * the two and be missed by the new listener. Returns null, not an empty array, when no policies
   * exist.
   */
  public static CRLCachePolicy[] register (CRLCache cache) {
    // register new CRL cache listener
    synchronized (s_policies) {
      addListener (cache);
      
      // return all existing policies to the listener
      if (s_policies.size() == 0) return null;
      CRLCachePolicy[] policies = new CRLCachePolicy[s_policies.size()];
      int i = 0;
      for (Enumeration elms = s_policies.elements(); elms.hasMoreElements(); ++i) {
        policies[i] = (CRLCachePolicy) elms.nextElement();
      }
      return policies;
    }
  }

  private static CRLCache m_listener = null;

  private static void addListener (CRLCache store) {
    // Only one listener is kept; a later register replaces the earlier one.
    m_listener = store;
  }

  public static String[] getCAList () {
    // returns the distribution points of all registered policies,
    // or null if there are none
    synchronized (s_policies) {
      if (s_policies.size() == 0) return null;
      String[] list = new String[s_policies.size()];
      int i = 0;
      for (Enumeration elms = s_policies.elements(); elms.hasMoreElements(); ++i) {
        list[i] = ((CRLCachePolicy) elms.nextElement()).getDistributionPoint();
      }
      return list;
    }
  }

  /**
   * Does nothing when no cache has registered yet.
   */
  public static void forceCRLUpdate (String distributionPoint)
  {
    if (m_listener != null) {
      m_listener.forceUpdate (distributionPoint); // internal update
      if (DEBUG) System.out.println ("Updating CRL " + distributionPoint);
    }
  }

  /**
   * Orders policies by ascending next update time; unset policies carry -1 and so sort first.
   */
  private static final Comparator s_comparator = new Comparator () {
      public int compare (Object x, Object y)
      {
        // Compares its two arguments for order. Returns a negative
        // integer, zero, or a positive integer as the first argument
        // is less than, equal to, or greater than the second.
        
        long update1 = ((CRLCachePolicy)x).getNextUpdate();
        long update2 = ((CRLCachePolicy)y).getNextUpdate();
        
        // Compares explicitly rather than subtracting, because subtracting two longs and narrowing
        // to int could overflow and flip the sign.
        if (update1 > update2) return 1;
        if (update1 == update2) return 0;
        return -1;
      }
    };

  /**
   * Sorts the caller's array in place, so its order changes. An empty array throws
   * ArrayIndexOutOfBoundsException, and register and getCAList return null rather than empty.
   */
  public static CRLCachePolicy nextUpdate (CRLCachePolicy[] policyList)
  {
    // sorts the policies by next update and returns the earliest one
    Arrays.sort (policyList, s_comparator);
    return policyList[0];
  }

  public static String UNKNOWN_CA = "Unknown CA";

  private String m_issuerName = CRLCachePolicy.UNKNOWN_CA;
  private String m_distributionPoint = null;
  /**
   * Default is 86400, one day if the unit is seconds (24 * 60 * 60).
   */
  private long   m_refreshInterval = 24 * 60 * 60;
  /**
   * -1 marks "not set" for lifetime and both timestamps.
   */
  private long   m_cacheLifeTime = -1;
  private long   m_lastUpdated = -1;
  private long   m_nextUpdate = -1;

  public CRLCachePolicy(String issuerName, String distributionPoint)
  {
    m_issuerName = issuerName;
    m_distributionPoint = distributionPoint;
  }

  public CRLCachePolicy(String distributionPoint)
  {
    m_distributionPoint = distributionPoint;
  }
  
  public void setIssuerName (String issuer)
  {
    m_issuerName = issuer;
  }

  /**
   * Interval and lifetime are synchronized because the update methods change them outside the
   * registry lock; the other accessors are not.
   */
  public synchronized void setRefreshInterval (long refreshInterval)
  {
    m_refreshInterval = refreshInterval;
  }

  public void setNextUpdate (long nextUpdate)
  {
    m_nextUpdate = nextUpdate;
  }

  public void setLastUpdated (long lastUpdated)
  {
    m_lastUpdated = lastUpdated;
  }

  public synchronized void setCacheLifeTime (long cacheLifeTime)
  {
    m_cacheLifeTime = cacheLifeTime;
  }

  public String getIssuerName ()
  {
    return m_issuerName;
  }

  public String getDistributionPoint ()
  {
    return m_distributionPoint;
  }

  public synchronized long getRefreshInterval ()
  {
    return m_refreshInterval;
  }

  public synchronized long getCacheLifeTime ()
  {
    return m_cacheLifeTime;
  }

  public long getNextUpdate ()
  {
    return m_nextUpdate;
  }

  public long getLastUpdated()
  {
    return m_lastUpdated;
  }

  @Override
  public String toString()
  {
    return "CRL cache policy: dp = " + m_distributionPoint + 
      ", interval = " + m_refreshInterval + 
      ", lifetime = " + m_cacheLifeTime;
  }

  
}

package progress.message.net.ssl;

/**
 * Where CRLs are fetched from, by distribution point. There is one store per process, an
 * LDAPCRLStore; the CRL cache bound to it asks it for each CRL.
 */
public abstract class CRLStore
{
  /**
   * Static, so setDebug affects every store.
   */
  protected static boolean DEBUG = false;

  private static CRLStore s_store = null;

  public static void setDebug(boolean on) { DEBUG = on; }

  /**
   * Made lazily and always as an LDAPCRLStore. Synchronized so only one store is made per process.
   */
  public static synchronized CRLStore getStore()
  {
    if (s_store == null)
      s_store = new LDAPCRLStore();
    return s_store;
  }

  /** Closes the store, if one was made; the next getStore makes a new one. */
  public static synchronized void shutdown()
  {
    if (s_store != null)
      s_store.close();
    // Cleared even when no store existed, so shutdown can be called more than once.
    s_store = null;
  }

  protected CRLCache m_cache = null;

  /** Checks the settings before the first fetch. */
  public abstract void init() throws InvalidCRLStoreParametersException;

  /**
   * Replaces any cache bound earlier; a store serves one cache at a time.
   */
  public void bind(CRLCache cache) { m_cache = cache; }

  /** The DER bytes of the CRL published at the distribution point, or null. */
  public abstract byte[] getCRLByDP(String distributionPoint);

  protected abstract void close();
}

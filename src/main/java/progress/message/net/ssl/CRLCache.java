package progress.message.net.ssl;

/**
 * A cache of certificate revocation lists, told by CRLCachePolicy of the policies (one per
 * distribution point) it has to keep fresh.
 */
public interface CRLCache
{
  /**
   * Takes the whole policy set at start; a policy whose CRL cannot be taken throws.
   */
  public void init(CRLCachePolicy[] policies) throws CRLCacheUpdateException;

  public void addPolicy(CRLCachePolicy policy) throws CRLCacheUpdateException;

  /**
   * Unlike addPolicy, this throws nothing.
   */
  public void deletePolicy(CRLCachePolicy policy);

  /** Fetches the CRL of the distribution point again now. */
  public void forceUpdate(String distributionPoint);
}

package progress.message.net.ssl;

/** A CRL cache could not take or refresh a CRL. */
public class CRLCacheUpdateException extends Exception
{
  public CRLCacheUpdateException(String detail)
  {
    // The detail becomes the exception message.
    super(detail);
  }
}

package progress.message.net.ssl;

/** The settings of a CRL store are incomplete or wrong. */
public class InvalidCRLStoreParametersException extends Exception
{
  public InvalidCRLStoreParametersException(String detail)
  {
    // The detail becomes the exception message.
    super(detail);
  }
}

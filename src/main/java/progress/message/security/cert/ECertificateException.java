package progress.message.security.cert;

/**
 * A certificate could not be read or does not support the operation. Unchecked, so that
 * certificate accessors (toString among them) can raise it.
 */
public class ECertificateException extends RuntimeException
{
    /**
     * Only the message is kept; no cause is attached.
     */
    public ECertificateException(String detail)
    {
        super(detail);
    }
}

package progress.message.security;

/**
 * A principal of that name exists already, of another kind (user against group).
 */
public class EPrincipalConflict extends java.io.IOException
{
    /**
     * An IOException, so handlers of I/O failures catch it too.
     */
    public EPrincipalConflict()
    {
        super();
    }

    public EPrincipalConflict(String detail)
    {
        super(detail);
    }
}

package progress.message.security;

/**
 * A principal of that name exists already.
 */
public class EPrincipalExists extends java.io.IOException
{
    /**
     * Also an IOException; catch it before IOException to tell it apart.
     */
    public EPrincipalExists()
    {
        super();
    }

    public EPrincipalExists(String detail)
    {
        super(detail);
    }
}

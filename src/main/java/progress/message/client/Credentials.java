package progress.message.client;

/**
 * A user name with the password (and, if the application plugs one in, the login SPI object)
 * that a connection presents to the broker.
 */
public class Credentials extends Username
{
    private final String m_password;
    /**
     * Null when no login SPI object is given; the two-argument constructor passes null.
     */
    private final Object m_loginSPI;

    public Credentials(String name, String password)
    {
        this(name, password, null);
    }

    /**
     * @param loginSPI the object an application's login SPI supplies for the handshake, or null
     */
    public Credentials(String name, String password, Object loginSPI)
    {
        super(name);
        // Kept as given and returned unchanged by getPassword.
        m_password = password;
        m_loginSPI = loginSPI;
    }

    public String getPassword()
    {
        return m_password;
    }

    public Object getLoginSPI()
    {
        return m_loginSPI;
    }
}

package progress.message.zclient;

/**
 * A connect request that carries the user's password, so the broker can authenticate the user
 * itself.
 */
public class CredentialsConnectRequest extends ConnectRequest
{
    private final String m_password;

    public CredentialsConnectRequest(String uid, String password)
    {
        super(uid);
        // toString is inherited, so the password never appears in it.
        m_password = password;
    }

    public String getPassword()
    {
        return m_password;
    }
}

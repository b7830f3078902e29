package progress.message.net.http.client.tunnel;

import java.net.MalformedURLException;
import java.net.URL;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

/**
 * An HTTP proxy: protocol, host and port (from a "protocol://host:port" URL or given apart),
 * with the user name and password to authenticate to it. Configuration gives it as the
 * PROXY_URL, PROXY_USER_NAME and PROXY_PASSWORD attributes.
 */
public class HttpProxyConfig implements IHttpProxyConfig
{
    private static final int DEFAULT_PORT = 80;

    private String m_protocol;
    private String m_host;
    /**
     * Stays 80 unless a URL names a port or the explicit constructor sets one; an unusable URL
     * keeps 80.
     */
    private int m_port = DEFAULT_PORT;
    private final String m_userName;
    private final String m_password;

    /**
     * @param proxyUrl "protocol://host[:port]" (port 80 when absent); null or unparsable leaves
     *        no host
     */
    public HttpProxyConfig(String proxyUrl, String userName, String password)
    {
        setUrl(proxyUrl);
        m_userName = userName;
        m_password = password;
    }

    /**
     * No parsing or defaulting: the port is kept as given, 0 or negative included.
     */
    public HttpProxyConfig(String protocol, String host, int port, String userName, String password)
    {
        m_protocol = protocol;
        m_host = host;
        m_port = port;
        m_userName = userName;
        m_password = password;
    }

    /** From a route's configuration attributes. */
    public HttpProxyConfig(IAttributeSet attributes)
    {
        // The casts expect String values; any other type throws ClassCastException.
        this((String)attributes.getAttribute("PROXY_URL"),
             (String)attributes.getAttribute("PROXY_USER_NAME"),
             (String)attributes.getAttribute("PROXY_PASSWORD"));
    }

    /**
     * From the new values of a configuration change; attributes the change does not touch are
     * left empty (callers merge them with the current settings).
     */
    public HttpProxyConfig(IDeltaAttributeSet delta) throws NotModifiedAttException
    {
        this(newValue(delta, "PROXY_URL"), newValue(delta, "PROXY_USER_NAME"), newValue(delta, "PROXY_PASSWORD"));
    }

    private static String newValue(IDeltaAttributeSet delta, String name)
    {
        try
        {
            return (String)delta.getNewValue(name);
        }
        catch (NotModifiedAttException e)
        {
            // An untouched attribute becomes null, so that value stays empty in the result.
            return null;
        }
    }

    private void setUrl(String proxyUrl)
    {
        // A null or blank URL leaves protocol and host null and the port at 80.
        if (proxyUrl == null || proxyUrl.trim().length() == 0)
            return;
        try
        {
            // Trimmed so surrounding spaces do not make the URL malformed.
            URL u = new URL(proxyUrl.trim());
            m_protocol = u.getProtocol();
            m_host = u.getHost();
            m_port = u.getPort() < 0 ? DEFAULT_PORT : u.getPort();
        }
        catch (MalformedURLException e)
        {
            // Only the host is cleared; setUrl runs only from the constructor, so protocol stays
            // null and port 80.
            m_host = null;
        }
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }

    public String getUserName()
    {
        return m_userName;
    }

    public String getUserPassword()
    {
        return m_password;
    }
}

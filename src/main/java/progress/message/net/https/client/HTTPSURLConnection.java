package progress.message.net.https.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * An HTTP connection over SSL for the broker's outbound HTTP, made through an HTTP proxy when one
 * is configured. The exchange itself is the Java runtime's HTTPS connection, opened when the
 * connection is first used.
 */
public class HTTPSURLConnection extends HttpURLConnection
{
    private IHttpProxyConfig m_proxyConfig = null;
    private HttpURLConnection m_delegate = null;

    /**
     * Nothing is opened here; the runtime connection is made on first use by delegate().
     */
    public HTTPSURLConnection(URL url)
    {
        super(url);
    }

    /** The proxy to connect through; set before the connection is used. */
    public void setProxyConfig(IHttpProxyConfig proxyConfig)
    {
        // Read only when the delegate is built, so it must be set before the first use; usingProxy
        // reads it on every call.
        m_proxyConfig = proxyConfig;
    }

    /**
     * Says that the SSL socket of this connection may be kept for a later request to the same
     * server once the response has been read (the runtime keeps such connections alive).
     */
    public void markSSLSocketAvailable()
    {
        // Nothing to do: the runtime keeps an idle connection for reuse once its response is read.
    }

    /**
     * Built once from the settings made so far on this object; later setters forward to it.
     * Synchronized so two first uses cannot open two connections.
     */
    private synchronized HttpURLConnection delegate() throws IOException
    {
        if (m_delegate == null)
        {
            // The scheme is always https, whatever scheme this object's URL had; host, port and
            // file are kept. A port of -1 stays -1, which means the scheme's default.
            URL url = new URL("https", getURL().getHost(), getURL().getPort(), getURL().getFile());
            Proxy proxy = Proxy.NO_PROXY;
            // A null or blank proxy host means a direct connection; usingProxy applies the same
            // test.
            if (m_proxyConfig != null && m_proxyConfig.getHost() != null
                && m_proxyConfig.getHost().trim().length() > 0)
            {
                proxy = new Proxy(Proxy.Type.HTTP,
                                  new InetSocketAddress(m_proxyConfig.getHost(), m_proxyConfig.getPort()));
            }
            // NO_PROXY makes the runtime connect directly and not consult its default proxy
            // selector.
            HttpURLConnection c = (HttpURLConnection) url.openConnection(proxy);
            c.setRequestMethod(getRequestMethod());
            c.setDoOutput(getDoOutput());
            c.setDoInput(getDoInput());
            c.setUseCaches(getUseCaches());
            c.setInstanceFollowRedirects(getInstanceFollowRedirects());
            // Only positive timeouts are copied; the new connection already starts at zero, which
            // means no timeout.
            if (getConnectTimeout() > 0)
                c.setConnectTimeout(getConnectTimeout());
            if (getReadTimeout() > 0)
                c.setReadTimeout(getReadTimeout());
            // Request properties set before the delegate existed are copied here. Each value of a
            // key is added in turn, so repeated headers keep all their values in order.
            Map props = super.getRequestProperties();
            for (Object o : props.entrySet())
            {
                Map.Entry e = (Map.Entry) o;
                for (Object v : (List) e.getValue())
                    c.addRequestProperty((String) e.getKey(), (String) v);
            }
            m_delegate = c;
        }
        return m_delegate;
    }

    public void setRequestMethod(String method) throws ProtocolException
    {
        super.setRequestMethod(method);
        // Unlike the setters below, this forwards without checking connected.
        if (m_delegate != null)
            m_delegate.setRequestMethod(method);
    }

    public void setDoOutput(boolean doOutput)
    {
        super.setDoOutput(doOutput);
        // Settings made before the delegate exists are picked up when it is built; later ones are
        // forwarded only while not connected.
        if (m_delegate != null && !connected)
            m_delegate.setDoOutput(doOutput);
    }

    public void setRequestProperty(String key, String value)
    {
        super.setRequestProperty(key, value);
        if (m_delegate != null && !connected)
            m_delegate.setRequestProperty(key, value);
    }

    public void addRequestProperty(String key, String value)
    {
        super.addRequestProperty(key, value);
        if (m_delegate != null && !connected)
            m_delegate.addRequestProperty(key, value);
    }

    public void connect() throws IOException
    {
        // connected is set only after the call returns, so a failed connect leaves it false.
        delegate().connect();
        connected = true;
    }

    public OutputStream getOutputStream() throws IOException
    {
        OutputStream out = delegate().getOutputStream();
        connected = true;
        return out;
    }

    public InputStream getInputStream() throws IOException
    {
        InputStream in = delegate().getInputStream();
        connected = true;
        return in;
    }

    /**
     * Does not build the delegate: before first use the answer is null.
     */
    public InputStream getErrorStream()
    {
        return (m_delegate == null) ? null : m_delegate.getErrorStream();
    }

    public int getResponseCode() throws IOException
    {
        int code = delegate().getResponseCode();
        connected = true;
        return code;
    }

    public String getResponseMessage() throws IOException
    {
        return delegate().getResponseMessage();
    }

    /**
     * The header getters build and open the connection if needed. Their java.net signatures allow
     * no IOException, so a failure gives null here, or an empty map from getHeaderFields.
     */
    public String getHeaderField(int n)
    {
        try
        {
            return delegate().getHeaderField(n);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public String getHeaderFieldKey(int n)
    {
        try
        {
            return delegate().getHeaderFieldKey(n);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public String getHeaderField(String name)
    {
        try
        {
            return delegate().getHeaderField(name);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public Map getHeaderFields()
    {
        try
        {
            return delegate().getHeaderFields();
        }
        catch (IOException e)
        {
            return java.util.Collections.EMPTY_MAP;
        }
    }

    /**
     * Before first use there is nothing to close, and the delegate is not built just to close it.
     */
    public void disconnect()
    {
        if (m_delegate != null)
            m_delegate.disconnect();
    }

    public boolean usingProxy()
    {
        // Same test as in delegate(), so it is true exactly when a proxy would be used.
        return m_proxyConfig != null && m_proxyConfig.getHost() != null
               && m_proxyConfig.getHost().trim().length() > 0;
    }
}

package progress.message.net.http.client.tunnel;

/**
 * The HTTP proxy a tunnelled or outbound HTTP connection goes through.
 */
public interface IHttpProxyConfig
{
    String getProtocol();

    /**
     * In HttpProxyConfig, null when the proxy URL was missing or malformed.
     */
    String getHost();

    int getPort();

    String getUserName();

    String getUserPassword();
}

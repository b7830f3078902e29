package progress.message.net.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import progress.message.net.https.client.HTTPSURLConnection;

/**
 * The URL handler of the https scheme for the broker's outbound HTTP: its connections are
 * HTTPSURLConnections.
 */
public class Handler extends URLStreamHandler
{
    protected URLConnection openConnection(URL url) throws IOException
    {
        return new HTTPSURLConnection(url);
    }

    protected int getDefaultPort()
    {
        return 443;
    }
}

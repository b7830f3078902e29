package com.galletro.blackbird.nwlink;

import java.net.MalformedURLException;
import java.net.URL;

public final class NwLinkInetAddress extends NwLinkObject {

    private NwLinkInetAddress(String uri) throws ENwLinkException {
        try
        {
            // The prefix lets URL treat the input as an authority, so "example:8080" yields the
            // host "example" and the port 8080.
            URL m_url = new URL("http://"+uri);
            host = m_url.getHost();
            port = m_url.getPort();
        }
        catch(MalformedURLException mue)
        {
            ENwLinkInetAddressFormatException iae = new ENwLinkInetAddressFormatException(uri, "Invalid syntax - must be of format 'host:port'.");
            // initCause works here because the exception was built from a message only, with no
            // cause set yet.
            iae.initCause(mue);
            throw iae;
        }
        // URL reports -1 when no port is given, so "example" alone fails the port <= 0 test.
        if(host==null || port<=0)
            throw new ENwLinkInetAddressFormatException(uri, "Error interpreting address descriptor - must be of format 'host:port'.  Found host: "+host+", port: "+port+".");
    }
    
    private String host;
    private int port;

    public static NwLinkInetAddress create(String uri) throws ENwLinkException {
        return new NwLinkInetAddress(uri);
    }
    
    public final String getHost() { return host; }
    public final int getPort() { return port; }
}

package progress.message.broker;

import java.util.Enumeration;
import java.util.Vector;

/** The HTTP-direct inbound protocols configured on one HTTP acceptor. */
public class HTTPDirectInboundHolder
{
    private final String m_acceptorConfigID;
    private final Vector m_holders = new Vector();

    public HTTPDirectInboundHolder(String acceptorConfigID)
    {
        m_acceptorConfigID = acceptorConfigID;
    }

    public String getAcceptorConfigID() { return m_acceptorConfigID; }

    public void addHTTPDirectInboundProtocolHolder(HTTPDirectInboundProtocolHolder holder)
    {
        m_holders.addElement(holder);
    }

    public boolean removeHTTPDirectInboundProtocolHolder(HTTPDirectInboundProtocolHolder holder)
    {
        // Removes only the first equal element and returns false if none is found. The holder
        // class does not override equals, so a holder matches only itself.
        return m_holders.removeElement(holder);
    }

    public Enumeration getHTTPDirectInboundProtocolHolders()
    {
        // Enumerates a shallow copy, so adds and removes made during the walk do not change it.
        // The holders themselves are shared, not copied.
        return ((Vector) m_holders.clone()).elements();
    }
}

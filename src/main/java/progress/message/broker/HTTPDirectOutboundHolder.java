package progress.message.broker;

import java.util.Enumeration;
import java.util.Vector;

/** The broker's HTTP-direct outbound protocols (start property HTTP_OUTBOUND_HOLDER). */
public class HTTPDirectOutboundHolder
{
    private final Vector m_holders = new Vector();

    public HTTPDirectOutboundHolder()
    {
    }

    public void addHTTPDirectOutboundProtocolHolder(HTTPDirectOutboundProtocolHolder holder)
    {
        m_holders.addElement(holder);
    }

    public Enumeration getHTTPDirectOutboundProtocolHolders()
    {
        // Enumerates a copy, so clear() or add during the walk does not affect it.
        return ((Vector) m_holders.clone()).elements();
    }

    /** Removes all the protocols. */
    public void clear()
    {
        // Enumerations handed out earlier still hold the removed protocols.
        m_holders.removeAllElements();
    }
}

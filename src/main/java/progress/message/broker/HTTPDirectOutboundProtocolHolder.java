package progress.message.broker;

import java.util.Vector;

/**
 * One HTTP-direct outbound protocol (DIRECT, SOAP, WS or JMS routes): its type, the class name of
 * its factory and its routes.
 */
public class HTTPDirectOutboundProtocolHolder
{
    private String m_type;
    private String m_factory;
    private final Vector m_entries = new Vector();

    public HTTPDirectOutboundProtocolHolder()
    {
    }

    /**
     * Before this is called, getProtocol and getOutboundFactory return null.
     */
    public void setOutboundProps(String type, String factory)
    {
        m_type = type;
        m_factory = factory;
    }

    public String getProtocol() { return m_type; }
    public String getOutboundFactory() { return m_factory; }

    public void addHTTPDirectOutboundEntry(HTTPDirectOutboundEntry entry)
    {
        m_entries.addElement(entry);
    }

    /** A copy of the routes. */
    public Vector getHTTPDirectOutboundEntries()
    {
        // This is a shallow copy, and the routes are shared.
        return (Vector) m_entries.clone();
    }

    /** The route to the given routing node, or null. */
    public HTTPDirectOutboundEntry getHTTPDirectOutboundEntry(String nodeName)
    {
        // Locks the Vector, the monitor its own methods use, so the list cannot change between
        // size() and elementAt().
        synchronized (m_entries)
        {
            for (int i = 0; i < m_entries.size(); i++)
            {
                HTTPDirectOutboundEntry e = (HTTPDirectOutboundEntry) m_entries.elementAt(i);
                // The first route to the node wins if node names repeat. A null node name, on
                // either side, never matches.
                if (e.getNodeName() != null && e.getNodeName().equals(nodeName))
                    return e;
            }
        }
        return null;
    }
}

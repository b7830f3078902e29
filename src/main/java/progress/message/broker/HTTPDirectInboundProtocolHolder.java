package progress.message.broker;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One HTTP-direct inbound protocol configured on an HTTP acceptor: its name, protocol (HTTP,
 * HTTPS, SOAP, JMS or WS), the class name of its protocol handler factory, its content mappings
 * and its URL entries.
 */
public class HTTPDirectInboundProtocolHolder
{
    private final String m_acceptorConfigID;
    private String m_entryName;
    private String m_inboundProtocol;
    private String m_handlerFactory;
    private Hashtable m_contentMappings;
    private final Vector m_entries = new Vector();

    public HTTPDirectInboundProtocolHolder(String acceptorConfigID)
    {
        m_acceptorConfigID = acceptorConfigID;
    }

    /** The configuration id of the HTTP acceptor the protocol is on (AcceptorHolder.getAcceptor). */
    public String getAcceptorID() { return m_acceptorConfigID; }

    /**
     * The three values are set together. Until this is called, the name, protocol and factory
     * getters return null.
     */
    public void setInboundProps(String entryName, String protocol, String handlerFactory)
    {
        m_entryName = entryName;
        m_inboundProtocol = protocol;
        m_handlerFactory = handlerFactory;
    }

    public String getEntryName() { return m_entryName; }
    public String getInboundProtocol() { return m_inboundProtocol; }
    /** The class name of the protocol handler factory. */
    public String getInboundFactory() { return m_handlerFactory; }

    /**
     * The table is kept by reference: the getter returns this same table, and later changes to it
     * by the caller show through.
     */
    public void setContentMappings(Hashtable mappings) { m_contentMappings = mappings; }
    public Hashtable getContentMappings() { return m_contentMappings; }

    public void addHTTPDirectInboundEntry(HTTPDirectInboundEntry entry)
    {
        m_entries.addElement(entry);
    }

    public boolean removeHTTPDirectInboundEntry(HTTPDirectInboundEntry entry)
    {
        return m_entries.removeElement(entry);
    }

    /** A copy of the URL entries. */
    public Vector getHTTPDirectInboundEntries()
    {
        // This is a shallow copy. Adding to or removing from the returned Vector leaves this
        // holder unchanged, but the entries are shared.
        return (Vector) m_entries.clone();
    }

    /** The entry of the given URL, or null. */
    public HTTPDirectInboundEntry getHTTPDirectInboundEntry(String url)
    {
        // Locks the Vector itself, the monitor its own methods use, so no add or remove can run
        // between size() and elementAt() during the scan.
        synchronized (m_entries)
        {
            for (int i = 0; i < m_entries.size(); i++)
            {
                HTTPDirectInboundEntry e = (HTTPDirectInboundEntry) m_entries.elementAt(i);
                // The first entry with this URL wins if URLs repeat. An entry with a null URL
                // never matches, and a null url argument never matches any entry.
                if (e.getURL() != null && e.getURL().equals(url))
                    return e;
            }
        }
        return null;
    }

    public String toString()
    {
        // Shows the count of URL entries, not the entries themselves.
        return "HTTPDirectInboundProtocolHolder[" + m_entryName + ", " + m_inboundProtocol + ", " + m_entries.size() + " urls]";
    }
}

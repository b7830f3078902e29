package progress.message.net.evs;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkFactory;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

/**
 * The listening socket of an acceptor served by an EVS server link of the given type (for
 * "http": the NIO HTTP tunnel server), configured from the acceptor's properties.
 */
public class ProgressEvsServerSocket extends ProgressServerSocket
{
    private final IEvsNetworkLink m_link;

    public ProgressEvsServerSocket(String linkType, ProgressInetAddress bindAddr, int port, int backlog, Properties props)
        throws IOException
    {
        // A null bindAddr means listening on every local address.
        m_link = EvsNetworkLinkFactory.create(linkType, 0, null, new EVSNetworkLinkConfig(linkType,
            bindAddr != null ? bindAddr : ProgressInetAddress.getLocalAnyLocalAddress(), port, backlog, props));
    }

    public ProgressSocket accept() throws IOException
    {
        IEvsNetworkLink link = m_link.accept(new EvsNetworkLinkResult());
        // A null link becomes an IOException, so callers never get a socket without a link.
        if (link == null)
            throw new IOException("No connection accepted");
        return new ProgressEvsSocket(link);
    }

    public void close() throws IOException
    {
        // Close, port and address are overridden because m_impl is never set here; everything goes
        // through the link.
        m_link.close(new EvsNetworkLinkResult(), true);
    }

    public int getLocalPort()
    {
        return m_link.getLocalPort();
    }

    public ProgressInetAddress getInetAddress()
    {
        return m_link.getLocalInetAddress() == null ? null : new ProgressInetAddress(m_link.getLocalInetAddress());
    }
}

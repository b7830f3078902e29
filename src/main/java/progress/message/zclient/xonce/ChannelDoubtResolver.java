/*
 * Coordinates in-doubt resolution for one connection channel as a chain of resolvers.
 * initiateResolution resets the inbound adapter and the outbound adapter if there is one, then
 * starts the exchange over the transport. As each adapter reports through completed, it is dropped
 * from the dependents; once none remain the transacted ack resolver runs, then the job resolver,
 * and finally the outer listener is told. Any failure clears the dependents and goes straight to
 * the listener.
 */
package progress.message.zclient.xonce;

import java.io.IOException;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IDirectSender;

public class ChannelDoubtResolver extends DebugObject implements IDoubtResolver, IDoubtResolverCompletionListener {
    private static boolean m_resolveSecondaryState = false;
    Vector m_dependents = new Vector();
    IDoubtResolverCompletionListener m_listener = null;
    IIDRTransport m_transport = null;
    IIDROutboundSupport m_outbound;
    IIDRInboundSupport m_inbound;
    IDoubtResolver m_jobResolver;
    IDoubtResolver m_txAckResolver;
    IDoubtResolver m_flowControlResolver;
    public ChannelDoubtResolver(Connection connection) {
        super("ChannelDoubtResolver");
        // A connection whose application id is not sender capable gets no outbound adapter, so
        // only inbound state is resolved and the transport is built with a null sender.
        if (isJMSSenderCapable(connection.getApplicationId())) {
            m_outbound = new IDROutboundAdapter(connection.getConnectionInfo());
        }
        m_inbound = new IDRInboundAdapter(connection.getConnectionInfo());
        m_transport = new MgramIDRTransport(false,
                                         connection.getChannel(),
                                         connection.getApplicationId(),
                                         (IDirectSender) connection.getSender(),
                                         m_outbound,
                                         m_inbound);
        // The transport is registered on the connection before the resolvers that use the
        // connection are created.
        connection.setIDRTransport(m_transport);
        m_jobResolver = new JobResolver(connection);
        m_txAckResolver = new TransactedAckResolver(connection);
        m_inbound.setCompletionListener(this);
        m_inbound.setTransport(m_transport);
        m_dependents.add(m_inbound);
        if (m_outbound != null) {
            m_outbound.setCompletionListener(this);
            m_outbound.setTransport(m_transport);
            m_dependents.add(m_outbound);
        }
        m_jobResolver.setCompletionListener(this);
        m_txAckResolver.setCompletionListener(this);
    }
    public void initiateResolution() throws EGeneralException, IOException {
        // The adapters are reset before the protocol starts, so the peer's answers land in fresh
        // state.
        if (m_outbound != null) m_outbound.initiateResolution();
        m_inbound.initiateResolution();
        m_transport.initiateIDRProtocol();
    }
    public void onDisconnectDuringResolution() {
    }
    public void setCompletionListener(IDoubtResolverCompletionListener listener) {
        m_listener = listener;
    }

    public void failed(IDoubtResolver resolver, IOException ioe) {
        // After clearing, a later adapter completion is not found by remove, so the chain does not
        // move on after a failure.
        m_dependents.clear();  // failed so stop
        if (m_listener != null) m_listener.failed(this, ioe);        
    }
    public void completed(IDoubtResolver resolver, int status) {
        try {
            // Example: with both adapters present, the first completion leaves one dependent and
            // does nothing; the second empties the list and starts the transacted ack step.
            if (resolver == m_inbound || resolver == m_outbound) {
                boolean removed = m_dependents.remove(resolver);
                if (removed && m_dependents.size() == 0) {
                    m_txAckResolver.initiateResolution();
                }
            } else if (resolver != null && resolver == m_txAckResolver) {
                m_jobResolver.initiateResolution();
            } else if (resolver != null && resolver == m_jobResolver) {
                if (m_listener != null) m_listener.completed(this, status);
            }
        }
        catch (IOException e) {
            if (m_listener != null) m_listener.failed(this, e);
        }
    }
    /**
     * Returns false if the id contains any of the listed markers, for example an id containing
     * $QB$; otherwise returns true.
     */
    public static boolean isJMSSenderCapable(String appId) {
        if (appId.indexOf("$QR$") >= 0) return false;
        if (appId.indexOf("$QB$") >= 0) return false;
        if (appId.indexOf("$CONNECTION$") >= 0) return false;
        if (appId.indexOf("$CC$$TS$") >= 0) return false;
        if (appId.indexOf("$NONDURABLE$") >= 0) return false;
        return true;
    }
}

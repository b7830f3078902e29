/*
 * Resumes a set of channel connections by exchanging sync data with the peer. initiateResolution
 * takes a snapshot of sync data for each channel that needs it, indexed like m_channelsToResolve,
 * and sends it in one mgram. handleConnectionSync matches the peer's entries by index, reconnects
 * channels whose peer state is 0 and clears each answered slot. A slot still holding local data in
 * state 0 afterwards fails the whole resolution; otherwise the listener gets completion with
 * status 0.
 */
package progress.message.zclient.xonce;

import java.io.IOException;
import java.util.Vector;

import progress.message.client.EBrokerStateDiscarded;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.EGeneralException;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.AutoVec;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IDirectSender;
import progress.message.zclient.prAccessor;

public class ConnectionSyncResolver extends DebugObject implements IDoubtResolver, IConnectionSyncHandler {
    private Vector m_dependents = new Vector();    
    private IDirectSender m_sender;    
    private IDoubtResolverCompletionListener m_listener = null;
    /**
     * Position i here and in m_mySyncData refers to the same channel; handleConnectionSync starts
     * reading at index 1.
     */
    private AutoVec m_channelsToResolve;
    private AutoVec m_mySyncData;
    public ConnectionSyncResolver(IDirectSender sender, AutoVec channelsToResolve) {
        super("ConnectionSyncResolver");
        m_sender = sender;
        m_channelsToResolve = channelsToResolve;
    }
    public void initiateResolution() throws EGeneralException, IOException {
        // Each call replaces the snapshot, and handleConnectionSync needs it to have been set
        // first.
        m_mySyncData = new AutoVec();
        for (int i = 0; i < m_channelsToResolve.size(); i++) {
            Connection c = (Connection) m_channelsToResolve.elementAt(i);
            if (c != null && c.needsConnectionSynchronization()) {
                m_mySyncData.setElementAt(c.getSyncData(), i);
            } else {
                // A channel that is missing or needs no sync keeps a null slot, so the indexes
                // still line up.
                m_mySyncData.setElementAt(null, i);
            }
        }
        progress.message.msg.IMgram m = MgramFactory.getMgramFactory().buildConnectionSyncMgram(m_mySyncData);
        m_sender.sendDirect(m);
    }
    public void handleConnectionSync(progress.message.msg.IMgram mgram) throws IOException {
        IConnectionSyncHandle handle = mgram.getConnectionSyncHandle();
        AutoVec syncData = handle.getConnectionSyncData();
        for (int i = 1; i < syncData.size(); i++) {
            if (m_mySyncData == null) {
                throw new IOException("Unexpected connection sync received !");
            }
            ConnectionSyncData cbroker = (ConnectionSyncData) syncData.elementAt(i);
            if (cbroker != null) {
                // mark this channel as resolved
                m_mySyncData.setElementAt(null, i);
                Connection clocal = (Connection) m_channelsToResolve.elementAt(i);
                if (clocal != null && cbroker.getState() == 0) {
                    clocal.internallyConnectTunnel(cbroker);
                }
            }
        }
        // Any unresolved syncdata represents resources that could not be resumed
        for (int i = 1; i < m_mySyncData.size(); i++) {
            ConnectionSyncData myResidual = (ConnectionSyncData) m_mySyncData.elementAt(i);
            // Example: if channel 2 sent data in state 0 and the peer returned null at index 2,
            // the slot is still set, so resolution fails with channel 2's application id and stops
            // at the first such channel.
            if (myResidual != null && myResidual.getState() == 0) {
                Connection c = (Connection) m_channelsToResolve.elementAt(i);
                String text = prMessageFormat.format(
                      prAccessor.getString("CONNECTION_PART_RESUMABLE"),
                      new Object[]{c.getApplicationId()});
                EConnectionNotResumable ecnr = new EConnectionNotResumable(
                        prAccessor.getString("CONNECTION_UNRESUMABLE"),
                        new EBrokerStateDiscarded(text));
                if (m_listener != null) m_listener.failed(this, ecnr);
                return;
            }
        }
        if (m_listener != null) m_listener.completed(this, 0);
    }
    public void onDisconnectDuringResolution() {
    }
    public void setCompletionListener(IDoubtResolverCompletionListener listener) {
        m_listener = listener;
    }
}

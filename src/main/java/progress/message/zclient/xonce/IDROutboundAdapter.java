/*
 * Adapts the outbound context to the in-doubt exchange. The peer's reports arrive one at a time:
 * DNR tracking numbers are collected by category and PREP numbers into one list, while UGAs are
 * applied to the context at once. When all three end signals have arrived, the collected lists go
 * to the context as items to leave pending and the listener is told.
 */
package progress.message.zclient.xonce;

import java.util.List;
import java.util.Vector;

import progress.message.client.EGeneralException;

public class IDROutboundAdapter implements IIDROutboundSupport {
    private IIDRTransport m_transport = null;
    private IDoubtResolverCompletionListener m_listener = null;
    private IOutboundContext m_adaptee = null;
    private boolean m_dnrsDone = false;
    private boolean m_ugasDone = false;
    private boolean m_prepsDone = false;
    private Vector leavePendingQMsgs = null;
    private Vector leavePendingMsgs = null;
    private Vector leavePendingRequests = null;
    public IDROutboundAdapter(IOutboundContext adaptee) {
        m_adaptee = adaptee;
        leavePendingQMsgs = new Vector();
        leavePendingMsgs = new Vector();
        leavePendingRequests = new Vector();
    }
    /**
     * The transport treats true here as sender doubt, which makes it ask the peer for a response.
     */
    public boolean hasGuaranteedMessagesPending() {
        return m_adaptee.hasInDoubtState();
    }
    public void dnrReceived(long tracking, int category) {
        if (category == 0) {
            // Category 0 is the queue side, matching the point-to-point category set when the
            // transport reads entries.
            leavePendingQMsgs.add(new Long(tracking));
        } else {
            leavePendingMsgs.add(new Long(tracking));
        }
    }
    public void allDNRsReceived() {
        m_dnrsDone = true;
        checkComplete();
    }
    public void ugaReceived(long tracking, int category) {
        if (category == 0) {
            // Unlike DNRs, acks are not collected; each one updates the context as soon as it
            // arrives.
            m_adaptee.inDoubtQMsgAcked(tracking);
        } else {
            m_adaptee.inDoubtMsgAcked(tracking);
        }
    }
    public void allUGAsReceived() {
        m_ugasDone = true;
        checkComplete();
    }
    public void PREPReceived(long tracking) {
        leavePendingRequests.add(new Long(tracking));
    }
    public void allPREPsReceived() {
        m_prepsDone = true;
        checkComplete();
    }
    public List getPREQTrackNums() {
        return m_adaptee.getPendingRequests();
    }
    public void setTransport(IIDRTransport transport) {
        m_transport = transport;
    }
    public void initiateResolution() throws EGeneralException {
        m_ugasDone = false;
        m_dnrsDone = false;
        m_prepsDone = false;
        // Fresh lists each round keep tracking numbers from an earlier resolution out of the next
        // report.
        leavePendingQMsgs = new Vector();
        leavePendingMsgs = new Vector();
        leavePendingRequests = new Vector();
    }
    public void onDisconnectDuringResolution() {
    }
    public void setCompletionListener(IDoubtResolverCompletionListener listener) {
        m_listener = listener;
    }
    private void checkComplete() {
        // Runs its body only once the last of the three flags is set; until then the lists keep
        // growing.
        if (m_dnrsDone && m_ugasDone && m_prepsDone) {
            m_adaptee.allInDoubtMsgsAcked(
                    leavePendingQMsgs,
                    leavePendingMsgs,
                    leavePendingRequests);
            if (m_listener != null) m_listener.completed(this, 0);
        }
    }
}

/*
 * Adapts the inbound context to the in-doubt exchange. It hands out the tracking numbers of
 * received guaranteed messages, unconfirmed acks and pending replies, collects the peer's pending
 * requests, and waits for three end signals. Once DNRs, UGAs and PREQs are all marked done, it
 * passes the results back to the context and tells the listener.
 */
package progress.message.zclient.xonce;

import java.util.List;
import java.util.Vector;

import progress.message.client.EGeneralException;

public class IDRInboundAdapter implements IIDRInboundSupport {
    private IInboundContext m_adaptee = null;
    private IDoubtResolverCompletionListener m_listener = null;
    private IIDRTransport m_transport = null;
    private boolean m_dnrsDone = false;
    private boolean m_ugasDone = false;
    private boolean m_preqsDone = false;
    private Vector m_requestsPendingReply = null;
    private List m_ptpUGA = new Vector();
    private List m_pubsubUGA = new Vector();
    /* It represents the inbound/received messages */
    public IDRInboundAdapter(IInboundContext adaptee) {
        m_adaptee = adaptee;
        m_requestsPendingReply = new Vector();
    }

    public List getDNRTrackNums(int category) {
        if (category == 0) {
            return m_adaptee.getGuarQMsgTrkNums();
        }
        return m_adaptee.getGuarMsgTrkNums();
    }
    /**
     * The list handed out is also kept, so checkComplete reports back the acks last fetched for
     * sending; category 0 selects the queue set.
     */
    public List getUGATrackNums(int category) {
        if (category == 0) {
            m_ptpUGA = m_adaptee.getUnconfirmedGuarQAcks();
            return m_ptpUGA;
        }
        m_pubsubUGA = m_adaptee.getUnconfirmedGuarAcks();
        return m_pubsubUGA;
    }

    public List getPREPTrackNums() {
        return m_adaptee.getPendingReplies();
    }
    public void setTransport(IIDRTransport transport) {
        m_transport = transport;
    }
    public void initiateResolution() throws EGeneralException {
        m_ugasDone = false;
        m_dnrsDone = false;
        // m_preqsDone is reset here, like the other two flags.
        m_preqsDone = false;
        // The three flags and the collected requests are cleared so that each round waits for
        // fresh signals; the kept UGA lists are replaced on the next fetch.
        m_requestsPendingReply = new Vector();
    }
    public void onDisconnectDuringResolution() {
    }
    public void setCompletionListener(IDoubtResolverCompletionListener listener) {
        m_listener = listener;
    }
    public void allDNRsConfirmed() {
        m_dnrsDone = true;
        checkComplete();
    }
    public void allUGAsConfirmed() {
        m_ugasDone = true;
        checkComplete();
    }
    public void PREQReceived(long tracking) {
        m_requestsPendingReply.add(new Long(tracking));
    }
    public void allPREQsReceived() {
        m_preqsDone = true;
        checkComplete();
    }
    private void checkComplete() {
        // Runs its body only once all three flags are set, in whatever order the signals arrive.
        if (m_dnrsDone && m_ugasDone && m_preqsDone) {
            m_adaptee.guarQAcksDone(m_ptpUGA);
            m_adaptee.guarAcksDone(m_pubsubUGA);
            m_adaptee.notifyRequestsPendingReply(m_requestsPendingReply);
            if (m_listener != null) m_listener.completed(this, 0);
        }
    }
}

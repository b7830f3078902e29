/*
 * Paces the publishers of each client while restored messages are being delivered to it.
 * updateSubCount counts each delivery and starts tracking a client on its first delivery.
 * updatePubCount counts new publishes, and it asks the client context to block its publisher once
 * enough have arrived since the last goal. Enough deliveries later, the blocked publishers are
 * released and the counters start a new round. removeCC drops the client's entry and always
 * releases its publishers, so nothing stays blocked after the client is gone.
 */
package progress.message.broker;

import java.util.Hashtable;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

///////////////////////
// Class InitRestoreFlowController
///////////////////////

public final class InitRestoreFlowController extends DebugObject {

    // map of data structs per client

    Hashtable /*Long, FCData*/ ht = new Hashtable();

    /**
     * Extra per-5000 progress logging, separate from the DEBUG logging.
     */
    boolean DEBUG1 = checkDebugFlags(64);

    public InitRestoreFlowController() {
        super(DebugState.GLOBAL_DEBUG_ON ? "InitRestoreFlowController" : null);

        if (DEBUG) {
            debug("Config.THROTTLE_PUBS_DURING_RESTORE= " + Config.THROTTLE_PUBS_DURING_RESTORE);
            debug("Config.RESTORE_MSGS_FC_COUNT= " + Config.RESTORE_MSGS_FC_COUNT);
        }
    }

    /**
     * Untracked clients are ignored here, so publishes made before the first delivery count toward
     * nothing.
     */
    protected void updatePubCount(IClientContext cc, PublishLimiter pubLimiter, int number) {
        Long client_id = new Long(cc.getId());
        FCData fcdat  = (FCData)ht.get(client_id);

        if (fcdat != null) {
            boolean throttle  = fcdat.updatePub(number);
            if (throttle) {
                if (DEBUG) debug("cc= " + cc + fcdat.getDebugInfo() + " FC: Stopping Pubs ");
                // Called on every publish while the client stays throttled, not only the first
                // time the limit is crossed.
                cc.initRestoreFlowControlPublisher(pubLimiter);
            }
            if (DEBUG1 && fcdat.m_pubTotCt % 5000 == 0) debug("cc= " + cc + fcdat.getDebugInfo());

        } else {
            if (DEBUG) debug("updatePubCount: cc not found " + cc);
        }
    }
    

    /**
     * Each call counts exactly one delivery. The release fires only on the call that reaches the
     * delivery goal while throttling is active.
     */
    protected void updateSubCount(IClientContext cc) {
        Long client_id = new Long(cc.getId());
        FCData fcdat  = (FCData)ht.get(client_id);

        if (fcdat != null) {
            boolean release  = fcdat.updateSub(1);
            if (release) {
                if (DEBUG) debug("cc= " + cc + fcdat.getDebugInfo() + " FC: Releasing Pubs");
                cc.releaseInitRestoreBlockedPublishers();
            }
            if (DEBUG1 && fcdat.m_subTotCt % 5000 == 0) debug("cc= " + cc + fcdat.getDebugInfo());

        } else {
            // first sub count for an untracked client: start tracking it
            fcdat= new FCData();
            // The first delivery is counted before the entry is stored, so the new entry starts at
            // one.
            fcdat.updateSub(1);
            ht.put(client_id, fcdat);
        }

    }

    protected void removeCC(IClientContext cc) {
        FCData fcdat = (FCData)ht.remove(new Long(cc.getId()));
        // Runs whether or not the client was tracked, so a context with no entry still gets its
        // publishers released.
        cc.releaseInitRestoreBlockedPublishers();
        if (DEBUG1) {
            if (fcdat != null) {
                debug("cc= " + cc + fcdat.getDebugInfo() + " FC: RemovingCC; Releasing Pubs");
            } else  {
                debug("cc= " + cc + " FC: RemovingCC; Releasing Pubs");
            }
        }
    }
   
    /**
     * Per-client counters: the "Ct" fields are per round and reset when the delivery goal is met,
     * while the "TotCt" fields accumulate across rounds.
     */
    private class FCData {

        long m_pubCt;  // number since last goal
        long m_pubTotCt;  // total
        double m_pubGoal;

        long m_subCt;  // total number since last goal
        long m_subTotCt; // total
        double m_subGoal;

        boolean m_throttling = false;
        double subIncrement;
        long m_numThrottle;
        long m_numRelease;

        FCData() {
            reset();
        }

        private void reset() {

            m_throttling = false;

            // The delivery total is cleared only while no publishes have been seen; after that it
            // keeps growing across rounds.
            if (m_pubTotCt == 0) {
                m_subTotCt = 0;
            }

            m_subGoal = (double) Config.RESTORE_MSGS_FC_COUNT;
            m_subCt  = 0;

            // Example with RESTORE_MSGS_FC_COUNT = 1000: throttling begins once more than 800
            // publishes arrive in a round, and release needs 1000 deliveries.
            m_pubGoal = .8 * (double) Config.RESTORE_MSGS_FC_COUNT;
            m_pubCt = 0;

            subIncrement = 1.25;
        }

        // return true while throttling
        boolean updatePub(int ct) {
            m_pubCt += ct;
            m_pubTotCt += ct;
            if (m_pubCt > m_pubGoal) {
                // Every publish counted past the goal pushes the delivery goal up by 1.25 per
                // message. For example, a batch of 4 publishes raises 1000 to 1005, so deliveries
                // must outpace new publishes before release.
                m_subGoal += subIncrement * ct;
                if (!m_throttling) {
                    m_numThrottle++;
                }
                m_throttling = true;
            }
            return m_throttling;

        }


        // return true if it is time to release - the number of subs has been reached
        boolean updateSub(int ct) {
            boolean needRelease = false;

            m_subCt++;
            m_subTotCt++;
            if (m_subCt >= m_subGoal) {
                if (m_throttling) {
                    m_throttling = false;
                    needRelease= true;
                    m_numRelease++;
                }
                // Starts a new round even when the client was not throttling, so publish and
                // delivery counts from the old round are discarded.
                reset();
            }
            return needRelease;
        }
        
        String getDebugInfo() {

            StringBuffer buf= new StringBuffer();
            buf.append(" numSent ");
            buf.append(m_subTotCt);

            buf.append("; numNew= ");
            buf.append(m_pubTotCt);

            buf.append("; numThrottle= ");
            buf.append(m_numThrottle);

            buf.append("; numRelease= ");
            buf.append(m_numRelease);

            buf.append("; ");
            return buf.toString();
        }

    }




}

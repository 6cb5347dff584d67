package progress.message.broker;

import java.util.Hashtable;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Tracks publishes against deliveries per client during restore and throttles publishers that get
 * too far ahead of delivery.
 */
public final class InitRestoreFlowController extends DebugObject {

    /* key is Long cc id; the FCData object below contains minimal throttling data */
    Hashtable ht = new Hashtable();

    // extra periodic debug output
    boolean DEBUG1 = checkDebugFlags(64);

    public InitRestoreFlowController() {
        super(DebugState.GLOBAL_DEBUG_ON ? "InitRestoreFlowController" : null);
        if (DEBUG) {
            debug("Config.THROTTLE_PUBS_DURING_RESTORE= " + Config.THROTTLE_PUBS_DURING_RESTORE);
            debug("Config.RESTORE_MSGS_FC_COUNT= " + Config.RESTORE_MSGS_FC_COUNT);
        }
     }

    /* called for a published message during restore
     * @param number  0 is actually valid for "null publish" advisory
     */
    protected void updatePubCount(IClientContext cc, PublishLimiter pubLimiter, int number) {
        // Only clients already seen by updateSubCount are tracked; publishes for others are
        // ignored, so throttling starts only after a first delivery.
        Long client_id = new Long(cc.getId()); // convenience for hashtable use
        FCData fcdat = (FCData)ht.get(client_id);
        if (fcdat != null) {
            boolean throttle = fcdat.updatePub(number);
            if (throttle) {
                if (DEBUG) debug("cc= " + cc + fcdat.getDebugInfo() + " FC: Stopping Pubs ");
                cc.initRestoreFlowControlPublisher(pubLimiter);
            }
            // Logs every 5000 publishes; a count of 0 for a null publish can repeat the same line.
            if (DEBUG1 && (fcdat.m_pubTotCt % 5000) == 0)
                debug("cc= " + cc + fcdat.getDebugInfo());
        }
        else {
            if (DEBUG) debug("updatePubCount: cc not found " + cc);
        }
    }

    /* called when message is sent to subscriber during restore; tracks progress */
    protected void updateSubCount(IClientContext cc) {
        Long client_id = new Long(cc.getId()); // convenience for hashtable use
        FCData fcdat = (FCData)ht.get(client_id);
        if (fcdat != null) {
            boolean release = fcdat.updateSub(1);
            if (release) {
                if (DEBUG) debug("cc= " + cc + fcdat.getDebugInfo() + " FC: Releasing Pubs");
                cc.releaseInitRestoreBlockedPublishers();
            }
            if (DEBUG1 && (fcdat.m_subTotCt % 5000) == 0)
                debug("cc= " + cc + fcdat.getDebugInfo());
        }
        else {
            // first delivery for this client: start tracking it
            fcdat = new FCData();
            fcdat.updateSub(1);
            ht.put(client_id, fcdat);
        }
    }

    protected void removeCC(IClientContext cc) {
        FCData fcdat = (FCData)ht.remove(new Long(cc.getId()));
        // Released unconditionally so no publisher stays blocked after its client goes away, even
        // when it was never tracked.
        cc.releaseInitRestoreBlockedPublishers();   // just in case there are deadlocked pubs
        if (DEBUG1) {
            if (fcdat != null)
                debug("cc= " + cc + fcdat.getDebugInfo() + " FC: RemovingCC; Releasing Pubs");
            else
                debug("cc= " + cc + " FC: RemovingCC; Releasing Pubs");
        }
    }

    // Inner Class used by Init Restore Flow Control only
    private class FCData {
        long    m_pubCt;            // temporary cycle value  ;  accumulates between [re]set points
        long    m_pubTotCt;         // running count of *new* messages published during restore.
        double  m_pubGoal;          // when m_pubCt exceeds this, throttle publishers
        long    m_subCt;            // temporary cycle value; accumulates between [re]set points
        long    m_subTotCt;         // running count of messages sent to subscribers
        double  m_subGoal;          // when m_subCt reaches this, release any *temporarily* throttled publishers
        boolean m_throttling = false;
        double  subIncrement;
        long    m_numThrottle;
        long    m_numRelease;


        FCData() {
            reset();
        }

        private void reset() {
            m_throttling = false;
            // Delivery totals are cleared only while nothing new has been published, so they stay
            // meaningful once publishing begins.
            if (m_pubTotCt == 0)        // then no new msgs received, and no prior msgs sent
                m_subTotCt = 0;

            m_subGoal = Config.RESTORE_MSGS_FC_COUNT;   // const value for now
            m_subCt = 0;

            // Publishers are throttled after 80% of a cycle. Example: count 1000 throttles when
            // more than 800 new messages have been published in the cycle.
            m_pubGoal = .8 * Config.RESTORE_MSGS_FC_COUNT;  // const value
            m_pubCt = 0;

            subIncrement = 1.25;   // const value for now --  how much more sends to allow, subsequent to start throttle
        }

        boolean updatePub(int ct) {     // called for each published msg during restore
            m_pubCt += ct;
            m_pubTotCt += ct;
            if (m_pubCt > m_pubGoal) {
                // Each publish while throttling raises the delivery goal by 1.25 per message, so
                // publishers stay blocked until deliveries catch up past the new messages.
                m_subGoal += (ct * subIncrement);       // dynamically increase by increment * ct
                // Counts transitions into throttling, not every throttled publish.
                if (! m_throttling)
                    m_numThrottle++;
                m_throttling = true;
            }
            return m_throttling;
        }

        boolean updateSub(int ct) { // called when msg delivered to subscriber during restore
            boolean needRelease = false;
            // Counts one per call whatever ct is; callers always pass 1.
            m_subCt++;
            m_subTotCt++;
            if (m_subCt >= m_subGoal) {
                if (m_throttling) {
                    m_throttling = false;
                    needRelease = true;
                    m_numRelease++;
                }
                // Reaching the goal starts a new cycle whether or not publishers were throttled.
                reset();    // after we get to the goal, reset the counts
            }
            return needRelease;
        }

        String getDebugInfo() {
            StringBuffer buf = new StringBuffer();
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

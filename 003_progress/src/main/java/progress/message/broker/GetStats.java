/*
 * Keeps the broker's static catalogue of statistics metrics and answers stats requests from it.
 * Each metric id packs a facility number above bit 8 and a per-facility index in the low byte, so
 * 1025 is (4 << 8) | 1. Three static tables map ids to captions, ids to types, and short names to
 * ids. addMetric registers further ids at run time under a lock on the caption table, while the
 * static block seeds the built-in captions and names once, when the class loads. handleMessage can
 * write the caption table into a reply, then lets the stats manager complete the message it sends
 * back.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.client.EGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public class GetStats
implements IMessageHandler {
    /**
     * System ids use facility 1 with indexes 1 to 8: 257 is (1 << 8) | 1 and 264 is (1 << 8) | 8.
     */
    public static final int METRIC_CURRENT_MEMORY = 257;

    public static final int METRIC_PHYSICAL_CONNECTIONS = 258;

    public static final int METRIC_CONN_CLIENTS = 259;

    public static final int METRIC_MSGSRECD = 260;

    public static final int METRIC_AVG_MSGSRECD = 261;

    public static final int METRIC_AVG_BYTESRECD = 262;

    public static final int METRIC_MSGSDELIV = 263;

    public static final int METRIC_AVG_MSGSDELIV = 264;

    /**
     * Matches the eight system ids 257 through 264 declared above.
     */
    public static final int NUM_SYSTEM_METRICS = 8;

    /**
     * Pub/sub ids use facility 4: 1025 is (4 << 8) | 1, up to index 5.
     */
    public static final int METRIC_PUBSUB_PUB_MSGS = 1025;

    public static final int METRIC_PUBSUB_PUB_MSGPERSEC = 1026;

    public static final int METRIC_PUBSUB_DELIV_MSGS = 1027;

    public static final int METRIC_PUBSUB_DELIV_MSGPERSEC = 1028;

    public static final int METRIC_PUBSUB_MSGRESTORED = 1029;

    public static final int NUM_PUBSUB_METRICS = 5;

    /**
     * Point-to-point ids use facility 5: 1281 is (5 << 8) | 1, up to index 6.
     */
    public static final int METRIC_PTP_PUB_MSGS = 1281;

    public static final int METRIC_PTP_PUB_MSGPERSEC = 1282;

    public static final int METRIC_PTP_DELIV_MSGS = 1283;

    public static final int METRIC_PTP_DELIV_MSGPERSEC = 1284;

    public static final int METRIC_PTP_FRWRD_MSGS = 1285;

    public static final int METRIC_PTP_FRWRD_MSGPERSEC = 1286;

    public static final int NUM_PTP_METRICS = 6;

    /**
     * Transaction ids use facility 6: 1537 is (6 << 8) | 1.
     */
    public static final int METRIC_COMMIT_TXNS = 1537;

    public static final int METRIC_ABORT_TXNS = 1538;

    public static final int NUM_TRANSACTION_METRICS = 2;

    /**
     * Log ids use facility 2: 513 is (2 << 8) | 1.
     */
    public static final int METRIC_LOG_FILE_SIZE = 513;

    public static final int METRIC_SYNC_POINTS = 514;

    public static final int NUM_LOG_METRICS = 2;

    public static final int NUM_DATABASE_METRICS = 0;

    public static final int NUM_FLOW_CONTROL_METRICS = 0;

    /**
     * With facility 0 the shifted part is zero, so these ids equal their indexes 1 and 2.
     */
    public static final int METRIC_PEAK_SAVED_MSGS = 1;

    public static final int METRIC_CURR_SAVED_MSGS = 2;

    public static final int NUM_MISC_METRICS = 2;

    /**
     * Id to caption map. Its size and entries form the caption list in replies, and it is the
     * monitor addMetric locks so that id allocation and insertion happen together.
     */
    public static final Hashtable metricCaptions = new Hashtable();

    /**
     * Id to type map. The static block puts nothing here, so built-in ids carry no type unless
     * addType or addMetric supplies one.
     */
    public static final Hashtable metricTypes = new Hashtable();

    /**
     * Short name to id map read by getMetricId. It holds only the names the static block puts in,
     * and addMetric adds none.
     */
    public static final Hashtable metricKeys = new Hashtable();

    private StatsManager m_statsMgr;

    GetStats(StatsManager statsMgr) {
        m_statsMgr = statsMgr;
    }

    /**
     * Asks StatsMetrics for the next index in the facility, rejects it if it would not fit in the
     * low byte, and combines it with the facility. For facility 4 and index 6 the id is (4 << 8) |
     * 6 = 1030. Caption and type are stored before the lock is released, so another addMetric
     * cannot interleave with them.
     */
    public static int addMetric(String description, int facility, int type) {
        int newId;
        synchronized (metricCaptions) {
            newId = StatsMetrics.getNewMetricIdForFacility(facility);
            // An index of 256 or more would spill into the facility bits and collide with another
            // facility's ids.
            if (newId > 255) {
                throw new EAssertFailure("Can't register metric - limit reached for facility " + StatsMetrics.facilityDisplayNames.get(facility));
            }
            newId |= facility << 8;
            metricCaptions.put(new Integer(newId), description);
            metricTypes.put(new Integer(newId), new Integer(type));
        }
        return newId;
    }

    /**
     * Sets or overwrites the type for any id, registered or not, without taking the caption lock.
     */
    public static void addType(int metricId, int metricType) {
        metricTypes.put(new Integer(metricId), new Integer(metricType));
    }

    /**
     * The request's first boolean asks for the caption list. When it is true, the reply starts
     * with the caption count followed by one id and caption pair per entry; otherwise the reply is
     * left empty for the stats manager.
     */
    public void handleMessage(Session s, Envelope env) {
        try {
            Message req = env.getMessage();
            Message reply = new Message();
            if (req.readBoolean()) {
                // Each id is paired with its caption only because both enumerations walk the same
                // table in the same order and are advanced in step.
                Enumeration keys = metricCaptions.keys();
                Enumeration elements = metricCaptions.elements();
                reply.writeInt(metricCaptions.size());
                while (keys.hasMoreElements()) {
                    reply.writeInt(((Integer)keys.nextElement()).intValue());
                    reply.writeUTF((String)elements.nextElement());
                }
            }
            // The stats manager appends its data to the prepared reply and returns the message
            // that is actually sent.
            Message rep = this.m_statsMgr.getStats(reply);
            s.reply(rep, env);
        }
        catch (EGeneralException e) {
            // Send failures are logged only outside shutdown, while read and write errors below
            // are always logged; in either case the requester gets no reply.
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
        catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    /**
     * Returns -1 for a name with no entry, so callers must check the result before using it as an
     * id.
     */
    static int getMetricId(String s) {
        Integer mid = (Integer)metricKeys.get(s);
        if (mid != null) {
            return mid;
        }
        return -1;
    }

    static Hashtable getMetricKeys() {
        return metricKeys;
    }

    static {
        // Caption text comes from the localized string accessor. Each of the 25 built-in ids gets
        // its caption here at class load, before any request can list them.
        metricCaptions.put(new Integer(METRIC_LOG_FILE_SIZE), prAccessor.getString("STR301"));
        metricCaptions.put(new Integer(METRIC_SYNC_POINTS), prAccessor.getString("STR302"));
        metricCaptions.put(new Integer(METRIC_CURR_SAVED_MSGS), prAccessor.getString("STR303"));
        metricCaptions.put(new Integer(METRIC_PEAK_SAVED_MSGS), prAccessor.getString("STR304"));
        metricCaptions.put(new Integer(METRIC_COMMIT_TXNS), prAccessor.getString("STR305"));
        metricCaptions.put(new Integer(METRIC_ABORT_TXNS), prAccessor.getString("STR306"));
        metricCaptions.put(new Integer(METRIC_CONN_CLIENTS), prAccessor.getString("STR307"));
        metricCaptions.put(new Integer(METRIC_PUBSUB_PUB_MSGS), prAccessor.getString("STR309"));
        metricCaptions.put(new Integer(METRIC_PUBSUB_PUB_MSGPERSEC), prAccessor.getString("STR310"));
        metricCaptions.put(new Integer(METRIC_PTP_PUB_MSGS), prAccessor.getString("STR311"));
        metricCaptions.put(new Integer(METRIC_PTP_FRWRD_MSGS), prAccessor.getString("STR351"));
        metricCaptions.put(new Integer(METRIC_PTP_PUB_MSGPERSEC), prAccessor.getString("STR312"));
        metricCaptions.put(new Integer(METRIC_PTP_FRWRD_MSGPERSEC), prAccessor.getString("STR352"));
        metricCaptions.put(new Integer(METRIC_PUBSUB_MSGRESTORED), prAccessor.getString("STR313"));
        metricCaptions.put(new Integer(METRIC_CURRENT_MEMORY), prAccessor.getString("STR315"));
        metricCaptions.put(new Integer(METRIC_PHYSICAL_CONNECTIONS), prAccessor.getString("STR316"));
        metricCaptions.put(new Integer(METRIC_MSGSRECD), prAccessor.getString("STR317"));
        metricCaptions.put(new Integer(METRIC_MSGSDELIV), prAccessor.getString("STR318"));
        metricCaptions.put(new Integer(METRIC_AVG_MSGSRECD), prAccessor.getString("STR319"));
        metricCaptions.put(new Integer(METRIC_AVG_MSGSDELIV), prAccessor.getString("STR320"));
        metricCaptions.put(new Integer(METRIC_AVG_BYTESRECD), prAccessor.getString("STR321"));
        metricCaptions.put(new Integer(METRIC_PUBSUB_DELIV_MSGS), prAccessor.getString("STR322"));
        metricCaptions.put(new Integer(METRIC_PUBSUB_DELIV_MSGPERSEC), prAccessor.getString("STR323"));
        metricCaptions.put(new Integer(METRIC_PTP_DELIV_MSGS), prAccessor.getString("STR324"));
        metricCaptions.put(new Integer(METRIC_PTP_DELIV_MSGPERSEC), prAccessor.getString("STR325"));
        // Only these 11 ids can be looked up by name through getMetricId.
        metricKeys.put("CONN_CLIENTS", new Integer(METRIC_CONN_CLIENTS));
        metricKeys.put("PUBSUB_PUB_MSGPERSEC", new Integer(METRIC_PUBSUB_PUB_MSGPERSEC));
        metricKeys.put("PTP_PUB_MSGPERSEC", new Integer(METRIC_PTP_PUB_MSGPERSEC));
        metricKeys.put("PTP_FRWRD_MSGPERSEC", new Integer(METRIC_PTP_FRWRD_MSGPERSEC));
        metricKeys.put("CURRENT_MEMORY", new Integer(METRIC_CURRENT_MEMORY));
        metricKeys.put("PHYSICAL_CONNECTIONS", new Integer(METRIC_PHYSICAL_CONNECTIONS));
        metricKeys.put("AVG_MSGSRECD", new Integer(METRIC_AVG_MSGSRECD));
        metricKeys.put("AVG_MSGSDELIV", new Integer(METRIC_AVG_MSGSDELIV));
        metricKeys.put("AVG_BYTESRECD", new Integer(METRIC_AVG_BYTESRECD));
        metricKeys.put("PUBSUB_DELIV_MSGPERSEC", new Integer(METRIC_PUBSUB_DELIV_MSGPERSEC));
        metricKeys.put("PTP_DELIV_MSGPERSEC", new Integer(METRIC_PTP_DELIV_MSGPERSEC));
    }
}

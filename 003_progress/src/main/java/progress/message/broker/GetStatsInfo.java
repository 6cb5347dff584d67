/*
 * Replies to a stats-info request with the broker's metric catalogue, but only when the request
 * names this broker. The reply carries the broker name, then the facility display names, then
 * every caption with its id and type, then every short-name key with its id. Each list is prefixed
 * by its count so the reader knows how many entries follow.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Inherits the static metric tables of GetStats, which getStatsInfo reads directly.
 */
public class GetStatsInfo
extends GetStats
implements IMessageHandler {
    GetStatsInfo(StatsManager statsMgr) {
        super(statsMgr);
    }

    public void handleMessage(Session s, Envelope env) {
        try {
            Message req = env.getMessage();
            Message reply = new Message();
            String broker = req.readUTF();
            System.out.println("GetStatsInfo: broker = " + broker);
            // A request for another broker is dropped without any reply.
            if (broker.equals(Config.BROKER_NAME)) {
                reply.writeUTF(Config.BROKER_NAME);
                Message rep = GetStatsInfo.getStatsInfo(reply);
                s.reply(rep, env);
            }
        }
        catch (EGeneralException e) {
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
        catch (IOException e) {
            if (!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
    }

    /**
     * Appends the catalogue to msg and returns the same message. On a write error it logs and
     * returns msg holding whatever was written up to that point.
     */
    public static Message getStatsInfo(Message msg) {
        try {
            Iterator<?> iFacility = StatsMetrics.facilityDisplayNames.iterator();
            msg.writeInt(StatsMetrics.facilityDisplayNames.size());
            while (iFacility.hasNext()) {
                msg.writeUTF((String)iFacility.next());
            }
            int capSize = GetStats.metricCaptions.size();
            msg.writeInt(capSize);
            Enumeration capKeys = GetStats.metricCaptions.keys();
            while (capKeys.hasMoreElements()) {
                Object curCapKey = capKeys.nextElement();
                // The id is written before its type and caption, so the reader takes an int, an
                // int and a string for each entry.
                msg.writeInt((Integer)curCapKey);
                Object metricType = GetStats.metricTypes.get(curCapKey);
                // Ids without a registered type are sent with type 0, which covers the built-in
                // ids unless addType set one.
                if (metricType != null) {
                    msg.writeInt((Integer)metricType);
                } else {
                    msg.writeInt(0);
                }
                msg.writeUTF((String)GetStats.metricCaptions.get(curCapKey));
            }
            int keySize = GetStats.metricKeys.size();
            msg.writeInt(keySize);
            Enumeration keyKeys = GetStats.metricKeys.keys();
            while (keyKeys.hasMoreElements()) {
                Object curKeyKey = keyKeys.nextElement();
                msg.writeInt((Integer)GetStats.metricKeys.get(curKeyKey));
                msg.writeUTF((String)curKeyKey);
            }
        }
        catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        return msg;
    }
}

package progress.message.msg;

import java.util.Collection;

/**
 * An mgram that carries a list of acknowledgments, of queue (PTP) and topic (pub/sub) messages.
 */
public interface IAckListHandle
{
    void addAck(long tracking, int channel);
    /**
     * The short forms give only the tracking number and the channel. The long forms also give the
     * client id, the guaranteed flag, the ack tracking number, the txn flag and a tid.
     */
    void addAck(long msgTracking, long clientID, boolean guaranteed, long ackTracking, boolean txn, int tid, int channel);
    void addQAck(long msgTracking, int channel);
    void addQAck(long msgTracking, long clientID, boolean guar, long ackTracking, boolean txn, int tid, int channel);
    /**
     * A split-delivery ack also carries a short subject tracking number.
     */
    void addSplitDeliveryAck(long tracking, int channel, short subjectTracking);
    void addSplitDeliveryAck(long msgTracking, long clientID, boolean guaranteed, long ackTracking, boolean txn, int tid, int channel, short subjectTracking);
    /**
     * The acks are read back as two collections: PTP for queue messages, pub/sub for topic
     * messages.
     */
    Collection getPtpList();
    Collection getPubSubList();
    String summaryString();
}

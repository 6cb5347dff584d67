package progress.message.msg.v26;

import progress.message.msg.IMgram;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.ISubject;

/**
 * The builders of the mgrams only a broker makes, and the payloads only a broker reads. The
 * broker's creator (progress.message.msg.v26.broker.MgramCreator) is loaded by name when the
 * code runs in a broker; MgramCreator delegates these to it.
 */
public interface IBrokerMgramCreator
{
    IMgram buildGRConvertMgram(long code, long clientid, int channel, long token);

    IMgram buildDisconnectReply(int channel, boolean reject);

    IMgram buildTxnEOFMarker();

    IMgram buildTxnSavePointMarker();

    IMgram buildResumeMgram(int channel, byte[] utfDestination, int utfLength, boolean routing);

    IMgram buildBlockMgram(int channel, byte[] utfDestination, int utfLength, boolean routing);

    /**
     * Builds a PTP flow control mgram (type 37); subType, isPubSub, routing and subject fill the
     * fields of a PTPFlowControlPayload.
     */
    IMgram buildPTPFlowControlMgram(int channel, String routing, ISubject subject,
                                    boolean isPubSub, byte subType);

    /**
     * A nack payload carries the tracking number in 6 bytes (see NackPayload.NACK_PAYLOAD_LENGTH).
     */
    IMgram buildNack(long tracking, int channel);

    IMgram buildRouteRequest(int channel, int requestType, long requestTime, int infoCount,
                             byte[] routeInfo);

    IMgram buildIBConvertMgram(long token, int channel);

    IMgram buildStateEventMgram(IStateEvent event, boolean tteTTLConvert);

    /** an mgram that carries a store operation, for the replication of the store */
    IMgram buildDatabaseMgram(ISaverOp op);

    /** an mgram that carries another mgram to the standby broker */
    IMgram buildReplicatedMgram(IMgram replicatedMgram, boolean tteTTLConvert);

    /**
     * @return the payload object for an incoming mgram of a broker-only type, or null if the
     *         type is not one of them
     */
    Payload getPayloadObject(byte type, Mgram m);
}

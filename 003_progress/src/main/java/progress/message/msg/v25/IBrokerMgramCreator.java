package progress.message.msg.v25;

import progress.message.msg.IMgram;
import progress.message.zclient.IStateEvent;

/**
 * The builders of the mgrams only a broker makes, and the payloads only a broker reads. The
 * broker's creator (progress.message.msg.v25.broker.MgramCreator) is loaded by name when the
 * code runs in a broker; MgramCreator delegates these to it.
 */
public interface IBrokerMgramCreator
{
    IMgram buildGRConvertMgram(long code, long clientid, int channel, long token);

    IMgram buildTxnEOFMarker();

    /**
     * Block and resume take the destination as encoded bytes together with their length.
     */
    IMgram buildResumeMgram(int channel, byte[] utfDestination, int utfLength, boolean routing);

    IMgram buildBlockMgram(int channel, byte[] utfDestination, int utfLength, boolean routing);

    IMgram buildNack(long tracking, int channel);

    IMgram buildRouteRequest(int channel, int requestType, long requestTime, int infoCount,
                             byte[] routeInfo);

    IMgram buildStateEventMgram(IStateEvent event, boolean tteTTLConvert);

    IMgram buildIBConvertMgram(long token, int channel);

    IMgram buildDisconnectReply(int channel, boolean reject);

    /**
     * @return the payload object for an incoming mgram of a broker-only type, or null if the
     *         type is not one of them
     */
    Payload getPayloadObject(int type, Mgram m);
}

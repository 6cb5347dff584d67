package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.LongHashTable;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubjectFilter;

/**
 * What only the broker keeps with an mgram: where it came from, its saving and logging
 * state, its transaction publish, its subject filters and tracking, and the security
 * operations the broker does on it.
 */
public interface IBrokerHandle
{
    /**
     * Two forms: one takes the IMessageProtection to use, the other takes only the request mgram.
     */
    void acknowledgeAndForward(IMessageProtection mp, IMgram ackForwardRequest);
    void acknowledgeAndForward(IMgram ackForwardRequest);
    /**
     * The header-saved state is kept per cid. Add marks one or several cids, clear unmarks one,
     * and isMsgHeaderSaved asks about one.
     */
    void addMsgHeaderSaved(long cid);
    void addMsgHeadersSaved(long [] cids);
    /**
     * Subject filters are keyed by a long id. The whole table is read and replaced through
     * getSubjectFilters and setSubjectFilters.
     */
    void addSubjectFilter(long id, ISubjectFilter filter);
    void assignSubjectTrackingNumbers(long trk);
    void clearMsgHeader(long cid);
    void clearTransactionPublish();
    /**
     * Each message-key operation takes the IMessageProtection to use as a parameter and declares
     * ESecurityGeneralException.
     */
    void decryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
    void encryptMessageKey(byte[] buffer, IMessageProtection mp) throws ESecurityGeneralException;
    void encryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
    long getBatchId();
    long getDbTracking();
    long getGroupSubscriptionCC();
    String getLocalQueueName();
    Object getLogEvent();
    LongHashTable getProxyRecipsTable();
    long getPtpEnqueueTime();
    long getRedirectAckTarget();
    long getSenderID();
    long getSequenceNumber();
    ISubjectFilter getSubjectFilter(long id);
    LongHashTable getSubjectFilters();
    int getTrackedSize();
    int getTxnPublishTid();
    int getTxnPublishTidSeqNo();
    boolean isAckNoReply();
    boolean isBatchedPublish();
    boolean isDBSaveRequested();
    /**
     * isDbTrackingSet and isTrackedSizeSet tell whether getDbTracking and getTrackedSize hold set
     * values.
     */
    boolean isDbTrackingSet();
    boolean isFromDB();
    boolean isFromLog();
    boolean isFromRemoteBroker();
    boolean isGuarFormatIncorrect();
    boolean isMsgHeaderSaved(long cid);
    boolean isTrackedSizeSet();
    boolean isTransactionalPublish();
    boolean isTxnEOFMarker();
    boolean isTxnPublishFromLog();
    boolean isTxnSavePointMarker();
    /**
     * bufferLength and keyLength give how many bytes of buffer and key are used.
     */
    byte[] macByteArray(byte[] buffer, int bufferLength, byte[] key, int keyLength, IMessageProtection mp) throws ESecurityGeneralException;
    void macHeaderWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
    void macMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
    void placeMessageKey(IMessageProtection mp, byte[] tempBuffer);
    void serialize(OutputStream os, boolean tteTTLConvert) throws IOException;
    void setAckNoReply(boolean value);
    void setBatchId(long value);
    void setBatchedPublish(boolean value);
    void setDBSaveRequested(boolean value);
    void setDBSaved(boolean value);
    void setDbTracking(long dbTracking);
    void setFromDB(boolean value);
    void setFromRemoteBroker(boolean fromRemoteBroker);
    void setGroupSubscriptionCC(long id);
    void setGuarFormatIncorrect(boolean guarFormatIncorrect);
    void setLocalQueueName(String name);
    void setLogEvent(Object event);
    void setProxyRecipsTable(LongHashTable table);
    void setPtpEnqueueTime(long tm);
    void setRedirectAckTarget(long clientId);
    void setSenderID(long id);
    void setSequenceNumber(long sequence_number);
    void setSubjectFilters(LongHashTable table);
    void setTargeted(boolean val);
    /**
     * The tid and its sequence number are set together and read back separately;
     * clearTransactionPublish removes them.
     */
    void setTxnPublish(int tid , int txnseq);
    void setTxnPublishFromLog(boolean value);
    /**
     * setDBSaved sets the flag that wasDBSaved reports; isDBSaveRequested is a separate flag.
     */
    boolean wasDBSaved();
}

package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IAckListHandle;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IConnectionSyncHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IReplicatedMgramHandle;
import progress.message.msg.IRoutingHandle;
import progress.message.msg.ISaverOpHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.IWindowAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.prAccessor;

/**
 * Root of the v26 payload classes: the part of an mgram after the dynamic header. A payload
 * reads and writes itself; the mgram reaches its fields through the methods below. Each kind of
 * payload overrides what it holds (and returns itself from the getter of the handle it
 * implements); the rest fails with an assertion, except the queries that have a plain answer for
 * a payload without that field (no subject, no routing, not replicated, ...).
 */
public abstract class Payload implements Cloneable, IMgramConverterHandle.IPayload
{
   // back pointer allows us to get from payload to MGram
   protected Mgram m_mgram = null;

   /**
    * The back pointer may be supplied here or later through clone(mgram); subclasses read the
    * mgram type from it while parsing.
    */
   public Payload(Mgram mgram)
   {
      // May be null here; clone(mgram) sets it later.
      m_mgram = mgram;
   }

   /**
    * Copy constructor: subclasses copy their own fields, the new payload belongs to mgram.
    */
   protected Payload(Payload payload, Mgram mgram)
   {
      // The back pointer is not taken from the source payload: the copy belongs to mgram alone.
      m_mgram = mgram;
   }

   /**
    * Default clone for payloads that hold no shared buffers: a field copy rebound to the mgram.
    */
   public Object clone(Mgram mgram)
      throws CloneNotSupportedException
   {
      // Object.clone copies fields only, so arrays and lists are shared with the source;
      // subclasses holding buffers must copy them, as NackPayload does.
      Payload mp = (Payload) super.clone();
      mp.m_mgram = mgram;
      return mp;
   }

   public Object shallowClone(Mgram mgram)
      throws CloneNotSupportedException
   {
      // By default a shallow clone is the same field copy as clone.
      return clone(mgram);
   }

   /**
    * Copy-on-write clone; a payload without copy-on-write support gives a full copy, which is a
    * valid (if larger) answer.
    */
   public Object protectedClone(Mgram mgram)
      throws CloneNotSupportedException
   {
      return clone(mgram);
   }

   /**
    * Marks the payload as shared; a payload without copy-on-write support has nothing to mark.
    */
   public void protect()
   {
   }

   /**
    * True when the fields changed since the serialized form was built; payloads that write their
    * fields directly return false.
    */
   abstract protected boolean isDirty();

   /**
    * Initialize the payload
    */
   protected void initPayloadFromStream(InputStream inStream)
      throws IOException, EMgramFormatError
   {
      // A null counter means the caller does not need the number of bytes read.
      initPayloadFromStream(inStream, null);
   }

   /**
    * Reaching this means a payload kind has no parser of its own.
    */
   protected void initPayloadFromStream(InputStream inStream, StreamUtilCounter sizeCounter)
      throws IOException, EMgramFormatError
   {
      // Each concrete payload must override this to parse its own fields.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * Reads the part of the payload that travels ahead of the secured part, in the clear. The
    * payload kinds of this version keep everything in the secured part, so nothing is read.
    */
   void readPreSecureData(InputStream is)
      throws IOException
   {
   }

   /**
    * Writes the part of the payload that travels ahead of the secured part; see
    * readPreSecureData.
    */
   void writePreSecureData(OutputStream os)
      throws IOException
   {
   }

   /*
    * Handles: each getter fails unless the subclass is that kind of payload.
    */

   IQueueFlowControlHandle getQueueFlowControlHandle()
   {
      // Each subclass overrides the getter of its own handle to return itself, so asking a payload
      // for a handle of another kind fails here.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IFlowControlHandle getFlowControlHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IPTPFlowControlHandle getPTPFlowControlHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IAckHandle getAckHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IWindowAckHandle getWindowAckHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IAckListHandle getAckListHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IIDRHandle getIDRHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IConnectionSyncHandle getConnectionSyncHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   ITXNRequestHandle getTXNRequestHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IExtendedTXNRequestHandle getExtendedTXNRequestHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IErrorHandle getErrorHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IOperationHandle getOperationHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IRoutingHandle getRoutingHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   IBatchHandle getBatchHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /*
    * The broker-only payload kinds live in progress.message.msg.v26.broker, so their handle
    * getters are protected.
    */

   protected IStateEventHandle getStateEventHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   protected IReplicatedMgramHandle getReplicatedMgramHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   protected ISaverOpHandle getSaverOpHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /*
    * Fields of data payloads.
    */

   /**
    * Only a batch keeps the type of its mgrams in the payload.
    */
   void setType(byte type)
   {
      // Fails on every other payload kind.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * Unlike the other setters, this is silently ignored, so setting an ID on a payload with no ID
    * field does not fail.
    */
   void setID(byte[] value)
   {
   }

   byte[] getID()
   {
      // Reading an ID fails even though setID is ignored, so callers must know the payload has an
      // ID field.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void clearID()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void setTxn(int txnId)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void removeTxn()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   int getTxnId()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   byte[] getRawPreBody()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   public void setGuarenteed(long trackingNum)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   public long getGuarenteedTrackingNum()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void setRequest(int tracking, String replySubject)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   ISubject getReplySubject()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   int getReplyFormat()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void setReplyFormat(int format)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   int getReplyPriority()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void setReplyPriority(int priority)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * @return false: only payloads with a subject carry reply tracking
    */
   boolean canHaveReplyTracking()
   {
      return false;
   }

   /**
    * @return the subject kept in the payload; null for payloads without one
    */
   ISubject getSubject()
   {
      return null;
   }

   /**
    * Keeps the subject in the payload. Clearing it (null) is accepted by every payload, since the
    * mgram clears it here whenever it keeps the subject in the dynamic header.
    * @param SFChanged true if the subject format of the mgram changed
    */
   void setSubject(ISubject subject, boolean SFChanged)
   {
      if (subject != null)
         throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   boolean hasBody()
   {
      // Fails rather than answering false, so it may be asked only of payloads that have a body.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void setBody(byte[] body, int length)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   int getPreBodyLength()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * @return the body length (pre body length not included)
    */
   int getBodyLength()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   byte[] getRawBodyBuffer()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   byte[] getRawSidebandBuffer()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   byte[] getPadBuffer()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * @return the first bit field of a data payload (routing, GSA, replication, undelivered flags)
    */
   int getBitField1()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   boolean isEncrypted()
   {
      // A payload without a body is never encrypted, so any payload may be asked.
      return false;
   }

   boolean hasSidebandData()
   {
      // Lets callers test any payload before getSidebandData, which fails unless overridden.
      return false;
   }

   ISidebandData getSidebandData()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   ISidebandData getSidebandDataReadOnly()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void setSidebandData(ISidebandData sideband)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   void createSidebandDataIfNeeded()
   {
      // Fails rather than doing nothing, even though hasSidebandData answers false here.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * @return false: only data payloads carry routing
    */
   boolean supportsRouting()
   {
      return false;
   }

   /**
    * Answered by the payload only for batches (type 27).
    */
   boolean isPubSub()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   boolean isPTP()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * @return false: only data payloads are replicated as non-persistent messages
    */
   boolean isNonPersistentReplicated()
   {
      return false;
   }

   void setNonPersistentReplicated(boolean value)
   {
      // Setting fails even though the getter answers false for every payload.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * @return false: only data payloads can have an undelivered destination
    */
   boolean hasUndeliveredDestination()
   {
      return false;
   }

   void setUndeliveredDestination(boolean value)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * @return true if the mgram is carried inside this payload; false for payloads that carry none
    */
   boolean contains(Mgram m)
   {
      return false;
   }

   /**
    * used to sign the mgram
    */
   CryptoInfoLinkedList createMacInfoLinkedList()
      throws ESecurityGeneralException
   {
      // Only payloads with a body to protect override the crypto methods.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * encrypts the message's body with the message key and returns an IV
    */
   byte[] encryptMessageWithMessageKey(IMessageProtection messageProtection)
      throws ESecurityGeneralException
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * decrypts the message's body using the IV
    */
   void decryptMessageWithMessageKey(IMessageProtection messageProtection)
      throws ESecurityGeneralException
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * input stream handle on the payload
    */
   public ObjectInput getPayloadInputStreamHandle()
   {
      // The stream handles are given only by payloads that keep their fields in a body; IDRPayload
      // reads and writes through them.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /**
    * output stream handle on the payload
    */
   public ObjectOutput getPayloadOutputStreamHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }

   /*
    * Serialization.
    */

   /**
    * Writes pending field changes into the payload's buffers.
    */
   void sync()
   {
      // Subclasses override syncPayload, not sync; IDRPayload writes its own fields first and then
      // calls super.syncPayload().
      syncPayload();
   }

   /**
    * Subclasses that cache their serialized form rebuild it here; a payload that writes its
    * fields directly has nothing to do.
    */
   protected void syncPayload()
   {
   }

   /**
    * Drops what the payload can rebuild; by default there is nothing to drop.
    */
   protected void saveMemory()
   {
   }

   /**
    * The returned array must hold the same bytes that writeToStream writes.
    */
   protected abstract byte[] toByteArray();

   /**
    * Implementations must write exactly length() bytes, so that the message length written ahead
    * of the payload stays correct.
    */
   public abstract void writeToStream(OutputStream outStream)
      throws IOException;

   /**
    * length of payload on the wire.
    */
   public abstract int length();

   /**
    * length of payload in memory.
    */
   protected abstract int memoryLength();

   /**
    * writes the payload to the trace log
    */
   protected abstract void dump();
}

/*
 * Defines the base of every mgram payload: each payload holds a back reference to its owning Mgram
 * and declares how it reads itself from a stream, writes itself out, reports its length, dumps to
 * the trace log and exports its state as a property map. Most accessors here throw EAssertFailure
 * with the INVALID_OPERATION message, so a subclass supports an operation only by overriding it,
 * and calling one it lacks fails at run time, not compile time. A few queries return false instead
 * (subject, encryption, sideband), and setID does nothing, so callers can probe any payload
 * without a failure. Callers reach type-specific views through the handle getters; the queue flow
 * control payload, for example, returns itself.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.HashMap;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IAckHandle;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.prAccessor;

/**
 * Payload knows how to read and write to the stream starting from the destination
 * subject.
 * 
 */
public abstract class Payload implements Cloneable, IMgramConverterHandle.IPayload
{
   // back pointer allows us to get from payload to MGram
   protected Mgram m_mgram = null;
   /**
    * Ok, since Payload is the root of all payload classes we'll provide a
    * default implementation for non-data mgrams
    */
   public Object clone(final Mgram mgram)
      throws CloneNotSupportedException
   {
      // Payload implements Cloneable, so super.clone() is Object.clone: a field-by-field shallow
      // copy. Arrays and objects held in subclass fields stay shared with the source unless an
      // override copies them.
      final Payload mp = (Payload) super.clone();
      // The copy is attached to the new owner; without this it would still point at the source
      // payload's mgram.
      mp.m_mgram = mgram;
      return mp;
   }
   public Object shallowClone(final Mgram mgram)
      throws CloneNotSupportedException
   {
      // Dynamic dispatch applies here, so a subclass that overrides clone(Mgram) also changes
      // shallowClone unless it overrides this method too.
      return clone(mgram);
   }
   
   /**
    * Reports whether the payload state changed since it was built; each subclass decides what sets
    * it.
    */
   abstract protected boolean isDirty();
   
   /**
    * @return the proper clone for this payload
    */
   public Object protectedClone(final Mgram mgram)
      throws CloneNotSupportedException
   {
      // There is no default protected copy; a subclass must override this before it can be
      // protected-cloned.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   public void protect()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * The owning mgram is stored for later lookups; subclasses read it, for example to get the
    * mgram type while parsing.
    */
   public Payload(final Mgram mgram)
   {
      m_mgram = mgram;
   }
   
   
   
   /**
    * Initialize the payload
    */
   protected void initPayloadFromStream(final InputStream inStream)
      throws IOException, EMgramFormatError
   {
      // The one-argument form passes a null counter to the two-argument form, so a subclass
      // overrides only the two-argument version and both entry points use it.
      initPayloadFromStream(inStream, null);
   }
   
   protected void initPayloadFromStream(final InputStream inStream,
                                        final StreamUtilCounter sizeCounter)
      throws IOException, EMgramFormatError
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * create your associated handle
    */
   IQueueFlowControlHandle getQueueFlowControlHandle()
   {
      // Each handle getter fails by default; a payload that supports a handle overrides the
      // matching getter, typically returning itself.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   IFlowControlHandle getFlowControlHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   IAckHandle getAckHandle()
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
   
   public IBrokerHandle getBrokerHandle()
   {
      // This getter is public, unlike most of its neighbours, which are package-private and
      // callable only within this package.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   IErrorHandle getErrorHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   protected IStateEventHandle getStateEventHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   IOperationHandle getOperationHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * payload is a proxy that contains data. Datagrams do have ID
    */
   boolean hasID()
   {
      // Only a payload that overrides hasID can report one; the base class has no answer either
      // way.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * Unlike the surrounding setters this does not throw, so setting an ID on a payload without one
    * is silently ignored.
    */
   void setID(final byte[] value)
   {
      // this is intentionally a no-op
   }
   
   byte[] getID()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * Transaction and address setters below all fail unless a subclass that carries that data
    * overrides them.
    */
   void setTxn(final int txnId)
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
   
   void clearID()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   void clearAddresses()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   byte[] getRawPreBody()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * The spelling of setGuarenteed and getGuarenteedTrackingNum must match callers and overrides
    * exactly.
    */
   public void setGuarenteed(final long trackingNum)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   void setRequest(final byte[] address, final String ignored)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   void setReplyToString(final String value)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   byte[] getReplyToAddress()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   public void setReplyToAddressFormat(final int addFormat)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   int getReplyToAddressFormat()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   String getReplyToAddressString()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   void setDestinationAddress(final byte[] address)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   byte[] getDestinationAddress()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * Callers should ask before using the reply-to accessors, but the base version fails too, so
    * the subclass must supply it.
    */
   boolean canHaveReplyTracking()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * Each subclass must produce its full serialized form here; it must agree with what
    * writeToStream emits.
    */
   protected abstract byte[] toByteArray();
   
   /**
    * The base class keeps no sideband buffer, so it has nothing to return.
    */
   byte[] getRawSidebandBuffer()
   {
      // returns the sideband data (UTF encoded) or null if it's not there
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   byte[] getPadBuffer()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   byte[] getRawBodyBuffer()
   {
      // return the body as a byte array
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * Every subclass must implement the plain stream write; the counted variant below fails by
    * default, so only this form is available on all payloads.
    */
   public abstract void writeToStream(final OutputStream outStream)
      throws IOException;
   
   protected void writeToStream(final OutputStream outStream,
                                final StreamUtilCounter counter)
      throws IOException
   {
      // A subclass that tracks written size must override this; otherwise writes must go through
      // the one-argument form.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * @nyi
    */
   int getReplyPriority()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * @nyi
    */
   void setReplyPriority(final int priority)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * Returns false by default so callers can test before calling getSubject, which fails here.
    */
   boolean hasSubject()
   {
      return false;
   }
   
   boolean isEncrypted()
   {
      // The base payload reports itself as not encrypted; only subclasses that carry encrypted
      // content override this.
      return false;
   }
   
   ISidebandData getSidebandData()
   {
      // Guard calls with hasSidebandData, which answers false at this level.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   boolean hasSidebandData()
   {
      // A false default means sideband-unaware payloads pass sideband checks without throwing.
      return false;
   }
   
   /**
    * get the subject associated with the mgram
    * 
    * @nyi
    */
   String getSubject()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * @nyi
    */
   void setSubject(final String subject)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   public long getGuarenteedTrackingNum()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * @nyi
    */
   boolean hasBody()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * @nyi
    */
   void setBody(final byte[] body, final int length)
   {
      // The body length argument lets a subclass take only a prefix of a larger array.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * @nyi
    */
   int getPreBodyLength()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * @nyi
    */
   int getBodyLength()
   {
      // this returns the body length (pre body length not included)
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * Set the sideband for this payload
    */
   void setSidebandData(final ISidebandData sideband)
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * length of payload.
    */
   public abstract int length();
   
   /*
    * length of payload in memory.
    */
   protected abstract int memoryLength();
   
   /**
    * sync fails by default, so a subclass that calls it from toByteArray or writeToStream must
    * override it, even with an empty body.
    */
   protected void sync()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * A subclass that carries sideband data must override this to build the sideband before it is
    * set or read.
    */
   void createSidebandDataIfNeeded()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * used to sign the mgram
    */
   CryptoInfoLinkedList createMacInfoLinkedList()
   {
      // The MAC info list is built by the subclass from its own fields; the base has none to sign.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * encrypts the message's body with the message key and returns an IV
    */
   byte[] encryptMessageWithMessageKey(final IMessageProtection messageProtection)
      throws ESecurityGeneralException
   {
      // Encryption needs a subclass that owns a body; the returned IV must be kept for the
      // matching decrypt call.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * decrypts the message's body using the IV
    */
   void decryptMessageWithMessageKey(final IMessageProtection messageProtection)
      throws ESecurityGeneralException
   {
      // The decrypt must use the same message key protection as the earlier encrypt.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * writes the payload to the trace log
    */
   protected abstract void dump();
   
   /**
    * input stream handle on the payload
    */
   public ObjectInput getPayloadInputStreamHandle()
   {
      // Object stream views over the payload exist only where a subclass overrides these.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * output stream handle on the payload
    */
   public ObjectOutput getPayloadOutputStreamHandle()
   {
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * deserializes the payload fields that were not read initially
    */
   public void initRemainingPayload()
      throws IOException
   {
      // Subclasses that parse lazily finish the read here; the base has nothing left to read.
      throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
   }
   
   /**
    * the payload state as a property map
    */
   public abstract HashMap getPayloadProperties();

   /**
    * Must accept the map that getPayloadProperties returns, so the two methods make a round trip
    * of the payload state.
    */
   public abstract void setPayloadProperties(HashMap map);
}

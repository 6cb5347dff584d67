/*
 * Abstract base for the payload part of a v25 Mgram. It keeps a back-reference to the owning
 * Mgram, set by the constructor and re-pointed by clone. Nearly every accessor here throws
 * EAssertFailure with the INVALID_OPERATION message, so a subclass supports only the operations it
 * overrides, and calling any other one fails at once. A few queries (hasSubject, isEncrypted,
 * hasSidebandData) return false and setID does nothing, so generic code can ask these of any
 * payload. Subclasses must supply the abstract dirty check, byte-array and stream output, length,
 * memory estimate, dump and property map.
 */
package progress.message.msg.v25;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import progress.message.msg.IAckHandle;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IIDRHandle;
import progress.message.msg.IOperationHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.IStateEventHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.prAccessor;

/**
 * Payload class for the V25 Mgram implementation
 * 
 * <P>
 * A Payload instance is associated with a Mgram object. This class only
 * handles the protocol related payload format conversion to and from stream
 * and property HashMap.
 */
public abstract class Payload
		implements Cloneable, progress.message.msg.IMgramConverterHandle.IPayload {
	/**
	 * The owning Mgram; subclasses read it while parsing, for example to switch on the message
	 * type.
	 */
	protected Mgram m_mgram = null;
	private int m_tid;

	/**
	 * Object.clone copies fields shallowly, so only the parent link is replaced here; arrays and
	 * other referenced objects stay shared with the original unless a subclass overrides this.
	 */
	public Object clone(Mgram newParent) throws java.lang.CloneNotSupportedException {
		Payload newObj = (Payload) super.clone();
		newObj.m_mgram = newParent;
		return newObj;
	}

	/**
	 * Because this delegates to clone, the copy gets newParent as its parent and has the same
	 * shallow field copying.
	 */
	public Object shallowClone(Mgram newParent) throws java.lang.CloneNotSupportedException {
		// by default, this is the same as a clone for the Payload class
		return clone(newParent);
	}

	/**
	 * Checks whether this payload has been modified.
	 */
	protected abstract boolean isDirty();

	/**
	 * Neither protectedClone nor protect has a base behaviour; any payload that does not override
	 * them fails here.
	 */
	public Object protectedClone(Mgram newParent) throws java.lang.CloneNotSupportedException {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void protect() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * The parent is the Mgram whose type and data a subclass relies on; clone later swaps this
	 * link for the new owner.
	 */
	public Payload(Mgram parent) {
		m_mgram = parent;
	}

	/**
	 * Initializes this payload based on the contents of the supplied stream
	 * 
	 * @param stream stream supplied to initiate this payload
	 */
	protected void initPayloadFromStream(InputStream stream)
			throws java.io.IOException, progress.message.zclient.EMgramFormatError {
		// The counter passed on is null, so an override of the two-argument form must accept a
		// null counter when reached through this overload.
		initPayloadFromStream(stream, null);
	}

	/**
	 * Initializes this payload based on the contents of the supplied stream
	 * 
	 * @param stream stream supplied to initiate this payload
	 * @param counter streamutil counter to track number of bytes read
	 */
	protected void initPayloadFromStream(InputStream stream, StreamUtilCounter counter)
			throws java.io.IOException, progress.message.zclient.EMgramFormatError {
		// A payload that can be read from a stream must override this two-argument form, because
		// the one-argument form forwards to it.
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Interface for handle accessors
	// --------------------------------------------------------------------------
	IQueueFlowControlHandle getQueueFlowControlHandle() {
		// A subclass that implements a handle interface overrides the matching getter to return
		// itself, as QueueFlowControlPayload does; asking a payload for a handle it does not
		// implement fails here.
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	IFlowControlHandle getFlowControlHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	IAckHandle getAckHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	IFailoverStatusNotificationHandle getFailoverStatusNotificationHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	IIDRHandle getIDRHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	public IBrokerHandle getBrokerHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	IErrorHandle getErrorHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	protected IStateEventHandle getStateEventHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	IOperationHandle getOperationHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Interface for ID and transaction handling
	// --------------------------------------------------------------------------

	boolean hasID() {
		// Unlike hasSubject, this throws instead of returning false, so a caller must know the
		// payload type carries an ID before asking.
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Any payload accepts an ID, and it is dropped unless a subclass overrides this; getID still
	 * throws on such a payload, so a set followed by a get fails there.
	 */
	void setID(byte[] id) {
		// default is noop to support a payload without an ID
	}

	byte[] getID() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setTxn(int txnid) {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void removeTxn() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	int getTxnId() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void clearID() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void clearAddresses() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	byte[] getRawPreBody() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for guaranteed bit
	// --------------------------------------------------------------------------
	public void setGuarenteed(long aNumber) {
		// Base payloads do not carry a guaranteed tracking number; getGuarenteedTrackingNum throws
		// in the same way.
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for request/reply
	// --------------------------------------------------------------------------
	void setRequest(byte[] replyToAddress, String stringReplyToAddress) {
		// The request/reply accessors below have no base behaviour; only payloads that carry reply
		// and destination addresses override them.
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setReplyToString(String s) {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	byte[] getReplyToAddress() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setReplyToAddressFormat(int f) {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	int getReplyToAddressFormat() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	String getReplyToAddressString() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setDestinationAddress(byte[] destinationAddress) {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	byte[] getDestinationAddress() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	boolean canHaveReplyTracking() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for dumping buffers
	// --------------------------------------------------------------------------
	protected abstract byte[] toByteArray();

	/**
	 * The raw sideband, pad and body buffers exist only in payloads that override these getters;
	 * toByteArray is the one buffer form every subclass must supply.
	 */
	byte[] getRawSidebandBuffer() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	byte[] getPadBuffer() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	byte[] getRawBodyBuffer() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for reading and writing to the stream
	// --------------------------------------------------------------------------
	public abstract void writeToStream(OutputStream stream) throws java.io.IOException;

	/**
	 * Only the one-argument writeToStream is abstract; this counted variant throws unless a
	 * subclass overrides it.
	 */
	protected void writeToStream(OutputStream stream, StreamUtilCounter counter)
			throws java.io.IOException {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for reply priority
	// --------------------------------------------------------------------------
	int getReplyPriority() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setReplyPriority(int prio) {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for getting/setting sideband, body etc. members
	// --------------------------------------------------------------------------
	boolean hasSubject() {
		// Returns false so any payload can be asked; getSubject still throws, so callers should
		// check hasSubject first.
		return false;
	}

	/**
	 * Base payloads report not encrypted; the encrypt and decrypt methods below still throw unless
	 * overridden.
	 */
	boolean isEncrypted() {
		return false;
	}

	ISidebandData getSidebandData() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Callers should check this before getSidebandData, which throws in the base class.
	 */
	boolean hasSidebandData() {
		return false;
	}

	String getSubject() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setSubject(String subject) {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public long getGuarenteedTrackingNum() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	boolean hasBody() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setBody(byte[] rawBody, int rawLen) {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	int getPreBodyLength() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	int getBodyLength() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setSidebandData(ISidebandData data) {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * In QueueFlowControlPayload this is the number of bytes writeToStream emits; memoryLength is
	 * instead an in-memory size estimate.
	 */
	public abstract int length();

	protected abstract int memoryLength();

	/**
	 * Subclasses that call sync before serializing must override it, even with an empty body as
	 * QueueFlowControlPayload does, or serialization fails here.
	 */
	protected void sync() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void createSidebandDataIfNeeded() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for security
	// --------------------------------------------------------------------------
	CryptoInfoLinkedList createMacInfoLinkedList() {
		// The MAC and message-key operations are available only on payloads that override them.
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	byte[] encryptMessageWithMessageKey(IMessageProtection messageProtection)
			throws progress.message.client.ESecurityGeneralException {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void decryptMessageWithMessageKey(IMessageProtection messageProtection)
			throws progress.message.client.ESecurityGeneralException {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for printing/dumping the packet
	// --------------------------------------------------------------------------
	protected abstract void dump();

	// --------------------------------------------------------------------------
	// Public interface for ObjectInput streams
	// --------------------------------------------------------------------------
	public java.io.ObjectInput getPayloadInputStreamHandle() {
		// The object stream handles and initRemainingPayload have no base behaviour and throw
		// unless overridden.
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public java.io.ObjectOutput getPayloadOutputStreamHandle() {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void initRemainingPayload() throws java.io.IOException {
		throw new progress.message.util.EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	// --------------------------------------------------------------------------
	// Public interface for properties
	// --------------------------------------------------------------------------
	public abstract HashMap getPayloadProperties();
}

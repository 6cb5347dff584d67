package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.prAccessor;

/**
 * A base class for the Dynamic Header types of the v26 format. Besides the message length and
 * the security fields, a v26 dynamic header can carry the subject: an mgram with subject format 4
 * (a multi subject) keeps its subject here instead of in the payload, so that it can be filtered
 * for each receiver while the payload stays shared.
 */
abstract class DynamicHeader
	implements Cloneable, IMgramConverterHandle.IDynamicHeader {

	/**
	 * May be null for header templates, so subclasses must test it before consulting the mgram.
	 */
	protected Mgram m_mgram; // the mgram

	/**
	 * @param mgram the mgram, may be null for header templates
	 */
	DynamicHeader(Mgram mgram) {
		m_mgram = mgram;
	}

	abstract void dump();

	abstract Object protectedClone(Mgram mgram)
		throws CloneNotSupportedException;

	abstract void protect();

	/**
	 * True when a cached serialized form lags behind the fields, meaning sync has work to do.
	 */
	abstract boolean isDirty();

	/**
	 * Object.clone copies every field shallowly; only the owning mgram is replaced.
	 */
	public Object clone(Mgram mgram) throws CloneNotSupportedException {
		// This needs the Cloneable declared on this class; without it Object.clone throws
		// CloneNotSupportedException.
		DynamicHeader dh = (DynamicHeader)super.clone();
		// The copy consults its new owner afterwards, for example for the subject format.
		dh.m_mgram = mgram;
		return dh;
	}

	/**
	 * Here this is the same as clone(mgram), so a subclass that overrides clone(mgram) also
	 * changes what this returns.
	 */
	public Object shallowClone(Mgram mgram) throws CloneNotSupportedException {
		return clone(mgram);
	}

	/**
	 * Initializes the header from the stream. The static header of the owning mgram has been
	 * read already, so a subclass may consult it (subject format, security).
	 * @param is the stream
	 * @param mp message protection used for a wire protected header, may be null
	 * @param csc security context supplying the digest key, may be null
	 */
	void initDynamicHeaderFromStream(InputStream is, IMessageProtection mp,
	                                 ClientSecurityContext csc) throws IOException {
		// Every operation defaults to an assertion failure, so a header type supports only what
		// its subclass overrides.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public int getMessageLength() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setMessageLength(int newLen) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * DefaultDynamicHeader overrides none of the pad, protection, security, key or digest
	 * accessors, so on that header they fail.
	 */
	public int getMessagePad() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setMessagePad(int pad) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	IMessageProtection getMessageProtection() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public byte getSecurity() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	void setSecurityAttributeByte(byte bitmap) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public byte[] getMessageKey() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setMessageKey(byte[] messageKey) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public byte[] getDigest() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	public void setMessageDigest(byte[] digest) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * @return the subject kept in this header, or null
	 */
	public ISubject getSubject() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Keeps the subject in this header; null removes it.
	 */
	public void setSubject(ISubject subject) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * @return the header as it is written on the wire
	 */
	public byte[] toByteArray() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * @return the length of the header as written on the wire
	 */
	int length() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * @return the length of the header in memory
	 */
	int memoryLength() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Lets the header drop what it can rebuild, to reduce its memory footprint.
	 */
	void saveMemory() {}

	/**
	 * Brings a cached serialized form up to date with the fields; a header without such a cache
	 * has nothing to do.
	 */
	void syncDynamicHeader() {}

	/**
	 * Writes pending changes back into the stored form.
	 */
	void sync() {
		// Subclasses override syncDynamicHeader, not this method, to bring a cache up to date.
		syncDynamicHeader();
	}

	/**
	 * Writes the header with no security applied.
	 * @param ctx the delivery, may be null (it may filter the subject for the receiver)
	 */
	void writeToStream(OutputStream os, MgramDeliveryContext ctx) throws IOException {
		// All three writeToStream forms must produce the same layout that
		// initDynamicHeaderFromStream reads.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Writes the header using the given message protection.
	 */
	void writeToStream(OutputStream os, IMessageProtection mp, MgramDeliveryContext ctx)
		throws IOException {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * Writes the header using the given message protection, with the given message key and
	 * digest in place of the stored ones when they are not null.
	 */
	public void writeToStream(OutputStream os, IMessageProtection mp, byte[] messageKey,
	                          byte[] digest, MgramDeliveryContext ctx) throws IOException {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * DefaultDynamicHeader returns a new secure header wrapping itself, and returns itself for the
	 * non-secure form.
	 */
	DynamicHeader getSecureDynamicHeader(IMessageProtection mp) {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	DynamicHeader getNonSecureDynamicHeader() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
}

/*
 * Defines the base payload attached to an Mgram. Every accessor for IDs, addresses, reply
 * settings, subject, body, sideband, flow control and serialization throws EAssertFailure with the
 * INVALID_OPERATION text, so a subclass supports an operation only by overriding it. The m_mgram
 * back-reference is set by the constructor and replaced on cloning, which lets a copied payload
 * belong to a different Mgram. setID is the one accessor here that does nothing instead of
 * failing.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.msg.IErrorHandle;
import progress.message.msg.IFlowControlHandle;
import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.zclient.CryptoInfoLinkedList;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.prAccessor;

public abstract class Payload implements Cloneable {

	/**
	 * Owning message. QueueFlowControlPayload reads the Mgram type through it during stream
	 * initialization, so it must not be null there.
	 */
	protected Mgram m_mgram = null;
	
	/**
	 * Object.clone copies fields shallowly, so any array a subclass holds is shared with the
	 * original unless the subclass copies it; only the owner reference is rebound to m.
	 */
	public Object clone(Mgram m) throws CloneNotSupportedException {
		Payload mp = (Payload)super.clone();
		mp.m_mgram = m;
		return mp;
	}
	
	/**
	 * Defaults to the full clone. A subclass whose clone deep-copies can override this to skip
	 * that copying, as SecureDynamicHeader does.
	 */
	public Object shallowClone(Mgram m) throws CloneNotSupportedException {
		return clone(m);
	}
	
	/**
	 * There is no base behaviour for a protected copy, so calling this on a subclass that doesn't
	 * override it fails with an assertion error.
	 */
	public Object protectedClone(Mgram m) throws CloneNotSupportedException {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	public void protectSideband() {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
    /**
     * Package-private, so only types in this package can build payloads.
     */
    Payload(Mgram m) { 
        m_mgram = m;
    }
    
    /**
     * Subclasses override this to parse their wire form from the stream; the base refuses because
     * it has no format of its own.
     */
    void initPayloadFromStream(InputStream is) 
    	throws IOException, EMgramFormatError {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    IQueueFlowControlHandle getQueueFlowControlHandle() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    IFlowControlHandle getFlowControlHandle() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    IAckHandle getAckHandle() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    IErrorHandle getErrorHandle() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    boolean hasID() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    /**
     * Unlike the other setters, this ignores the ID instead of failing, so an ID can be set on any
     * payload without first checking its kind.
     */
    void setID(byte[] id) { }
    
    byte[] getID() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setTxn(int tid) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    int getTxnId() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void clearID() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void clearAddresses() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    byte[] getRawPreBody() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setGuarenteed(long tracking) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setRequest(byte[] replyToAddress, String replySubject) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setReplyToString(String value) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    byte[] getReplyToAddress() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setReplyToAddressFormat(int type) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    int getReplyToAddressFormat() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    String getReplyToAddressString() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setDestinationAddress(byte[] address) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    byte[] getDestinationAddress() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    boolean canHaveReplyTracking() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    /**
     * toByteArray, writeToStream, length and sync have to be overridden together by any payload
     * that is written out, as QueueFlowControlPayload does.
     */
    byte[] toByteArray() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    byte[] getRawSidebandBuffer() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    byte[] getRawBodyBuffer() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void writeToStream(OutputStream os) throws IOException {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    int getReplyPriority() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setReplyPriority(int priority) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    boolean hasSubject() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    ISidebandData getSidebandData() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    String getSubject() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setSubject(String subject) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    long getGuarenteedTrackingNum() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    boolean hasBody() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setBody(byte[] body, int length) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    int getBodyLength() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void setSidebandData(ISidebandData sd) {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    int length() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    /**
     * In subclasses this rebuilds cached bytes from changed fields; here it fails like the other
     * unsupported operations.
     */
    void sync() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    void createSidebandDataIfNeeded() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
    
    CryptoInfoLinkedList createMacInfoLinkedList() {
    	throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }
}

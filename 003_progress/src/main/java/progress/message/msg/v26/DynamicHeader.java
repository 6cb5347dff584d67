package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.prAccessor;

/**
 * A base class for the Dynamic Header types.
 */
public
abstract class DynamicHeader
	implements Cloneable, IMgramConverterHandle.IDynamicHeader {


	/**
	 * Base-size estimate for this class, computed once when the class is loaded.
	 */
	static final int s_dhMemSize =
		MemoryUtil.estimateBaseSize(DynamicHeader.class);

	abstract void dump() ;

	protected Mgram m_mgram; // the mgram

	abstract Object protectedClone(Mgram mgram)
		throws CloneNotSupportedException ;

	abstract void protect() ;

	abstract boolean isDirty() ;


	/**
	 * Object.clone copies every field shallowly, and only the owning mgram is replaced, so the
	 * copy can belong to a different Mgram. The class implements Cloneable, so super.clone() does
	 * not throw here.
	 */
	public Object clone(Mgram mgram) throws CloneNotSupportedException{
		DynamicHeader dh = (DynamicHeader)super.clone();
		dh.m_mgram = mgram;
		return dh;
	}
	
	/**
	 * Here this is the same as clone(mgram), so a subclass that overrides clone(mgram) also
	 * changes what this returns.
	 */
	public Object shallowClone(Mgram mgram) throws CloneNotSupportedException{
		return clone(mgram);
	}
	
	/**
	 * @param mgram the mgram
	 */
	DynamicHeader (Mgram mgram) {
		m_mgram = mgram;
	}

	/**
	 * Initializes the DynamicHeader from the input stream. This function
	 * is overridden by the dynamic header type specific subclasses.
	 * @param IS Stream from which to read dynamic header.
	 */
	void initDynamicHeaderFromStream(InputStream IS) throws IOException{
		// Every operation defaults to an assertion failure, so a header type supports only what
		// its subclass overrides. Calling an unsupported operation is a programming error, not a
		// stream format error.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * gets the message length 
	 */
	public int getMessageLength(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	/**
	 * set the message length
	 */
	public void setMessageLength(int newLen){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	/**
	 * get the message pad
	 */
	public int getMessagePad(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	/**
	 * get the message protection object
	 */
	IMessageProtection getMessageProtection(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	/**
	 * get the security attribute byte 
	 */
	public byte getSecurity(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	/**
	 * get the message key
	 */
	public byte[] getMessageKey(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}	
	/**
	 * get the message digest
	 */
	public byte[] getDigest(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	/**
	 * set the message digest
	 */
	public void setMessageDigest(byte[] digest){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}		
	/**
	 * toByteArray
	 * Convert the dynamic header into a byte array.
	 * @return Byte array representation of the dynamic header.
	 */
	public byte[] toByteArray(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
		
	/**
	 * Convert the dynamic header into a byte array using the given
	 * message protection.
	 * @return Byte array representation of the dynamic header.
	 */
	byte[] toByteArray(IMessageProtection mp){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	/**
	 * length
	 * Get the length of the DynamicHeader as represented on the wire.
	 * @return length of the DynamicHeader.
	 */
	int length(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * memoryLength
	 * Get the length of the DynamicHeader as represented in memory.
	 * @return length of the DynamicHeader.
	 */
	int memoryLength(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * saveMemory
	 * allow the dynamic header the ability to reduce its memory 
	 * footprint.
	 */
	void saveMemory(){}
	
	/**
	 * setSecurityAttributeByte
	 * set the security attribute byte.
	 * @param bitmap the security attribute byte.
	 */
	public void setSecurityAttributeByte(byte bitmap){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * setMessageKey
	 * set the message key
	 */
	public void setMessageKey(byte[] messageKey){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/** 
	 * setMessagePad
	 * set the message padding
	 */
	public void setMessagePad(int pad){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * writeToStream
	 * write the DynamicHeader to a stream using the given message protection.
	 * @param OutputStream stream where the DynamicHeader will be written.
	 * @param mp message protection object.
	 */
	void writeToStream(OutputStream OS, IMessageProtection mp) 
		throws IOException {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * write the DynamicHeader to a stream using the given message protection.
	 * @param OutputStream stream where the DynamicHeader will be written.
	 * @param mp message protection object.
	 * @param macbuf the message key.
	 * @param macbuf2 the message digest.
	 */
	public void writeToStream(OutputStream OS, IMessageProtection mp, 
								byte[] macbuf, byte[] macbuf2) throws IOException {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	/**
	 * write the DynamicHeader to a stream using the given message protection.
	 * @param OutputStream stream where the DynamicHeader will be written.
	 * @param mp message protection object.
	 * @param macbuf the message key.
	 * @param macbuf2 the message digest.
	 * @param deliveryContext the delivery context
	 */
	public void writeToStream(OutputStream OS, IMessageProtection mp, 
								byte[] macbuf, byte[] macbuf2, 
								MgramDeliveryContext deliveryContext) throws IOException {
		// By default the delivery context is dropped and the four-argument form is called. That
		// form also fails unless a subclass overrides it.
		writeToStream(OS,mp,macbuf,macbuf2);
	}		
	
	/**
	 * writeToStream
	 * write the DynamicHeader to a stream using no security.
	 * @param OutputStream stream where the DynamicHeader will be written.
	 */
	void writeToStream(OutputStream OS) throws IOException {
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

	
	/**
	 * sync
	 * synch the DynamicHeader.
	 * Warning: Not all Dynamic Headers will implement sync
	 */
	void sync(){
		// Calling sync on a header type that does not override it raises an assertion failure
		// instead of returning silently.
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	
	DynamicHeader getSecureDynamicHeader(IMessageProtection mp){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}
	DynamicHeader getNonSecureDynamicHeader(){
		throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
	}

}

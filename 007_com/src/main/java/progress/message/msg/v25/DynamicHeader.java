/*
 * Declares the common base for an mgram's dynamic header and holds the back-reference to the
 * owning Mgram. Nearly every operation throws EAssertFailure with the localized INVALID_OPERATION
 * text, so a subclass supports only what it overrides. For example, calling getSecurity() on
 * DefaultDynamicHeader fails at once instead of returning a default. The clone methods,
 * saveMemory() and the five-argument writeToStream() have working bodies here.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.prAccessor;

public abstract class DynamicHeader
  implements Cloneable, IMgramConverterHandle.IDynamicHeader
{
  static final int s_dhMemSize = MemoryUtil.estimateBaseSize(DynamicHeader.class);

  /**
   * Back-reference to the owning mgram; clone() repoints it so that a copied header reads status
   * and payload length from the new mgram.
   */
  protected Mgram m_mgram;

  abstract void dump();

  abstract Object protectedClone(Mgram mgram) throws CloneNotSupportedException;
  abstract void protect();
  abstract boolean isDirty();


  /**
   * Object.clone() gives a field-by-field copy, and m_mgram is then repointed to the given mgram.
   */
  public Object clone(Mgram mgram) throws CloneNotSupportedException
  {
    DynamicHeader retDynamicHeader = (DynamicHeader)super.clone();
    retDynamicHeader.m_mgram = mgram; 
    return retDynamicHeader;
  }

  /**
   * Delegates to clone(), which is dispatched on the runtime class, so it does whatever the
   * subclass's clone(Mgram) does unless shallowClone() is also overridden.
   */
  public Object shallowClone(Mgram mgram) throws CloneNotSupportedException
  {
    return this.clone(mgram);
  }

  DynamicHeader(Mgram mgram)
  {
    m_mgram=mgram;
  }

  void initDynamicHeaderFromStream(InputStream is) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public int getMessageLength()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
  public void setMessageLength(int messageLen)
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public int getMessagePad()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  IMessageProtection getMessageProtection()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public byte getSecurity()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public byte[] getMessageKey()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public byte[] getDigest()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public void setMessageDigest(byte[] digest)
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public byte[] toByteArray()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  byte[] toByteArray(IMessageProtection imp)
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int length()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  int memoryLength()
  {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /**
   * Default no-op hook for releasing memory, so subclasses without cached state need not override
   * it.
   */
  void saveMemory() {
  }

  public void setSecurityAttributeByte(byte attributes){
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public void setMessageKey(byte[] messageKey){
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public void setMessagePad(int messagePad){
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

 
  
  void writeToStream(OutputStream os, IMessageProtection imp) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  public void writeToStream(OutputStream os, IMessageProtection imp, byte[] messageKey, byte[] digest) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
  
  /**
   * Drops the delivery context and calls the four-argument version, which throws unless a subclass
   * overrides it.
   */
  public void writeToStream(OutputStream os, IMessageProtection imp, byte[] messageKey, byte[] digest,
      MgramDeliveryContext context) throws IOException {
    writeToStream(os, imp, messageKey, digest);
  }

  void writeToStream(OutputStream os) throws IOException {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  void sync() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
  
  DynamicHeader getSecureDynamicHeader(IMessageProtection imp) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));    
  }
  
  DynamicHeader getNonSecureDynamicHeader() {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));    
  }

}

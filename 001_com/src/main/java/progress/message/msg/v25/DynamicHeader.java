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

/**
 * Base class of the dynamic header. The header keeps a reference to its
 * mgram. Operations a concrete header does not support throw an
 * EAssertFailure.
 */
public abstract class DynamicHeader implements Cloneable, IMgramConverterHandle.IDynamicHeader
{
   /* MEMORY ************************************************************/
   final static int s_dhMemSize = MemoryUtil.estimateBaseSize(
      DynamicHeader.dynamicHeaderClass != null
      ? DynamicHeader.dynamicHeaderClass
      : (DynamicHeader.dynamicHeaderClass = DynamicHeader.loadClass(
            "progress.message.msg.v25.DynamicHeader")));

   /* DYNAMIC HEADER HEADER *********************************************/
   protected Mgram m_mgram;

   /* DYNAMIC HEADER DUMP ***********************************************/
   /**
    * Dump the message
    */
   abstract void dump();

   /* DYNAMIC HEADER *****************************************************/
   /**
    * Protected clone operator.
    *
    * @return the cloned DynamicHeader
    * @throws CloneNotSupportedException if the object does not support
    * clone.
    */
   abstract Object protectedClone ( Mgram m )
   throws CloneNotSupportedException;

   /* DYNAMIC HEADER PROTECT *********************************************/
   /**
    * Protect the header; a no-op for the default type.
    *
    */
   abstract void protect();

   /* DYNAMIC HEADER IS DIRTY ********************************************/
   /**
    * Whether the header is dirty; always false for the default type.
    *
    */
   abstract boolean isDirty();

   /* DYNAMIC HEADER CLONE ***********************************************/
   /**
    * Override standard clone operator.
    * Main clone method that takes a mgram parameter.
    *
    * @return the cloned DynamicHeader
    * @throws CloneNotSupportedException if the object does not support
    * clone.
    */
   public Object clone ( Mgram m ) throws CloneNotSupportedException
   {
      // Object.clone copies fields shallowly, so any reference fields in subclasses are shared
      // with the original.
      DynamicHeader newHeader = (DynamicHeader) super.clone();
      // Rebinds the copy to the given mgram so it does not point at the source mgram.
      newHeader.m_mgram =  m;

      return newHeader;
   }

   /* DYNAMIC HEADER CLONE ***********************************************/
   /**
    * Override standard shallow clone operator; same as clone.
    *
    * @return the shallow cloned DynamicHeader
    * @throws CloneNotSupportedException if the object does not support
    * clone.
    */
   public Object shallowClone ( Mgram m ) throws CloneNotSupportedException
   {
      // At this level a shallow clone is identical to clone(m). Subclasses that need a difference
      // must override it.
      return clone ( m );
   }

   /* DYNAMIC HEADER CONSTRUCTOR ****************************************/
   DynamicHeader ( Mgram m )
   {
      // The mgram may be null; DefaultDynamicHeader checks for null before reading its status.
      m_mgram = m;
   }

   /* DYNAMIC HEADER INIT ***********************************************/
   /**
    * Initialize the dynamic header from the stream
    * 
    * @throws IOException
    */
   void initDynamicHeaderFromStream ( InputStream str )
   throws IOException
   {
      // Each unsupported operation throws EAssertFailure with the localized INVALID_OPERATION
      // text. A subclass supports an operation only by overriding it. DefaultDynamicHeader
      // overrides initDynamicHeaderFromStream(), the message length methods, toByteArray(),
      // length(), memoryLength(), writeToStream(), sync() and both casts. Pad, key, digest,
      // security, getMessageProtection() and toByteArray(mp) still throw for it.
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER MESSAGE LENGTH *************************************/
   /**
    * @return the message length
    */
   public int getMessageLength()
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /**
    * Set message length to the value given.
    */
   public void setMessageLength ( int len )
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER MESSAGE PADDING *************************************/
   /**
    * @return the pad length
    */
   public int getMessagePad()
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* MESSAGE PROTECTION *************************************************/
   /**
    * @return the reference to the message protection object.
    */
   IMessageProtection getMessageProtection()
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER MESSAGE SECURITY ************************************/
   /**
    * @return the message security byte from the dynamic header.
    */
   public byte getSecurity()
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER MESSAGE KEY *****************************************/
   /**
    * @return the array of bytes that represent the message key.
    */
   public byte[] getMessageKey()
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER MESSAGE DIGEST **************************************/
   /**
    * @return the array of bytes for the message digest
    * @throws EAssertFailure upon unrecoverable format error
    */
   public byte[] getDigest()
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER MESSAGE DIGEST **************************************/
   /**
    * Set the message digest.
    * 
    * @param digest the array of bytes for the message digest
    */
   public void setMessageDigest ( byte[] digest )
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER TO BYTE ARRAY ***************************************/
   /**
    * Convert the DynamicHeader to a Byte array
    * 
    * @return the dynamic header in byte array format
    * @throws EAssertFailure upon unrecoverable format error
    */
   public byte[] toByteArray()
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER TO BYTE ARRAY ***************************************/
   /**
    * Convert the DynamicHeader to a Byte array
    * 
    * @return the dynamic header in byte array format
    * @throws EAssertFailure upon unrecoverable format error
    */
   byte[] toByteArray ( IMessageProtection mp )
   {
      // DefaultDynamicHeader does not override this, so calling it on a default header throws.
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER LENGTH **********************************************/
   /**
    *  The length of the message header.
    * 
    * @return the byte length of the dynamic header
    */
   int length()
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER MEMORY LENGTH ***************************************/
   int memoryLength()
   {
      // Subclasses must return their own estimate. The base s_dhMemSize is not returned here.
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER SAVE MEMORY *****************************************/
   void saveMemory()
   {
   }

   /* DYNAMIC HEADER SET SECURITY ****************************************/
   /**
    * Set the security byte value for the dynamic header.
    * 
    * @param sa the security attribute byte value to set.
    */
   public void setSecurityAttributeByte ( byte sa )
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER SET MESSAGE KEY **************************************/
   /**
    * Set the message key for the dynamic header.
    * 
    * @param key the message key to set.
    */
   public void setMessageKey ( byte[] key )
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER SET MESSAGE PAD **************************************/
   /**
    * Set the message padding for the dynamic header.
    * 
    * @param len the pad length to set.
    */
   public void setMessagePad ( int len )
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER WRITE TO STREAM *************************************/
   /**
    * Write this dynamic header to the given stream. Build the message to
    * adhere to the message format.
    * 
    * @throws IOException
    */
   void writeToStream ( OutputStream str, IMessageProtection mp )
   throws IOException
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /**
    * Write the header to the output stream; delegates to the variant
    * without delivery context.
    * @param mdc 	- the MgramDeliveryContext, not used here
    */
   public void writeToStream ( OutputStream str, IMessageProtection mp, byte[] dgram_sign_b, byte[] bkey_b, MgramDeliveryContext mdc)
   		throws IOException
   {
	   // The delivery context is dropped. A subclass that overrides the four-argument form gets
	   // this variant with no extra code.
	   writeToStream (str, mp, dgram_sign_b, bkey_b);
   }

   public void writeToStream ( OutputStream str, IMessageProtection mp,
      				     byte[] ka,byte[] kb )
   throws IOException
   {
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }
   
   /**
    * Write the header to the output stream.
    * @throws IOException
    */
   void writeToStream ( OutputStream str )
   throws IOException
   {
       throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /**
    * Sync the dynamic header.
    * 
    * @throws EAssertFailure upon unrecoverable format error
    */
   void sync()
   {
      // Unlike most defaults, DefaultDynamicHeader overrides this as a no-op.
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* DYNAMIC HEADER CAST ************************************************/
   /**
    * Cast the dynamic header for secure access.
    * 
    * @return the casted dynamic header.
    */
   DynamicHeader getSecureDynamicHeader ( IMessageProtection mp )
   {
      // DefaultDynamicHeader returns a new SecureDynamicHeader wrapping itself.
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /**
    * Cast the dynamic header for non-secure access.
    * 
    * @return the casted dynamic header.
    */
   DynamicHeader getNonSecureDynamicHeader()
   {
      // DefaultDynamicHeader returns itself.
      throw new EAssertFailure ( prAccessor.getString ( "INVALID_OPERATION" ) );
   }

   /* CLASS LOOKUP *******************************************************/
   static Class dynamicHeaderClass;

   /**
    * Used by the static memory-size initializers. A checked exception cannot escape a static
    * initializer, so a missing class is rethrown as NoClassDefFoundError.
    */
   static Class loadClass ( String nm )
   {
      try
      {
         return Class.forName ( nm );
      }
      catch ( ClassNotFoundException cnfe )
      {
         throw new NoClassDefFoundError ( cnfe.getMessage() );
      }
   }
}

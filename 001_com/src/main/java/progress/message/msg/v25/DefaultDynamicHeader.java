package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

/**
 * This is the version 2.5 implementation of the dynamic header.
 * Instances are made available to client code through the dynamic
 * header interface.
 */
public final class DefaultDynamicHeader extends DynamicHeader
{
   /* MEMORY ************************************************************/
   final static int s_dhMemSize = MemoryUtil.estimateBaseSize(
      DefaultDynamicHeader.defaultDynamicHeaderClass != null
      ? DefaultDynamicHeader.defaultDynamicHeaderClass
      : (DefaultDynamicHeader.defaultDynamicHeaderClass = DynamicHeader.loadClass(
            "progress.message.msg.v25.DefaultDynamicHeader")));

   /* DYNAMIC HEADER HEADER *********************************************/
   private int m_messageLen = 0;

   /**
    * The dynamic header is a single 4-byte int holding the message length, so length() and
    * toByteArray() always produce exactly this many bytes.
    */
   private static final int DEFAULT_DYNAMIC_HEADER_LEN = 4;

   /**
    * This field has no initializer, so the value stored while s_dhMemSize is being initialized is
    * kept and not reset to null afterwards.
    */
   static Class defaultDynamicHeaderClass;

   /* DYNAMIC HEADER DUMP ***********************************************/
   /**
    * Dump the message
    */
   void dump()
   {
      PrintStream log = SessionConfig.getLog();

      // Locking the shared log keeps this dump's line from interleaving with output from other
      // threads.
      synchronized ( log )
      {
         log.println ( "Message Length: " + getMessageLength() );
      }
   }

   /* DYNAMIC HEADER CLONE **********************************************/
   /**
    * Override standard clone operator.
    * 
    * @return the cloned DynamicHeader
    * @throws CloneNotSupportedException if the object does not support
    * clone.
    */
   public Object clone ( Mgram m ) throws CloneNotSupportedException
   {
      return super.clone ( m );
   }

   /**
    * Override standard shallow clone operator.
    * 
    * @return the shallow cloned DynamicHeader
    * @throws CloneNotSupportedException if the object does not support
    * clone.
    */
   public Object shallowClone ( Mgram m ) throws CloneNotSupportedException
   {
      return super.shallowClone ( m );
   }
   
   /**
    * Protection does nothing for this header type, so a protected clone is an ordinary clone bound
    * to the new mgram.
    */
   public Object protectedClone ( Mgram m ) throws CloneNotSupportedException
   {
      return super.clone ( m );
   }

   public void protect()
   {
   }

   /* DYNAMIC HEADER CONSTRUCTOR ****************************************/
   public DefaultDynamicHeader ( Mgram m )
   {
      super ( m );
   }

   /* DYNAMIC HEADER INIT ***********************************************/
   /**
    * Initialize the dynamic header from the stream
    * 
    * Message Length 4
    *
    * @throws IOException
    */
   void initDynamicHeaderFromStream ( InputStream str )
   throws IOException
   {
      // Status 2 is set only after the length has been read. getMessageLength() and toByteArray()
      // use this stored value only while the status stays below 3.
      m_messageLen = StreamUtil.readInt ( str );

      m_mgram.setStatus ( 2 );
   }

   /* DYNAMIC HEADER MESSAGE LENGTH *************************************/
   /**
    * Returns the payload length of the mgram once its status is 3 or
    * higher, otherwise the message length read or set earlier.
    * 
    * @return the message length
    */
   public int getMessageLength()
   {
      // From status 3 on, the payload length replaces the stored value and is cached. For example,
      // after setMessageLength(10) with a 25-byte payload at status 3, this returns 25.
      if ( (m_mgram != null) && (m_mgram.getStatus() >= 3) )
         m_messageLen = m_mgram.getPayloadLength();

      return m_messageLen;
   }

   /* DYNAMIC HEADER TO BYTE ARRAY **************************************/
   /**
    * Convert the DynamicHeader to a Byte array
    * 
    * @return the dynamic header in byte array format
    */
   public byte[] toByteArray()
   {
      final byte[] dynamicHeader = new byte[length()];

      // Uses the same rule as getMessageLength(), so the bytes match what writeToStream() would
      // send.
      if ( (m_mgram != null) && (m_mgram.getStatus() >= 3) )
         ArrayUtil.writeInt ( dynamicHeader, 0, m_mgram.getPayloadLength() );
      else
         ArrayUtil.writeInt ( dynamicHeader, 0, m_messageLen );

      return dynamicHeader;
   }

   /* DYNAMIC HEADER LENGTH *********************************************/
   /**
    *  The length of the message header.
    * 
    * @return the byte length of the dynamic header
    */
   int length()
   {
      return DefaultDynamicHeader.DEFAULT_DYNAMIC_HEADER_LEN;
   }

   /* DYNAMIC HEADER SET MESSAGE LENGTH *********************************/
   public void setMessageLength ( int msgLen )
   {
      m_messageLen = msgLen;
   }

   /* DYNAMIC HEADER SET MESSAGE LENGTH *********************************/
   public static void setMessageLength ( int msgLen, byte[] msgArray )
   {
      // Writes the length into bytes 0 to 3 of an existing array, which must be at least 4 bytes
      // long.
      ArrayUtil.writeInt ( msgArray, 0, msgLen );
   }

   /* DYNAMIC HEADER MEMORY LENGTH **************************************/
   int memoryLength()
   {
      return DefaultDynamicHeader.s_dhMemSize;
   }

   /* DYNAMIC HEADER WRITE TO STREAM ************************************/
   /**
    * Write this dynamic header to the given stream. Build the message to
    * adhere to the message format.
    * 
    * Message Length 4
    * 
    * @throws IOException
    */
   void writeToStream ( OutputStream str )
   throws IOException
   {
      // Going through getMessageLength() means the live payload length is written once the status
      // is 3 or higher.
      StreamUtil.writeInt ( getMessageLength(), str );
   }

   void writeToStream ( OutputStream str, IMessageProtection mp ) 
   throws IOException
   {
      writeToStream ( str );
   }


   /**
    * The protection object and both key arrays are ignored, so the output is the same 4 bytes as
    * the plain write.
    */
   public void writeToStream ( OutputStream str, IMessageProtection mp, /* ignored params */
  		 					   byte[] ka, byte[] kb )
   throws IOException
   {
      writeToStream ( str );
   }

   /**
    * Sync this dynamic header. No concrete syncing logic required.
    */
   void sync()
   {
   }

   /**
    * Always false. The length is written directly and sync() has nothing to do.
    */
   boolean isDirty()
   {
       return false;
   }

   /* DYNAMIC HEADER CAST ***********************************************/
   /**
    * Cast the dynamic header for secure access.
    * 
    * @return the casted dynamic header.
    */
   DynamicHeader getSecureDynamicHeader ( IMessageProtection mp )
   {
      // Each call creates a new wrapper around this header.
      return new SecureDynamicHeader ( mp, this );
   }

   /**
    * Cast the dynamic header for non-secure access.
    * 
    * @return the casted dynamic header.
    */
    DynamicHeader getNonSecureDynamicHeader()
    {
       return this;
    }
}

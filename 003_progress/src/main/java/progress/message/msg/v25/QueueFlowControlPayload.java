/*
 * Holds the payload of queue flow control mgrams (types 18 and 19): a one-byte routing flag
 * followed by a UTF-encoded destination. Data comes in from a stream, from the handle setters or
 * from a property map, and goes out through writeToStream or toByteArray; both emit the flag byte,
 * then the first m_utfLength bytes of the UTF buffer. The destination String is decoded lazily:
 * m_stringDestDirty marks the cached String as stale, and getFlowDestination rebuilds it on the
 * next read. The class is its own IQueueFlowControlHandle.
 */
package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.util.HashMap;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

final public class QueueFlowControlPayload extends Payload
   implements IQueueFlowControlHandle
{
   private boolean m_isRouting = false;
   private boolean m_isDirty = true;
   /**
    * Only the first m_utfLength bytes count as data, so the array may be longer than the
    * destination.
    */
   private byte[] m_utfDestination = null;
   /**
    * Cached decoded form; it is current only while m_stringDestDirty is false.
    */
   private String m_stringDestination = null;
   private boolean m_stringDestDirty = false;
   private int m_utfLength = 0;
   /**
    * Base object size, estimated once per class and used as the fixed part of memoryLength.
    */
   static final int s_qfcMemSize = MemoryUtil.estimateBaseSize(QueueFlowControlPayload.class);
   
   public QueueFlowControlPayload(final Mgram mgram)
   {
      super(mgram);
   }
   
   protected boolean isDirty()
   {
      return m_isDirty;
   }
   
   protected void initPayloadFromStream(final InputStream inStream,
                                        final StreamUtilCounter sizeCounter)
      throws IOException, EMgramFormatError
   {
      // The owning mgram's type selects the format; only 18 and 19 parse, and any other type fails
      // with EAssertFailure. The size counter is not used.
      final int type = m_mgram.getType();
      switch (type)
      {
         // queue flow control mgram types
         case 18:
         case 19:
            // A byte greater than zero means routing; zero or less means not routing.
            m_isRouting = (StreamUtil.readByte(inStream) > 0 ? true : false);
            m_utfDestination = StreamUtil.readUTFString(inStream);
            // Data read from a stream fills the whole array, so the valid length equals the array
            // length.
            m_utfLength = m_utfDestination.length;
            // have to do this lazily...can't decode UTF here
            m_stringDestDirty = true;
            break;
         default:
            throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
      }
   }
   
   protected byte[] toByteArray()
   {
      // sync does nothing here, so the result depends only on the current fields.
      sync();
      return createPayload(m_isRouting, m_utfDestination, m_utfLength);
   }
   
   protected void sync()
   {
      // nothing to sync: the UTF destination is kept as is
   }
   
   /** no synchronization needed because this does not maintain a buffer */
   public void writeToStream(final OutputStream outStream)
      throws IOException
   {
      sync();
      // write(int) emits the low byte, giving exactly 1 or 0.
      outStream.write(m_isRouting ? 1 : 0);
      outStream.write(m_utfDestination, 0, m_utfLength);
   }
   
   /** length of payload */
   public int length()
   {
      // For a 5-byte UTF destination the payload is 6 bytes, the same size that createPayload
      // allocates.
      return m_utfLength + 1; // + 1 for routing bit
   }
   
   protected int memoryLength()
   {
      sync();
      // Adds the cached String's char count and the UTF array's full length to the base size. For
      // "abc" decoded from a 5-byte array: base + 3 + 5. The String counts only after it has been
      // decoded.
      return s_qfcMemSize
         + (m_stringDestination == null ? 0 : m_stringDestination.length())
         + (m_utfDestination == null ? 0 : m_utfDestination.length);
   }
   
   public static byte[] createPayload(final boolean isRouting,
                                      final byte[] utfDestination,
                                      final int utfLength)
   {
      // Byte 0 holds the flag; bytes 1..utfLength hold the destination. arraycopy throws if
      // utfDestination is shorter than utfLength or is null.
      final byte[] result = new byte[utfLength + 1];
      result[0] = (byte) (isRouting ? 1 : 0);
      System.arraycopy(utfDestination, 0, result, 1, utfLength);
      
      return result;
   }
   
   public IQueueFlowControlHandle getQueueFlowControlHandle()
   {
      return this;
   }
   
   /** @see IQueueFlowControlHandle#getFlowDestination */
   public String getFlowDestination()
   {
      if (m_stringDestDirty)
      {
         try
         {
            // If decoding throws, the previous String (possibly null) is kept and the flag is
            // still cleared, so decoding is not retried until a new destination is set.
            m_stringDestination = StringUtil.UTFToString(m_utfDestination, 0);
         }
         catch (UTFDataFormatException e)
         {
            /* nop */
         }
         m_stringDestDirty = false;
      }
      return m_stringDestination;
   }
   
   /** @see IQueueFlowControlHandle#setFlowDestination */
   public void setFlowDestination(final byte[] utfDestination, final int utfLength)
   {
      // Keeps the caller's array by reference, so later changes to that array appear in the
      // output. The cached String is marked stale.
      m_stringDestDirty = true;
      m_isDirty = true;
      m_utfDestination = utfDestination;
      m_utfLength = utfLength;
   }
   
   /** @see IQueueFlowControlHandle#getFlowRoutingBit */
   public boolean getFlowRoutingBit()
   {
      return m_isRouting;
   }
   
   /** @see IQueueFlowControlHandle#setFlowRoutingBit */
   public void setFlowRoutingBit(final boolean value)
   {
      // Unlike setFlowDestination, this leaves m_isDirty unchanged.
      m_isRouting = value;
   }
   
   protected void dump()
   {
      final PrintStream traceLog = SessionConfig.getLog();
      // Locking the shared log stream keeps both prints together when other threads lock the same
      // stream.
      synchronized (traceLog)
      {
         traceLog.print("Flow Destination: " + getFlowDestination());
         traceLog.print("Flow Routing: " + getFlowRoutingBit());
      }
   }
   
   public HashMap getPayloadProperties()
   {
      final HashMap result = new HashMap();
      // The map keys must match those read in setPayloadProperties; the UTF array is stored by
      // reference, not copied.
      result.put("QFC_IS_DIRTY", new Boolean(m_isDirty));
      result.put("QFC_IS_ROUTING", new Boolean(m_isRouting));
      result.put("QFC_STRING_DESTINATION", m_stringDestination);
      result.put("QFC_STRING_DESTINATION_DIRTY", new Boolean(m_stringDestDirty));
      result.put("QFC_UTF_DESTINATION", m_utfDestination);
      result.put("QFC_UTF_LENGTH", new Integer(m_utfLength));
      
      return result;
   }
   
   public void setPayloadProperties(final HashMap map)
   {
      // A missing boolean or integer key causes a NullPointerException on unboxing; the cached
      // String and both flags are restored exactly as saved.
      m_isDirty = ((Boolean) map.get("QFC_IS_DIRTY")).booleanValue();
      m_isRouting = ((Boolean) map.get("QFC_IS_ROUTING")).booleanValue();
      m_stringDestination = (String) map.get("QFC_STRING_DESTINATION");
      m_stringDestDirty = ((Boolean) map.get("QFC_STRING_DESTINATION_DIRTY")).booleanValue();
      m_utfDestination = (byte[]) map.get("QFC_UTF_DESTINATION");
      m_utfLength = ((Integer) map.get("QFC_UTF_LENGTH")).intValue();
   }
}

package progress.message.msg.v25;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IErrorHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/*
 * Payload carrying an error code and error info.
 */

final class ErrorPayload extends Payload
                                 implements IErrorHandle
{
   /**
    * The payload is two 4-byte ints: the error code at offset 0 and the error info at offset 4.
    */
   private static final int ERROR_PAYLOAD_LEN = 8;
   
   /* ERROR PAYLOAD ******************************************************/
   /**
    * Dump the error information to the log.
    */
   protected void dump()
   {
      PrintStream log = SessionConfig.getLog();
      
      // Locking the log keeps the code and info lines together when several threads dump at once.
      synchronized ( log )
      {
         log.println ( "Error Code: " + getErrCode() );

         log.println ( "Error Info: " + getErrInfo() );
      }
   }
   
   /* Used for message payload */
   private int m_errCode;
   private int m_errInfo;
   
   /* MEMORY *************************************************************/
   final static int s_errPayloadMemSize = MemoryUtil.estimateBaseSize ( 
         ErrorPayload.errorPayloadClass != null
         ? ErrorPayload.errorPayloadClass
         : (ErrorPayload.errorPayloadClass = ErrorPayload.loadClass (
            "progress.message.msg.v25.ErrorPayload" ) ) ) ;

   /**
    * This field has no initializer, so the class stored while s_errPayloadMemSize is being
    * initialized stays set.
    */
   static Class errorPayloadClass;

   /* ERROR PAYLOAD CONSTRUCTOR *******************************************/
   public ErrorPayload( Mgram mgram )
   {
      super(mgram);
   }
   

   /* ERROR PAYLOAD ISDIRTY**********************************************/
   protected boolean isDirty()
   {
      // Always false. Both fields are serialized straight from the ints, so there is no cached
      // form to refresh.
      return false;
   }

   protected int memoryLength()
   {
      return ErrorPayload.s_errPayloadMemSize;
   }
 
   /* ERROR PAYLOAD INIT PAYLOAD FROM STREAM *****************************/
   /**
    * Initialize the error payload information from the stream.
    * 
    * Error Code 4
    * Error Info 4
    * 
    * @param s Input stream to initialize from
    * @throws IOException upon I/O error
    */
   protected void initPayloadFromStream ( InputStream s, StreamUtilCounter sc )
   throws IOException, EMgramFormatError
   {
      // The read order, code then info, must match toByteArray() and writeToStream().
      m_errCode = StreamUtil.readInt ( s );

      m_errInfo = StreamUtil.readInt ( s );
   }

   /* ERROR PAYLOAD *************************************************/
   /**
    * Convert the Error Payload to a byte array
    * 
    * @return the error payload in byte array format
    */
   protected byte[] toByteArray()
   {
      byte[] errPay = new byte[ERROR_PAYLOAD_LEN];

      // The offsets follow from the 8-byte layout: code in bytes 0 to 3, info in bytes 4 to 7.
      ArrayUtil.writeInt ( errPay, 0, m_errCode );

      ArrayUtil.writeInt ( errPay, 4, m_errInfo );

      return errPay;
   }

   /* ERROR PAYLOAD **************************************************/
   /**
    * Sync this error payload; nothing to do.
    */
   protected void sync()
   {
   }

   /* ERROR PAYLOAD WRITE *******************************************/
   /**
    * Write the error payload to an outputstream.
    * 
    * @param ostr stream to write the payload information to
    * @throws IOException upon I/O error
    */
   public void writeToStream ( OutputStream ostr )
      throws IOException
   {

      // Produces the same 8 bytes, in the same order, as toByteArray().
      StreamUtil.writeInt ( m_errCode, ostr );

      StreamUtil.writeInt ( m_errInfo, ostr );
   }

   /* LENGTH ********************************************************/
   
   public int length()
   {
      // The length is fixed at 8 whatever the values are.
      return ERROR_PAYLOAD_LEN;
   }   

   public void setErrInfo(int errInfo)
   {
      m_errInfo = errInfo;
   }

   public int getErrInfo()
   {
      return m_errInfo;
   }

   public void setErrCode(int errCode)
   {
      m_errCode = errCode;
   }

   public int getErrCode()
   {
      return m_errCode;
   }

   public IErrorHandle getErrorHandle()
   {
      return this;
   }

   /**
    * Get the fields and properties for this payload type.
    * This method creates a HashMap containing all of the property names as
    * keys and the corresponding property values as the values of the map. The
    * values of the HashMap are Object instances unless the property value is
    * a primitive value, in which case a primitive wrapper object is used.
    *
    * @return HashMap containing all field values and properties.
    */
   public HashMap getPayloadProperties ()
   {
      HashMap payloadProperties = new HashMap();

      // These keys must match the ones setPayloadProperties() reads.
      payloadProperties.put("ERR_CODE", new Integer(m_errCode));
      payloadProperties.put("ERR_INFO", new Integer(m_errInfo));

      return payloadProperties;
   }

   /**
    * Set the fields and properties for this payload typed.
    * This method accepts a HashMap containing all the field name as keys, and
    * the corresponding field value as the value of the map. These field values
    * are set in this instance of the payload type.
    *
    * @param payloadProperties HashMap containing the field names and field
    * values that make up the fields and properties for this payload typed.
    */
   public void setPayloadProperties ( HashMap payloadProperties )
   {
      // Both keys are required. A missing key fails with NullPointerException on unboxing, and a
      // non-Integer value fails with ClassCastException.
      m_errCode = ((Integer)payloadProperties.get ("ERR_CODE")).intValue();
      m_errInfo = ((Integer)payloadProperties.get ("ERR_INFO")).intValue();
   }

   /**
    * Mirrors DynamicHeader.loadClass() so the static initializer can turn ClassNotFoundException
    * into NoClassDefFoundError.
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

package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.broker.Config;

/**
 * A Durable Operation Class that indicates whether the message was
 * found. Messages contain information about the message as well as the
 * status code.
 */
public class DurableRemoveReplyOp implements IDurableReplyOperation
{
    /**
     * If the message was found.
     */
     private boolean m_wasMessageFound;

     /**
      * Whether the operation encountered any errors.
      */
     private boolean m_containsError;

     /**
      * The errorCode for the operation
      */
     private int m_errorCode;

     /**
      * The current version
      */
     private static final int CURRENT_VERSION = 0;

     /**
      * Create the remove reply operation with the given value
      * @param wasFound Was the message found
      */
     public DurableRemoveReplyOp(boolean wasFound)
     {
         m_wasMessageFound = wasFound;
     }

     /**
      * Create the remove reply operation using a Mgram
      * @param mg The message
      */
     public DurableRemoveReplyOp(IMgram mg)
     {
         IOperationHandle iopHandle = mg.getOperationHandle(  );

         // Type 11 must match getMgram.
         if ( iopHandle.getOperationType() != 11 )
         {
             throw new EAssertFailure( "Invalid Operation type!" );
         }

         DataInput dinput = mg.getPayloadInputStreamHandle(  );
         try
         {
             // Layout: version byte (skipped), found flag, error flag, then the error code only
             // when the error flag is true.
             dinput.readByte();
             m_wasMessageFound = dinput.readBoolean();
             m_containsError = dinput.readBoolean();
             if ( m_containsError )
                 m_errorCode = dinput.readInt();
         }
         catch ( IOException e )
         {
             // After a read failure the error is logged, and fields not yet read keep their
             // defaults.
             BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
         }
     }

     /**
      * Get the Remove Reply Operation mgram
      */
     public IMgram getMgram()
     {

         IMgram mg= MgramFactory.getMgramFactory().
                 buildOperationMgram(11);

         try
         {
             DataOutput doutput = mg.getPayloadOutputStreamHandle();
             doutput.writeByte(CURRENT_VERSION);
             doutput.writeBoolean(m_wasMessageFound);
             doutput.writeBoolean(m_containsError);
             if ( m_containsError )
                 doutput.writeInt(m_errorCode);
         }
         catch ( IOException e )
         {
             BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
         }

         return mg;
     }

     /**
      * Returns whether the operation is complete and has no errors
      * @return Whether the operation is complete and has no errors
      */
     public boolean isComplete()
     {
         // Only the found flag is tested here; the error code is not consulted.
         return m_wasMessageFound;
     }

     /**
      * Get the error code associated with the message. In effect if this number
      * is anything but 0 the operation has encountered an error
      * @return The error code
      */
     public int getErrorCode()
     {
         return m_errorCode;
     }

     /**
      * Get if the message was found in the durable store
      * @return If the message was found in the durable store
      */
     public boolean wasMessageFound()
     {
         return m_wasMessageFound;
     }

     /**
      * Set the errorCode on the reply
      * @param errorCode The errorCode
      */
     public void setErrorCode(int errorCode)
     {
         m_errorCode = errorCode;
         // Setting the flag makes getMgram write the code, even when the code is 0.
         m_containsError = true;
     }
}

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
 * A Durable Operation Class that contains the result of a Durable
 * Search Operation. Messages contain information about the message as
 * well as the status code.
 */
public class DurableSearchReplyOp extends DurableInfoDelegator
    implements IDurableReplyOperation
{
    /**
     * The current version number
     */
    private static final byte CURRENT_VERSION = 0;

    /**
     * Whether the operation has any error.
     */
    private boolean m_containsError;

    /**
     * The errorCode for the operation
     */
    private int m_errorCode;

    /*
     * Create the default search reply operation
     */
    public DurableSearchReplyOp(String brokerName)
    {
	super();
	m_containsError = false;
	m_errorCode = 0;
	// The broker name is serialized even for replies with no header info.
	setBrokerName( brokerName );
    }

    /**
     * Create the search reply operation using a Mgram
     * @param mg The message
     */
    public DurableSearchReplyOp(IMgram mg)
    {
        IOperationHandle iopHandle = mg.getOperationHandle(  );

        // Type 5 must match getMgram.
        if ( iopHandle.getOperationType() != 5 )
        {
            throw new EAssertFailure( "Invalid Operation type!" );
        }

        DataInput dinput = mg.getPayloadInputStreamHandle(  );
        try
        {
            // Layout: version byte (skipped), delegator info (broker name, info flag, optional
            // header), error flag, optional error code. This matches getMgram.
            dinput.readByte(  );
	    // An IOException stops parsing silently, and fields not yet read keep their defaults.
	    unserializeInfo( dinput );
            m_containsError = dinput.readBoolean(  );
            if ( m_containsError )
                m_errorCode = dinput.readInt(  );
        }
        catch ( IOException e )
        {
        }
    }

    /**
     * Returns whether the message was found
     * @return Whether the message was found
     */
    public boolean wasMessageFound()
    {
        // Found means header info is present. DurableSearchOp never attaches info to a reply that
        // carries an error code.
        return hasInfo();
    }

    /**
     * Returns whether the operation is complete and has no errors
     * @return Whether the operation is complete and has no errors
     */
    public boolean isComplete()
    {
        // This is the same test as wasMessageFound; the error code is not consulted.
        return hasInfo();
    }

    /**
     * Get the error code associated with the message. In effect if this
     * number is anything but 0 the operation has encountered an error
     * @return The error code
     */
    public int getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * Set the errorCode on the reply
     * @param errorCode The errorCode
     */
    public void setErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
        m_containsError = true;
    }

    /**
     * Get the Search Reply Operation mgram
     */
    public IMgram getMgram()
    {
        IMgram mg= MgramFactory.getMgramFactory().
                buildOperationMgram(5);

        try
        {
            DataOutput doutput = mg.getPayloadOutputStreamHandle(  );
            doutput.writeByte( CURRENT_VERSION );
	    serializeInfo( doutput );
            doutput.writeBoolean( m_containsError );
            if ( m_containsError )
                doutput.writeInt( m_errorCode );
        }
        catch ( IOException e )
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        return mg;
    }
}

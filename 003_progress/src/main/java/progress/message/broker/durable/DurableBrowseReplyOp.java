/*
 * Carries one reply of a durable browse as operation type 9. The reply is either a stored message
 * with its tracking number, an end marker, or an error. getMgram writes a version byte, the error
 * and end flags, and the DurableInfoDelegator info. It then writes the error code as an int when
 * there is an error, or otherwise the tracking number unless this is the end. The mgram
 * constructor reads in the same order. isComplete returns the end flag, so the last reply of a
 * browse completes it.
 */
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

public class DurableBrowseReplyOp extends DurableInfoDelegator implements IDurableReplyOperation
{
    private final static byte CURRENT_VERSION = 0x00;
    private boolean m_containsError = false;
    private int m_errorCode = 0;
    private boolean m_isEnd = false;
    /**
     * Sent only in a reply that is neither an error nor the end. Otherwise a parsed reply keeps 0.
     */
    private long m_trkNum = 0;
    
    public DurableBrowseReplyOp(long trkNum, String brokerName)
    {
        m_trkNum = trkNum;
        setBrokerName(brokerName);
    }

    public DurableBrowseReplyOp(IMgram mg)
    {
        // Parse mgram into variables
        IOperationHandle iopHandle = mg.getOperationHandle();

        if (iopHandle.getOperationType() != 9) 
            throw new EAssertFailure("Invalid Operation type!");
        DataInput dinput = mg.getPayloadInputStreamHandle();
            
        try
        {
            dinput.readByte();
            m_containsError = dinput.readBoolean();
            m_isEnd = dinput.readBoolean();
        
            // The delegated info is read before the trailing error code or tracking number,
            // matching getMgram.
            unserializeInfo(dinput);

            if (m_containsError)
            {
                m_errorCode = dinput.readInt();
            }
            else
            {
                if (!m_isEnd)
                    m_trkNum = dinput.readLong();
            }
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
        }
    }

    public void setEnd()
    {
        m_isEnd = true; 
    }

    public boolean isEnd()
    {
        return m_isEnd;
    }

    public boolean isComplete()
    {
        return m_isEnd;
    }
    
    public long getTrkNum()
    {
        return m_trkNum;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
        // Setting an error makes the trailing field the error code, so the tracking number is not
        // sent, even in a reply that is not the end.
        m_containsError = true;
    }

    public boolean hasError()
    {
        return m_containsError;
    }
    
    public IMgram getMgram()
    {
        IMgram mg = MgramFactory.getMgramFactory().buildOperationMgram(9);
        DataOutput doutput = mg.getPayloadOutputStreamHandle();
        mg.getOperationHandle();

        try
        {
            doutput.writeByte(CURRENT_VERSION);
            doutput.writeBoolean(m_containsError);
            doutput.writeBoolean(m_isEnd);
            serializeInfo(doutput);
            // Exactly one trailing field follows, or none for an end reply without an error.
            if (m_containsError)
            {
                doutput.writeInt(m_errorCode);
            }
            else
            {
                if (!m_isEnd)
                {
                    doutput.writeLong(m_trkNum);
                }
            }
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
        }

        return mg;

    }
    
    public boolean isReplicateable() 
    {
        return false;
    }

}

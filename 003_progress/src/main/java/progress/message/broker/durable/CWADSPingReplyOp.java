/*
 * Replies to a CWADS ping, carried as operation type 16. The reply carries either durable
 * subscription info loaded from a local client context through the CWADSInfo base class, or an
 * error code set after construction. serializeInfo writes a version byte, an error flag with an
 * optional short code, and then the base class info. deserializeInfo reads them in the same order.
 * isComplete returns m_replyready.
 */
package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.broker.Config;

public class CWADSPingReplyOp extends CWADSInfo implements IDurableReplyOperation
{

    /**
     * 0 means no error. A non-zero code is written as a short, so it must fit in 16 bits to
     * survive the round trip.
     */
    private int m_errorCode=0;
	private boolean m_replyready = false;
	private final static byte CURRENT_VERSION = 0x00;
        
	public CWADSPingReplyOp()
	{
	    // NOP
	}
    
	/**
	 * loadFromLocalInfo may throw ESubscriptionNotFound, in which case the constructor fails
	 * before the ready flag is set.
	 */
	public CWADSPingReplyOp(boolean replyready,
	                        IClientContext cc,
	                        BrokerSubscription bs) 
	throws ESubscriptionNotFound
    {
        AgentRegistrar.getAgentRegistrar();
        loadFromLocalInfo(cc,bs);
        m_replyready = replyready;
    }
	
    /**
     * On this parsing side, m_replyready stays false. Only setErrorCode and the three-argument
     * constructor set it.
     */
    public CWADSPingReplyOp(IMgram mg)
    {
        // Parse mgram into variables
        IOperationHandle iopHandle = mg.getOperationHandle();

        if (iopHandle.getOperationType() != 16) 
            throw new EAssertFailure("Invalid Operation type!");

        try
        {
            DataInput dinput = mg.getPayloadInputStreamHandle();            
            deserializeInfo(dinput);
        }
        catch (IOException e)
        {
        }
    }

    public boolean isComplete()
    {
        return m_replyready;
    }
    

    public void doit(BrokerDatabase db_not_used_here) throws IOException
    {
        // Do nothing here
    }
    
    public void postProcess() {
        return;
    }
    
    public final IMgram getMgram()
    {
        // Sent at priority 12, the same as the ping request.
        IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(16);
        try
        {            
            serializeInfo(result.getPayloadOutputStreamHandle());            
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
        }
        result.setPriority((byte)12);
        return result;
    }

    public final void serializeInfo(DataOutput doutput) throws IOException
    {
        doutput.writeByte(CURRENT_VERSION);

        //Infact, we send back error code only if there is an error
        //else it is assumed as no error
        if (m_errorCode == 0)
        {
            // For example, code 0 writes only false, while code 4 writes true followed by the
            // short 4.
            doutput.writeBoolean(false);
        }
        else
        {
            doutput.writeBoolean(true);
            doutput.writeShort(m_errorCode);
        }

        super.serializeInfo(doutput);        
    }

    public final void deserializeInfo(DataInput dinput) throws IOException
    {  
        // version byte
        dinput.readByte();

        // When the flag is false, m_errorCode keeps its value, which is 0 for a freshly parsed
        // reply.
        boolean readError = dinput.readBoolean();
            
        if (readError)
        {
            m_errorCode = dinput.readShort();
        }
        
        // The base class info follows the error fields on both the write and the read side.
        super.deserializeInfo(dinput);
    }    

    public int getErrorCode()
    {
        return m_errorCode; 
    }

    /**
     * Add an error to the reply operation and get ready to send back.
     * 
     * @param error the error code
     * 
     */
    public void setErrorCode(int error)
    {
        m_errorCode = error;        
        m_replyready = true;
    }
    
    public String toString()
    {
        return "CWADSPingReplyOp: " + super.toString() + " Errorcode = " + m_errorCode;
    }
}

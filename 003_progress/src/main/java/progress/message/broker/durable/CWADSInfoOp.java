package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.broker.Config;

/** 
  * Description: CWADSInfoOp is an operation type which can be sent in a CW ADS List transfer.
  * note! this is not an implementation of IDurableReplicatableOperation, so there is more than
  * one IDurableOperation which is the base interface when it comes to generic invocations.
  */

public class CWADSInfoOp extends CWADSInfo implements IDurableOperation {
    /**
     * Leading byte written ahead of the CWADSInfo fields; deserializeInfo reads it and ignores its
     * value.
     */
    private final static byte CURRENT_VERSION = 0;  // on disk record version
    
    
    CWADSInfoOp(IClientContext cc) throws ESubscriptionNotFound {
        super(cc);
    }

    /**
     * Only operation type 19 is accepted, matching makeMgram. An IOException while reading is
     * swallowed, so a short payload leaves the remaining fields at their Java defaults, not the -1
     * or "$INACTIVE" defaults.
     */
    public CWADSInfoOp(IMgram mg) {
        IOperationHandle iopHandle = mg.getOperationHandle();
        if (iopHandle.getOperationType() != 19) {
          throw new EAssertFailure("Invalid Operation type!");
        }
        
        try {
          deserializeInfo(mg.getPayloadInputStreamHandle());
        } catch (IOException ignore) {}
    }

    @Override
    public void doit(BrokerDatabase db_not_used_here) throws IOException {
    }

    @Override
    public void postProcess() {
    }

    public IMgram makeMgram(){
        // On a write error the failure is logged and the mgram is still returned, with whatever
        // bytes were already written.
        IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(19);
        
        try {
            serializeInfo(result.getPayloadOutputStreamHandle());
        } catch (IOException ex) {
            BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
        }
        return result;
    }
    

    @Override
    public void serializeInfo(DataOutput doutput) throws IOException {
        doutput.writeByte(CURRENT_VERSION);
        super.serializeInfo(doutput);
    }

    @Override
    public final void deserializeInfo(DataInput dinput) throws IOException {
        // The version is read to keep the stream aligned; no version check is made.
        dinput.readByte(); // version
        
        super.deserializeInfo(dinput);
    }
    
    @Override
    public String toString() {
        return "CWADSInfoOp: "+super.toString();
    }

    @Override
    public boolean isReplicateable() {
        return false;
    }

   
}
// class CWADSInfoOp
